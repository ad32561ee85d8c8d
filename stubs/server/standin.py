# Stand-in server for the remote hosts that the sources name (market, stats, feedback, analytics,
# accounts, tokens, cloud files, licence activation). The names are pointed at 127.0.0.1 by
# stubs/netns.sh; this answers HTTPS on 443 and 2728 from the data files in stubs/server/data, and
# appends each request it receives to <dir>/received.jsonl so a run can read back what a job sent.
# Usage: python3 standin.py <dir holding cert.pem and key.pem>
import json, os, ssl, sys, threading, urllib.parse
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import market, accounts

ROUTES = {**market.ROUTES, **accounts.ROUTES}
OUT = sys.argv[1]
LOCK = threading.Lock()


class Request:
    def __init__(self, handler, port):
        self.host = handler.headers.get("Host", "").split(":")[0]
        self.port = port
        self.method = handler.command
        url = urllib.parse.urlsplit(handler.path)
        self.path = url.path
        self.query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        self.headers = handler.headers
        length = int(handler.headers.get("Content-Length") or 0)
        self.body = handler.rfile.read(length) if length else b""
        form = "urlencoded" in handler.headers.get("Content-Type", "urlencoded")
        self.form = dict(urllib.parse.parse_qsl(self.body.decode("utf-8", "replace"), keep_blank_values=True)) if form else {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self):
        req = Request(self, self.server.server_address[1])
        with LOCK, open(os.path.join(OUT, "received.jsonl"), "a") as f:
            f.write(json.dumps({"host": req.host, "port": req.port, "method": req.method, "path": req.path,
                                "query": req.query, "form": req.form,
                                "body": req.body.decode("utf-8", "replace")}) + "\n")
        route = ROUTES.get((req.host, req.path)) or ROUTES.get(req.path)
        status, ctype, body = 404, "text/plain", "not found"
        if route:
            result = route(req)
            if isinstance(result, tuple):
                status, ctype, body = result
            else:
                status, ctype, body = 200, "text/html; charset=utf-8", result
        body = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = answer

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.server.server_address[1], fmt % args))


context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(OUT, "cert.pem"), os.path.join(OUT, "key.pem"))
servers = []
for port in (443, 2728):
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    servers.append(server)
    threading.Thread(target=server.serve_forever, daemon=True).start()
threading.Event().wait()
