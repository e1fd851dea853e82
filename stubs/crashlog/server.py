#!/usr/bin/env python3
"""Stand-in for the crash-log server (https://api.crashlog.example/client-log), which can't be had here.

Serves HTTPS on 127.0.0.1:443 with the self-signed certificate beside it (cert.pem, key.pem); the app's
JVM finds it through hosts and truststore.p12 (password changeit). Each POST /client-log with a JSON body
is printed and appended as one line to the file named by the first argument (target/client-log.jsonl by
default), and answered 204. Run: python3 stubs/crashlog/server.py [LOG_FILE]
"""
import json
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
LOG = sys.argv[1] if len(sys.argv) > 1 else "target/client-log.jsonl"


class ClientLog(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/client-log":
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            json.loads(body)
        except ValueError:
            return self.send_error(400, "body is not JSON")
        print(body.decode(), flush=True)
        with open(LOG, "ab") as log:
            log.write(body + b"\n")
        self.send_response(204)
        self.end_headers()


if __name__ == "__main__":
    os.makedirs(os.path.dirname(os.path.abspath(LOG)), exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", 443), ClientLog)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"crash-log stand-in on https://127.0.0.1:443/client-log, reports to {LOG}", flush=True)
    server.serve_forever()
