/*
 * Stand-in for the vendor's printer.sdk.dll (XyPrintDLL in PrinterJNA), built as an ELF shared
 * object under the DLL's file name. It implements only the calls the library makes and turns
 * them into the ESC/POS and TSPL bytes they stand for.
 *
 * Ports: "NET,<ip>" is TCP <ip>:9100; "USB,<port>" is the Unix socket named "<hardware id>@<port>"
 * in the folder PRINTER_USB_DIR names (stubs/printer_device.py serves both).
 */
#include <arpa/inet.h>
#include <dirent.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

typedef struct {
    int fd;
} printer_t;

void *InitPrinter(const char *model) {
    printer_t *p = calloc(1, sizeof(printer_t));
    (void) model;
    p->fd = -1;
    return p;
}

int ClosePort(printer_t *p) {
    if (p->fd >= 0) close(p->fd);
    p->fd = -1;
    return 0;
}

int ReleasePrinter(printer_t *p) {
    ClosePort(p);
    free(p);
    return 0;
}

static int open_net(const char *ip) {
    struct sockaddr_in addr = {0};
    addr.sin_family = AF_INET;
    addr.sin_port = htons(9100);
    if (inet_pton(AF_INET, ip, &addr.sin_addr) != 1) return -1;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0) return fd;
    if (fd >= 0) close(fd);
    return -1;
}

