#!/usr/bin/env python3
"""Stand-in for the Slack Web API (https://slack.com/api), on local state (--state FILE, else in memory).
  python3 stubs/slack.py --port 8790 [--state slack.json]
Point wtfcode at it with WTFCODE_SLACK_API=http://127.0.0.1:8790/api (or -Dwtfcode.slack.api=...).
Any token starting with xox is accepted; its user and team are derived from it. It answers auth.test,
conversations.create/list/history/replies, chat.postMessage, emoji.list and admin.emoji.add from its state."""
import argparse, hashlib, json, os, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

ARGS = argparse.ArgumentParser()
ARGS.add_argument("--port", type=int, default=8790)
ARGS.add_argument("--state")
ARGS = ARGS.parse_args()
LOCK = threading.Lock()
STATE = {"channels": {}, "emoji": {}}
if ARGS.state and os.path.exists(ARGS.state):
    STATE = json.load(open(ARGS.state))


def ident(token, kind):
    return kind + hashlib.md5(token.encode()).hexdigest()[:8].upper()


def page(items, p, limit=100):
    start = int(p.get("cursor") or 0)
    end = start + int(p.get("limit") or limit)
    return items[start:end], {"next_cursor": str(end) if end < len(items) else ""}


def method(name, p, token):
    ch = STATE["channels"]
    if name == "auth.test":
        return {"team": ident(token, "T"), "user_id": ident(token, "U"), "user": "stub"}
    if name == "conversations.create":
        cid = "C" + hashlib.md5(p["name"].encode()).hexdigest()[:8].upper()
        ch.setdefault(cid, {"id": cid, "name": p["name"], "messages": []})
        return {"channel": {"id": cid, "name": p["name"]}}
    if name == "conversations.list":
        items, meta = page([{"id": c["id"], "name": c["name"], "is_member": True} for c in ch.values()], p)
        return {"channels": items, "response_metadata": meta}
    if name == "emoji.list":
        return {"emoji": STATE["emoji"]}
    if name == "admin.emoji.add":
        STATE["emoji"][p["name"]] = p["url"]
        return {}
    if p.get("channel") not in ch:
        return {"ok": False, "error": "channel_not_found"}
    msgs = ch[p["channel"]]["messages"]
    if name == "chat.postMessage":
        ts = "%.6f" % max(time.time(), float(msgs[-1]["ts"]) + 1e-6 if msgs else 0)
        m = {"type": "message", "ts": ts, "user": ident(token, "U"), "text": p.get("text", "")}
        if p.get("thread_ts"):
            m["thread_ts"] = p["thread_ts"]
            parent = next(x for x in msgs if x["ts"] == p["thread_ts"])
            parent["thread_ts"], parent["reply_count"] = parent["ts"], parent.get("reply_count", 0) + 1
        msgs.append(m)
        return {"channel": p["channel"], "ts": ts, "message": m}
    if name == "conversations.history":
        top = [m for m in msgs if m.get("thread_ts", m["ts"]) == m["ts"] and float(m["ts"]) > float(p.get("oldest") or 0)]
        items, meta = page(top[::-1], p)
        return {"messages": items, "has_more": bool(meta["next_cursor"]), "response_metadata": meta}
    if name == "conversations.replies":
        items, meta = page([m for m in msgs if m.get("thread_ts") == p.get("ts") or m["ts"] == p.get("ts")], p)
        return {"messages": items, "response_metadata": meta}
    return {"ok": False, "error": "unknown_method"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        p = {k: v[0] for k, v in parse_qs(body).items()} if "json" not in (self.headers.get("Content-Type") or "") else json.loads(body or "{}")
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip() or p.get("token", "")
        with LOCK:
            if not token.startswith("xox"):
                out = {"ok": False, "error": "invalid_auth" if token else "not_authed"}
            else:
                out = {"ok": True, **method(self.path.rsplit("/", 1)[-1], p, token)}
            if ARGS.state:
                json.dump(STATE, open(ARGS.state, "w"))
        data = json.dumps(out).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
print(f"slack stand-in on http://127.0.0.1:{ARGS.port}/api", flush=True)
server.serve_forever()
