#!/usr/bin/env python3
"""Stand-in for GitHub: the REST API (api.github.com) and the device-code sign-in (github.com/login/device).

Serves, for repositories backed by local git repositories, what code review uses: device-code
sign-in, GET /user, pull requests listed, fetched and created, reviews posted, and commits listed
for the week's activity. Pull requests and reviews are kept in a JSON state file; their shas and
commits are read from the local repository. The sign-in grants no real account: the code is approved
by opening its verification address, and the token it gives is only known here.

    python3 stubs/github.py --port 8791 --repo owner/name=/path/to/git/repo [--state github-state.json]

Then point the product at it: POST /api/preferences {"githubApi":"http://127.0.0.1:8791","githubClientId":"stand-in"}.
"""
import argparse
import json
import os
import secrets
import subprocess
import sys
import tempfile
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
USER = "stand-in-user"


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def git(repo, *args):
    done = subprocess.run(["git", "-C", repo, *args], capture_output=True, text=True)
    return done.stdout.strip() if done.returncode == 0 else None


class State:
    def __init__(self, path):
        self.path = path
        self.data = {"devices": {}, "tokens": [], "pulls": {}, "reviews": {}}
        if os.path.exists(path):
            with open(path) as f:
                self.data.update(json.load(f))

    def save(self):
        fd, temp = tempfile.mkstemp(dir=os.path.dirname(os.path.abspath(self.path)))
        with os.fdopen(fd, "w") as f:
            json.dump(self.data, f)
        os.replace(temp, self.path)


def pull_json(base_url, full, repo, p):
    def side(ref):
        return {"ref": ref, "sha": git(repo, "rev-parse", ref), "label": ref}
    return {
        "number": p["number"], "title": p["title"], "body": p["body"], "state": p["state"], "draft": p["draft"],
        "user": {"login": p["user"]}, "base": side(p["base"]), "head": side(p["head"]),
        "html_url": f"{base_url}/{full}/pull/{p['number']}", "created_at": p["created_at"], "updated_at": p["updated_at"],
        "merged_at": p.get("merged_at"), "closed_at": p.get("closed_at"),
    }


