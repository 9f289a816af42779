#!/usr/bin/env python3
"""Stand-in for one receipt or label printer, Python 3 standard library only.

A USB printer is the Unix socket "<hardware id>@<port>" in --usb-dir (the PRINTER_USB_DIR that the
SDK and port-library stand-ins read); a network printer listens on TCP 9100 of --net. Every byte
received is appended to --out. DLE EOT n is answered with the ESC/POS status byte (0x12, ready),
ESC ! ? with the TSPL status (0); --paper-out, --cover-open, --busy-for and --no-answer change that.
--discover answers the brand's UDP discovery probe; --announce sends one discovery reply and exits.
"""
import argparse
import os
import signal
import socket
import threading
import time

DISCOVERY_PORTS = {'xy': 9000, 'mht': 5678, 'sprt': 3289}
STOP = {signal.SIGTERM, signal.SIGINT}
PROBES = {'xy': b'XP0001FIND', 'mht': b'MHTFIND', 'sprt': bytes([83, 80, 82, 84, 45, 73, 110, 102, 111, 114, 0, 0, 13])}


class Printer:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.first_tspl_query = None
        self.pos_status = 0x12 | (0x20 if args.paper_out else 0) | (0x04 if args.cover_open else 0)
        self.tspl_status = 4 if args.paper_out else 64 if args.cover_open else args.tspl_status
        if args.status is not None:
            self.pos_status = args.status

    def tspl_answer(self):
        now = time.monotonic()
        if self.first_tspl_query is None:
            self.first_tspl_query = now
        if now - self.first_tspl_query < self.args.busy_for:
            return 32
        return self.tspl_status

    def serve(self, conn):
        """Appends what the connection sends to --out and answers the status queries in it."""
        pending = b''
        skip = 0
        with conn:
            while True:
                data = conn.recv(65536)
                if not data:
                    return
                with self.lock, open(self.args.out, 'ab') as out:
                    out.write(data)
                pending += data
                i = 0
                while i < len(pending):
                    if skip:
                        step = min(skip, len(pending) - i)
                        skip -= step
                        i += step
                        continue
                    rest = pending[i:]
                    need = 3 if rest[:1] in (b'\x10', b'\x1b') else 8 if b'\x1dv0'.startswith(rest[:3]) else 0
                    if len(rest) < need:
                        break  # the command goes on in the next chunk
                    if rest.startswith(b'\x10\x04'):
                        self.answer(conn, self.pos_status)
                        i += 3
                    elif rest.startswith(b'\x1b!?'):
                        self.answer(conn, self.tspl_answer())
                        i += 3
                    elif rest.startswith(b'\x1dv0'):
                        skip = (rest[4] | rest[5] << 8) * (rest[6] | rest[7] << 8)
                        i += 8
                    else:
                        i += 1
                pending = pending[i:]

    def answer(self, conn, status):
        if not self.args.no_answer:
            conn.sendall(bytes([status & 0xFF]))


def reply(brand, args):
    """The discovery reply the brand's searcher parses."""
    if brand == 'mht':
        return ('%s,%s' % (args.name, args.device_id)).encode()
    mac = bytes(int(b, 16) for b in args.mac.split(':'))
    ip = socket.inet_aton(args.ip or args.net or '127.0.0.1')
    return b'XP0001FOUND' + mac + b'\0\0' + ip + ip[:3] + b'\1' + bytes([255, 255, 255, 0]) + b'\0\0\1'


def discover(brand, args):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind((args.net or '', DISCOVERY_PORTS[brand]))
    while True:
        data, sender = sock.recvfrom(2048)
        if data == PROBES[brand]:
            sock.sendto(reply(brand, args), sender)


def accept_loop(server, printer):
    while True:
        conn, _ = server.accept()
        threading.Thread(target=printer.serve, args=(conn,), daemon=True).start()


def main():
    p = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    p.add_argument('--out', help='file that every received byte is appended to')
    p.add_argument('--usb-dir', help='serve as a USB printer in this folder')
    p.add_argument('--hardware-id', default='XPRINTER58')
    p.add_argument('--port', default='USB001', help='USB port, the last & part of the device id')
    p.add_argument('--net', help='serve as a network printer on TCP 9100 of this address')
    p.add_argument('--status', type=lambda s: int(s, 0), help='ESC/POS status byte (default 0x12, ready)')
    p.add_argument('--tspl-status', type=int, default=0, help='TSPL status (default 0, ready)')
    p.add_argument('--paper-out', action='store_true')
    p.add_argument('--cover-open', action='store_true')
    p.add_argument('--busy-for', type=float, default=0, help='seconds a label printer reports busy')
    p.add_argument('--no-answer', action='store_true', help='never answer a status query')
    p.add_argument('--discover', choices=sorted(DISCOVERY_PORTS), help="answer this brand's UDP probe")
    p.add_argument('--announce', choices=sorted(DISCOVERY_PORTS), help='send one discovery reply and exit')
    p.add_argument('--to', help='HOST:PORT that --announce sends to')
    p.add_argument('--ip', help='address a discovery reply carries, and --announce sends from (default --net)')
    p.add_argument('--mac', default='00:11:22:33:44:55')
    p.add_argument('--name', default='MHT-P80H')
    p.add_argument('--device-id', default='MHT0001')
    args = p.parse_args()

    if args.announce:
        host, port = args.to.rsplit(':', 1)
        with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
            s.bind((args.ip or args.net or '', 0))  # an MHT reply carries the printer's address as its source
            s.sendto(reply(args.announce, args), (host, int(port)))
        return
    signal.pthread_sigmask(signal.SIG_BLOCK, STOP)  # the serving threads leave the stop to sigwait
    printer = Printer(args)
    servers = []
    if args.usb_dir:
        path = os.path.join(args.usb_dir, '%s@%s' % (args.hardware_id, args.port))
        if os.path.exists(path):
            os.unlink(path)
        s = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
        s.bind(path)
        servers.append(s)
    if args.net:
        s = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        s.bind((args.net, 9100))
        servers.append(s)
    for s in servers:
        s.listen(8)
        threading.Thread(target=accept_loop, args=(s, printer), daemon=True).start()
    if args.discover:
        threading.Thread(target=discover, args=(args.discover, args), daemon=True).start()
    print('ready', flush=True)
    signal.sigwait(STOP)
    if args.usb_dir:
        os.unlink(path)


if __name__ == '__main__':
    main()
