/*
 * Stand-in for the vendor's commport_lib.dll (CommPort in PrinterJNA), built as an ELF shared
 * object under the DLL's file name. Only the calls the library makes are here.
 *
 * The USB printers present are the Unix sockets named "<hardware id>@<port>" in the folder
 * PRINTER_USB_DIR names (stubs/printer_device.py makes them). The mixer is a stand-in too: its
 * level is MIXER_LEVEL (0 to 1).
 */
#include <arpa/inet.h>
#include <dirent.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static __thread char usb_json[65536];
static __thread char local_ip[INET_ADDRSTRLEN];

static size_t append_json_string(char *out, size_t at, size_t cap, const char *s) {
    at += snprintf(out + at, at < cap ? cap - at : 0, "\"");
    for (; *s && at + 8 < cap; s++) {
        if (*s == '"' || *s == '\\') out[at++] = '\\';
        out[at++] = *s;
    }
    out[at] = 0;
    return at + snprintf(out + at, at < cap ? cap - at : 0, "\"");
}

/* The USB printers as [{"deviceId":"USBPRINT\<hardware id>\7&1&0&<port>","hardwareId":…}]. */
const char *findAvailableUSB(int mode) {
    const char *dir = getenv("PRINTER_USB_DIR");
    DIR *d = dir ? opendir(dir) : NULL;
    struct dirent *e;
    size_t at = 0, cap = sizeof usb_json;
    (void) mode;
    at += snprintf(usb_json, cap, "[");
    while (d && (e = readdir(d)) != NULL && at + 1024 < cap) {
        char path[4096], hardware[256], deviceId[512];
        struct stat st;
        const char *sep = strrchr(e->d_name, '@');
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (!sep || sep == e->d_name || stat(path, &st) != 0 || !S_ISSOCK(st.st_mode)) continue;
        snprintf(hardware, sizeof hardware, "%.*s", (int) (sep - e->d_name), e->d_name);
        snprintf(deviceId, sizeof deviceId, "USBPRINT\\%s\\7&1&0&%s", hardware, sep + 1);
        at += snprintf(usb_json + at, cap - at, "%s{\"deviceId\":", at > 1 ? "," : "");
        at = append_json_string(usb_json, at, cap, deviceId);
        at += snprintf(usb_json + at, cap - at, ",\"hardwareId\":");
        at = append_json_string(usb_json, at, cap, hardware);
        at += snprintf(usb_json + at, cap - at, "}");
    }
    if (d) closedir(d);
    snprintf(usb_json + at, cap - at, "]");
    return usb_json;
}

/* The first IPv4 address that is not a loopback one. */
const char *getLocalIPAddress(void) {
    struct ifaddrs *list, *i;
    local_ip[0] = 0;
    if (getifaddrs(&list) != 0) return local_ip;
    for (i = list; i && !local_ip[0]; i = i->ifa_next) {
        if (!i->ifa_addr || i->ifa_addr->sa_family != AF_INET) continue;
        struct in_addr a = ((struct sockaddr_in *) i->ifa_addr)->sin_addr;
        if ((ntohl(a.s_addr) >> 24) != 127) inet_ntop(AF_INET, &a, local_ip, sizeof local_ip);
    }
    freeifaddrs(list);
    return local_ip;
}

float getSystemVolume(void) {
    const char *level = getenv("MIXER_LEVEL");
    return level ? strtof(level, NULL) : 1.0f;
}
