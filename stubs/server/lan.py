# Stand-in for a LAN resource server (see stubs/netns.sh): one raw printer and one flatbed scanner.
# Usage: python3 lan.py <address> <output dir>; print jobs and blank scans are written to the output dir.
import base64, itertools, json, os, socket, sys
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from market import png

ADDRESS, OUT = sys.argv[1], os.path.abspath(sys.argv[2])
NAME = "Stand-in resources on " + socket.gethostname()
SCANNERS = [{"id": "flatbed0", "name": "Stand-in Flatbed", "hasFlatbed": True, "hasFeeder": False}]
JOBS = itertools.count(1)


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        status, text = 200, NAME
        if self.path == "/capabilities":
            text = json.dumps({"server": NAME, "rawPrint": True, "rawPrintName": "Stand-in Raw Printer",
                               "rawPrintConfig": base64.b64encode(b"width=80mm").decode(), "scanners": SCANNERS})
        elif self.path == "/printraw":
            path = os.path.join(OUT, "print-%d.raw" % next(JOBS))
            with open(path, "wb") as f:
                f.write(body)
            text = "printed"
        elif self.path == "/scanimage":
            request = json.loads(body or b"{}")
            if request.get("scanner") not in [scanner["id"] for scanner in SCANNERS]:
                status, text = 404, "no such scanner"
            else:
                text = os.path.join(OUT, "scan-%d.png" % next(JOBS))
                with open(text, "wb") as f:
                    f.write(png(85, 110, (255, 255, 255)))
        data = (text + "\n").encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = answer


ThreadingHTTPServer((ADDRESS, 2734), Handler).serve_forever()
