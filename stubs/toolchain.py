#!/usr/bin/env python3
"""Stand-in for the toolchain download host (the catalogue of language tools and their archives).

Serves GET /catalogue, the tools it offers as JSON ({"tools": [{id, language, command, version,
archive}]}), and GET /archives/<id>-<version>.tar.gz, a gzipped tar made on request that holds
bin/<command>: a shell script printing "<command> <version>", so an install can be checked by
running it. The versions come from --tool id=version (repeatable) or the defaults below.

    python3 stubs/toolchain.py --port 8790 [--tool node=22.11.0]

Then point the product at it: POST /api/preferences {"toolchainCatalogue":"http://127.0.0.1:8790"}.
"""
import argparse
import io
import json
import sys
import tarfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# id: (language, command, version)
TOOLS = {
    "jdk": ("java", "java", "25.0.1"),
    "maven": ("java", "mvn", "3.9.9"),
    "node": ("javascript", "node", "22.11.0"),
    "go": ("go", "go", "1.23.4"),
    "rust": ("rust", "rustc", "1.83.0"),
    "python": ("python", "python3", "3.13.1"),
}


def catalogue():
    return {"tools": [
        {"id": i, "language": l, "command": c, "version": v, "archive": f"archives/{i}-{v}.tar.gz"}
        for i, (l, c, v) in TOOLS.items()
    ]}


def archive(name):
    """The archive for archives/<id>-<version>.tar.gz, or None when no tool has that version."""
    for i, (_, command, version) in TOOLS.items():
        if name == f"{i}-{version}.tar.gz":
            script = f'#!/bin/sh\necho "{command} {version}"\n'.encode()
            out = io.BytesIO()
            with tarfile.open(fileobj=out, mode="w:gz") as tar:
                info = tarfile.TarInfo(f"bin/{command}")
                info.size, info.mode = len(script), 0o755
                tar.addfile(info, io.BytesIO(script))
            return out.getvalue()
    return None


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/catalogue":
            self.send(200, json.dumps(catalogue()).encode())
        elif self.path.startswith("/archives/") and (body := archive(self.path[len("/archives/"):])):
            self.send(200, body, "application/gzip")
        else:
            self.send(404, b'{"error":"not found"}')

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8790)
    parser.add_argument("--tool", action="append", default=[], help="id=version")
    args = parser.parse_args()
    for pair in args.tool:
        i, _, version = pair.partition("=")
        language, command, _ = TOOLS.get(i, (i, i, ""))
        TOOLS[i] = (language, command, version)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"toolchain stand-in on http://127.0.0.1:{args.port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
