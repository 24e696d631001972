#!/usr/bin/env python3
"""Stand-in for GitHub's release downloads, which these machines cannot reach.

Serves the two downloads the program makes: FFmpeg's static build
(/eugeneware/ffmpeg-static/releases/download/<tag>/ffmpeg-linux-<arch>), answered with this
machine's own ffmpeg binary (Debian's), and Maestro's release
(/mobile-dev-inc/maestro/releases/latest/download/maestro.zip), a zip of the Maestro stand-in
stubs/bin/maestro as maestro/bin/maestro. Start it with `python3 stubs/releases.py --port 8790` and
point the program at it with WTFCODE_RELEASES=http://127.0.0.1:8790.
"""
import argparse, io, os, re, shutil, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))

def maestro_zip():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        info = zipfile.ZipInfo("maestro/bin/maestro")
        info.external_attr = 0o755 << 16
        z.writestr(info, open(os.path.join(HERE, "bin", "maestro"), "rb").read())
    return buf.getvalue()

class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body = None
        if re.fullmatch(r"/eugeneware/ffmpeg-static/releases/download/[^/]+/ffmpeg-linux-(x64|arm64)", self.path):
            found = shutil.which("ffmpeg")
            body = open(found, "rb").read() if found else None
        elif self.path == "/mobile-dev-inc/maestro/releases/latest/download/maestro.zip":
            body = maestro_zip()
        if body is None:
            self.send_error(404); return
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass

if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8790)
    port = parser.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"releases stand-in on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()
