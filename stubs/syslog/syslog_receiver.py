#!/usr/bin/env python3
"""
Stand-in for the remote log collector the app sends its log lines to when remote logging is on (syslog lines,
RFC 5424, over TCP; over TLS when the app's remote-log TLS setting, remore_log_pinning_enabled, is on). The
collector itself can't be had. One port on this machine takes both: a TLS client's first byte opens a handshake
record (0x16), a syslog line's is "<". Each line received is appended to a file. Started by stubs/servers.sh.
"""
import argparse
import socket
import socketserver
import ssl
import threading


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        sock = self.request
        if sock.recv(1, socket.MSG_PEEK) == b"\x16":
            sock = self.server.tls.wrap_socket(sock, server_side=True)
        for line in sock.makefile("rb"):
            with self.server.lock, open(self.server.out, "ab") as f:
                f.write(line.rstrip(b"\r\n") + b"\n")


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[1])
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=6514)
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--out", required=True, help="the file each received line is appended to")
    args = ap.parse_args()
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer((args.bind, args.port), Handler)
    server.daemon_threads = True
    server.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.tls.load_cert_chain(args.cert, args.key)
    server.lock, server.out = threading.Lock(), args.out
    open(args.out, "ab").close()  # the collector's file is there from the start, lines or not
    print("syslog: listening on %s:%d (TCP and TLS), lines to %s" % (args.bind, args.port, args.out), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
