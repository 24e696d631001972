#!/usr/bin/env python3
"""Stand-in for the Terraform module registry (https://registry.terraform.io, its /v1/modules API),
on local state: module folders laid out as DIR/<namespace>/<name>/<provider>/<version>/*.tf (+ README.md).
  python3 stubs/terraform_registry.py --port 8791 --modules DIR
Point wtfcode at it with WTFCODE_TERRAFORM_REGISTRY=http://127.0.0.1:8791 (or -Dwtfcode.terraform.registry=...).
It answers search, versions and a version's inputs/outputs/readme read from the folders; downloads count reads."""
import argparse, json, os, re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

ARGS = argparse.ArgumentParser()
ARGS.add_argument("--port", type=int, default=8791)
ARGS.add_argument("--modules", required=True)
ARGS = ARGS.parse_args()
READS = {}


def key(v):
    return [int(p) if p.isdigit() else 0 for p in v.split(".")]


def modules():
    root = ARGS.modules
    for ns in sorted(os.listdir(root)):
        for name in sorted(os.listdir(os.path.join(root, ns))):
            for provider in sorted(os.listdir(os.path.join(root, ns, name))):
                versions = sorted(os.listdir(os.path.join(root, ns, name, provider)), key=key)
                yield ns, name, provider, versions


def read(path, name):
    p = os.path.join(path, name)
    return open(p).read() if os.path.exists(p) else ""


def fields(text, kind):
    out = []
    for m in re.finditer(r'^%s\s+"([^"]+)"\s*\{(.*?)^\}' % kind, text, re.M | re.S):
        body = m.group(2)
        desc = re.search(r'description\s*=\s*"([^"]*)"', body)
        typ = re.search(r'type\s*=\s*([^\n]+)', body)
        f = {"name": m.group(1), "description": desc.group(1) if desc else ""}
        if kind == "variable":
            f.update(type=typ.group(1).strip() if typ else "any", required=not re.search(r"\bdefault\s*=", body))
        out.append(f)
    return out


def summary(ns, name, provider, version):
    mid = f"{ns}/{name}/{provider}"
    readme = read(os.path.join(ARGS.modules, ns, name, provider, version), "README.md")
    return {"id": f"{mid}/{version}", "namespace": ns, "name": name, "provider": provider, "version": version,
            "description": (readme.strip().splitlines() or [""])[0].lstrip("# "), "downloads": READS.get(mid, 0)}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")[2:]
        if parts == ["search"]:
            words = q.get("q", "").lower().split()
            found = [summary(ns, n, p, vs[-1]) for ns, n, p, vs in modules()
                     if (not q.get("provider") or p == q["provider"]) and all(w in f"{ns} {n} {p} {summary(ns, n, p, vs[-1])['description']}".lower() for w in words)]
            offset, limit = int(q.get("offset", 0)), 15
            nxt = offset + limit if offset + limit < len(found) else None
            return self.answer(200, {"meta": {"limit": limit, "current_offset": offset, "next_offset": nxt}, "modules": found[offset:offset + limit]})
        if len(parts) in (4, 5):
            ns, n, p = parts[:3]
            folder = os.path.join(ARGS.modules, ns, n, p)
            if not os.path.isdir(folder):
                return self.answer(404, {"errors": ["Not Found"]})
            versions = sorted(os.listdir(folder), key=key)
            if parts[3] == "versions":
                return self.answer(200, {"modules": [{"source": f"{ns}/{n}/{p}", "versions": [{"version": v} for v in versions]}]})
            if parts[3] in versions:
                path = os.path.join(folder, parts[3])
                tf = "\n".join(read(path, f) for f in sorted(os.listdir(path)) if f.endswith(".tf"))
                READS[f"{ns}/{n}/{p}"] = READS.get(f"{ns}/{n}/{p}", 0) + 1
                body = summary(ns, n, p, parts[3])
                body["root"] = {"inputs": fields(tf, "variable"), "outputs": fields(tf, "output"), "readme": read(path, "README.md")}
                return self.answer(200, body)
        self.answer(404, {"errors": ["Not Found"]})


server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
print(f"terraform registry stand-in on http://127.0.0.1:{ARGS.port}", flush=True)
server.serve_forever()