def make_handler(args, state):
    repos = dict(r.split("=", 1) for r in args.repo)

    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *a):
            pass

        def answer(self, status, body):
            data = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def base_url(self):
            return f"http://{self.headers.get('Host')}"

        def body(self):
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
            if self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded"):
                return {k: v[0] for k, v in parse_qs(raw).items()}
            return json.loads(raw or "{}")

        def signed_in(self):
            token = self.headers.get("Authorization", "").split(" ")[-1]
            return token in state.data["tokens"]

        def do_GET(self):
            self.route("GET")

        def do_POST(self):
            self.route("POST")

        def route(self, method):
            url = urlparse(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            parts = [p for p in url.path.split("/") if p]
            with LOCK:
                if parts == ["login", "device", "code"] and method == "POST":
                    return self.device_code()
                if parts == ["login", "device"]:
                    return self.approve(query.get("user_code", ""))
                if parts == ["login", "oauth", "access_token"] and method == "POST":
                    return self.access_token()
                if not self.signed_in():
                    return self.answer(401, {"message": "Bad credentials"})
                if parts == ["user"]:
                    return self.answer(200, {"login": USER, "name": "Stand-in user"})
                if len(parts) >= 4 and parts[0] == "repos":
                    full = f"{parts[1]}/{parts[2]}"
                    if full not in repos:
                        return self.answer(404, {"message": "Not Found"})
                    return self.repository(method, full, repos[full], parts[3:], query)
                self.answer(404, {"message": "Not Found"})

        def device_code(self):
            form = self.body()
            if not form.get("client_id"):
                return self.answer(400, {"error": "unauthorized_client"})
            device, user = secrets.token_hex(16), f"{secrets.token_hex(2).upper()}-{secrets.token_hex(2).upper()}"
            state.data["devices"][device] = {"user_code": user, "approved": False}
            state.save()
            self.answer(200, {"device_code": device, "user_code": user, "verification_uri": self.base_url() + "/login/device",
                              "expires_in": 900, "interval": 1})

        def approve(self, code):
            for d in state.data["devices"].values():
                if d["user_code"] == code:
                    d["approved"] = True
                    state.save()
                    return self.answer(200, {"approved": code})
            self.answer(404, {"message": "No such code"})

        def access_token(self):
            device = self.body().get("device_code")
            d = state.data["devices"].get(device)
            if d is None:
                return self.answer(200, {"error": "expired_token"})
            if not d["approved"]:
                return self.answer(200, {"error": "authorization_pending"})
            token = "stand-in-" + secrets.token_hex(12)
            state.data["tokens"].append(token)
            del state.data["devices"][device]
            state.save()
            self.answer(200, {"access_token": token, "token_type": "bearer", "scope": "repo"})

        def repository(self, method, full, repo, rest, query):
            pulls = state.data["pulls"].setdefault(full, [])
            if rest == ["pulls"] and method == "GET":
                wanted = query.get("state", "open")
                found = [p for p in pulls if wanted == "all" or p["state"] == wanted]
                key = "updated_at" if query.get("sort") == "updated" else "created_at"
                found.sort(key=lambda p: (p[key], p["number"]), reverse=query.get("direction", "desc") == "desc")
                size, page = int(query.get("per_page", 30)), int(query.get("page", 1))
                return self.answer(200, [pull_json(self.base_url(), full, repo, p) for p in found[(page - 1) * size: page * size]])
            if rest == ["pulls"] and method == "POST":
                b = self.body()
                if not b.get("title") or git(repo, "rev-parse", "--verify", b.get("base", "-")) is None \
                        or git(repo, "rev-parse", "--verify", b.get("head", "-")) is None:
                    return self.answer(422, {"message": "Validation Failed: title, base and head must exist"})
                p = {"number": len(pulls) + 1, "title": b["title"], "body": b.get("body") or "", "state": "open",
                     "draft": bool(b.get("draft")), "user": USER, "base": b["base"], "head": b["head"], "created_at": now(), "updated_at": now()}
                pulls.append(p)
                state.save()
                return self.answer(201, pull_json(self.base_url(), full, repo, p))
            if len(rest) >= 2 and rest[0] == "pulls" and rest[1].isdigit():
                p = next((p for p in pulls if p["number"] == int(rest[1])), None)
                if p is None:
                    return self.answer(404, {"message": "Not Found"})
                if len(rest) == 2 and method == "GET":
                    return self.answer(200, pull_json(self.base_url(), full, repo, p))
                if rest[2:] == ["reviews"] and method == "POST":
                    b = self.body()
                    changed = (git(repo, "diff", "--name-only", f"{p['base']}...{p['head']}") or "").split("\n")
                    bad = [c for c in b.get("comments", []) if c.get("path") not in changed]
                    if bad:
                        return self.answer(422, {"message": f"Path {bad[0].get('path')} is not part of the pull request"})
                    reviews = state.data["reviews"].setdefault(f"{full}#{p['number']}", [])
                    review = {"id": len(reviews) + 1, "body": b.get("body", ""), "state": b.get("event", "COMMENT"),
                              "comments": b.get("comments", []), "user": {"login": USER}, "submitted_at": now(),
                              "html_url": f"{self.base_url()}/{full}/pull/{p['number']}#review-{len(reviews) + 1}"}
                    reviews.append(review)
                    p["updated_at"] = now()
                    state.save()
                    return self.answer(200, review)
            if rest == ["commits"] and method == "GET":
                args_ = ["log", "--all", "--format=%H%x1f%an%x1f%aI%x1f%s", f"-{query.get('per_page', 30)}"]
                args_ += [f"--since={query['since']}"] if "since" in query else []
                args_ += [f"--until={query['until']}"] if "until" in query else []
                lines = [l.split("\x1f") for l in (git(repo, *args_) or "").split("\n") if l]
                return self.answer(200, [{"sha": s, "commit": {"author": {"name": a, "date": d}, "message": m}} for s, a, d, m in lines])
            self.answer(404, {"message": "Not Found"})

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8791)
    parser.add_argument("--repo", action="append", default=[], help="owner/name=/path/to/local/repository")
    parser.add_argument("--state", default=os.path.join(tempfile.gettempdir(), "github-stand-in.json"))
    args = parser.parse_args()
    state = State(args.state)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(args, state))
    print(f"GitHub stand-in on http://127.0.0.1:{args.port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