static int open_usb(const char *port) {
    const char *dir = getenv("PRINTER_USB_DIR");
    DIR *d = dir ? opendir(dir) : NULL;
    struct dirent *e;
    int fd = -1;
    size_t plen = strlen(port);
    while (d && fd < 0 && (e = readdir(d)) != NULL) {
        const char *at = strrchr(e->d_name, '@');
        if (!at || strlen(at + 1) != plen || strcmp(at + 1, port) != 0) continue;
        struct sockaddr_un addr = {0};
        addr.sun_family = AF_UNIX;
        snprintf(addr.sun_path, sizeof addr.sun_path, "%s/%s", dir, e->d_name);
        fd = socket(AF_UNIX, SOCK_STREAM, 0);
        if (fd >= 0 && connect(fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
            close(fd);
            fd = -1;
        }
    }
    if (d) closedir(d);
    return fd;
}

int PortOpen(printer_t *p, const char *port) {
    ClosePort(p);
    if (strncmp(port, "NET,", 4) == 0) p->fd = open_net(port + 4);
    else if (strncmp(port, "USB,", 4) == 0) p->fd = open_usb(port + 4);
    return p->fd >= 0 ? 0 : -1;
}

int WriteData(printer_t *p, const unsigned char *buffer, int size) {
    int done = 0;
    while (p->fd >= 0 && done < size) {
        ssize_t n = send(p->fd, buffer + done, size - done, MSG_NOSIGNAL);
        if (n <= 0) return -1;
        done += n;
    }
    return p->fd >= 0 ? done : -1;
}

static int write_str(printer_t *p, const char *s) {
    return WriteData(p, (const unsigned char *) s, (int) strlen(s)) < 0 ? -1 : 0;
}

static int write_bytes(printer_t *p, int count, const unsigned char *bytes) {
    return WriteData(p, bytes, count) < 0 ? -1 : 0;
}

/* Waits up to 100 ms for the printer's answer; 0 when there is none. */
int ReadData(printer_t *p, unsigned char *buffer, int size) {
    struct pollfd pfd = {p->fd, POLLIN, 0};
    if (p->fd < 0 || poll(&pfd, 1, 100) <= 0) return 0;
    ssize_t n = recv(p->fd, buffer, size, 0);
    return n > 0 ? (int) n : 0;
}

int SetAlign(printer_t *p, int align) {
    unsigned char cmd[] = {0x1B, 'a', (unsigned char) align};
    return write_bytes(p, 3, cmd);
}

/* textSize: 0 normal, 1 double width and height, 2 double height. */
int PrintText(printer_t *p, const char *data, int alignment, int textSize) {
    unsigned char size = textSize == 1 ? 0x11 : textSize == 2 ? 0x01 : 0x00;
    unsigned char cmd[] = {0x1D, '!', size};
    if (SetAlign(p, alignment) || write_bytes(p, 3, cmd) || write_str(p, data)) return -1;
    unsigned char reset[] = {0x1D, '!', 0x00};
    return write_bytes(p, 3, reset);
}

/* Feeds the distance in dots, then a partial cut: GS V 66 n. */
int CutPaperWithDistance(printer_t *p, int distance) {
    unsigned char cmd[] = {0x1D, 'V', 66, (unsigned char) distance};
    return write_bytes(p, 4, cmd);
}

int PrintBarCode(printer_t *p, int bcType, const char *bcData, int width, int height, int alignment,
                 int hriPosition) {
    size_t len = strlen(bcData);
    unsigned char cmd[] = {0x1D, 'H', (unsigned char) hriPosition, 0x1D, 'w', (unsigned char) width,
                           0x1D, 'h', (unsigned char) height, 0x1D, 'k', (unsigned char) bcType,
                           (unsigned char) len};
    if (len > 255 || SetAlign(p, alignment) || write_bytes(p, sizeof cmd, cmd) || write_str(p, bcData)) return -1;
    return write_str(p, "\n");
}

int OpenCashDrawer(printer_t *p, int pinMode, int onTime, int offTime) {
    unsigned char cmd[] = {0x1B, 'p', (unsigned char) pinMode, (unsigned char) onTime, (unsigned char) offTime};
    return write_bytes(p, 5, cmd);
}

static unsigned le(const unsigned char *b, int n) {
    unsigned v = 0;
    for (int i = n - 1; i >= 0; i--) v = (v << 8) | b[i];
    return v;
}

/* Prints an uncompressed 1, 8, 24 or 32 bit BMP file as a GS v 0 raster (dark pixels black). */
int PrintImage(printer_t *p, const char *file, int scaleMode) {
    FILE *f = fopen(file, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *bmp = malloc(size > 54 ? size : 54);
    long got = (long) fread(bmp, 1, size, f);
    fclose(f);
    int w = (int) le(bmp + 18, 4), h = (int) le(bmp + 22, 4), bpp = (int) le(bmp + 28, 2);
    unsigned off = le(bmp + 10, 4);
    int bottomUp = h > 0;
    if (h < 0) h = -h;
    long stride = ((long) w * bpp + 31) / 32 * 4;
    if (got != size || size < 54 || bmp[0] != 'B' || bmp[1] != 'M' || w <= 0 || le(bmp + 30, 4) != 0 ||
        (bpp != 1 && bpp != 8 && bpp != 24 && bpp != 32) || (long) off + stride * h > size) {
        free(bmp);
        return -1;
    }
    int wb = (w + 7) / 8;
    unsigned char *raster = calloc((size_t) wb * h + 8, 1);
    unsigned char *out = raster + 8;
    for (int y = 0; y < h; y++) {
        const unsigned char *row = bmp + off + stride * (bottomUp ? h - 1 - y : y);
        for (int x = 0; x < w; x++) {
            int lum;
            if (bpp == 1) {
                int idx = (row[x / 8] >> (7 - x % 8)) & 1;
                const unsigned char *c = bmp + 14 + le(bmp + 14, 4) + idx * 4;
                lum = (c[0] + c[1] + c[2]) / 3;
            } else if (bpp == 8) {
                const unsigned char *c = bmp + 14 + le(bmp + 14, 4) + row[x] * 4;
                lum = (c[0] + c[1] + c[2]) / 3;
            } else {
                const unsigned char *c = row + x * (bpp / 8);
                lum = (c[0] + c[1] + c[2]) / 3;
            }
            if (lum < 128) out[y * wb + x / 8] |= (unsigned char) (0x80 >> (x % 8));
        }
    }
    unsigned char head[] = {0x1D, 'v', '0', (unsigned char) scaleMode, (unsigned char) (wb & 0xFF),
                            (unsigned char) (wb >> 8), (unsigned char) (h & 0xFF), (unsigned char) (h >> 8)};
    memcpy(raster, head, 8);
    int r = write_bytes(p, wb * h + 8, raster);
    free(raster);
    free(bmp);
    return r;
}

__attribute__((format(printf, 2, 3)))
static int tspl(printer_t *p, const char *fmt, ...) {
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    return write_str(p, line);
}

int TSPL_Setup(printer_t *p, int printSpeed, int printDensity, int labelWidth, int labelHeight, int labelType,
               int gapHeight, int offset) {
    const char *gap = labelType == 2 ? "BLINE" : "GAP";
    return tspl(p, "SIZE %d mm,%d mm\r\n%s %d mm,%d mm\r\nSPEED %d\r\nDENSITY %d\r\n", labelWidth, labelHeight,
                gap, labelType == 0 ? 0 : gapHeight, offset, printSpeed, printDensity);
}

int TSPL_Direction(printer_t *p, int direction, int mirror) {
    return tspl(p, "DIRECTION %d,%d\r\n", direction, mirror);
}

int TSPL_Text(printer_t *p, int x, int y, const char *fontName, const char *content, int rotation,
              int xMultiplication, int yMultiplication, int alignment) {
    if (alignment < 0)
        return tspl(p, "TEXT %d,%d,\"%s\",%d,%d,%d,\"%s\"\r\n", x, y, fontName, rotation, xMultiplication,
                    yMultiplication, content);
    return tspl(p, "TEXT %d,%d,\"%s\",%d,%d,%d,%d,\"%s\"\r\n", x, y, fontName, rotation, xMultiplication,
                yMultiplication, alignment, content);
}

int TSPL_Print(printer_t *p, int num, int copy) {
    return tspl(p, "PRINT %d,%d\r\n", num, copy);
}

int TSPL_ClearBuffer(printer_t *p) {
    return tspl(p, "CLS\r\n");
}

/* Sends ESC ! ? and stores the status byte read back; -1 when the printer does not answer. */
int TSPL_GetPrinterStatus(printer_t *p, int *printerStatus) {
    unsigned char query[] = {0x1B, '!', '?'}, answer[16];
    if (write_bytes(p, 3, query)) return -1;
    int n = ReadData(p, answer, sizeof answer);
    if (n <= 0) return -1;
    *printerStatus = answer[n - 1];
    return 0;
}
