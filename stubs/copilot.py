#!/usr/bin/env python3
"""Stand-in for GitHub's Copilot language server (`copilot-language-server --stdio`).

These machines cannot reach GitHub, so this speaks the part of the server's protocol that
wtfcode's InlineManager uses, over stdin/stdout with LSP framing: initialize, checkStatus,
signInInitiate / signInConfirm / signOut, textDocument/didOpen / didChange / didClose,
getCompletions, notifyAccepted / notifyRejected, shutdown and exit.

Its sign-in grants no account: it hands out a made-up device code and, once confirmed, reports a
local stand-in user. Suggestions are computed from the document sent: a longer line of the same
document that begins like the current one, else a longer word of the document that begins like
the word being written.
"""
import json
import re
import sys
import uuid

docs = {}
state = {"user": None, "code": None, "accepted": 0, "rejected": 0}


def send(message):
    body = json.dumps(message).encode()
    sys.stdout.buffer.write(b"Content-Length: %d\r\n\r\n" % len(body) + body)
    sys.stdout.buffer.flush()


def receive():
    length = None
    while True:
        line = sys.stdin.buffer.readline()
        if not line:
            return None
        line = line.strip()
        if not line:
            break
        name, _, value = line.decode().partition(":")
        if name.lower() == "content-length":
            length = int(value)
    return json.loads(sys.stdin.buffer.read(length))


def status():
    if state["user"]:
        return {"status": "OK", "user": state["user"]}
    return {"status": "NotSignedIn"}


def completions(params):
    doc = params["doc"]
    text = docs.get(doc["uri"], {}).get("text", "")
    lines = text.split("\n")
    row, col = doc["position"]["line"], doc["position"]["character"]
    current = lines[row] if row < len(lines) else ""
    before = current[:col]
    found = []
    stem = before.strip()
    if stem:
        # The nearest other line above, then below, that continues what is written.
        others = [l for i, l in sorted(enumerate(lines), key=lambda p: (p[0] > row, abs(p[0] - row))) if i != row]
        for line in others:
            if line.strip().startswith(stem) and len(line.strip()) > len(stem):
                found.append(before[: len(before) - len(before.lstrip())] + line.strip())
                break
    word = re.search(r"[A-Za-z_]\w*$", before)
    if not found and word:
        words = sorted({w for w in re.findall(r"[A-Za-z_]\w*", text) if w.startswith(word.group()) and w != word.group()}, key=len)
        found += [before + w[len(word.group()):] for w in words[:3]]
    return {"completions": [{
        "uuid": str(uuid.uuid4()),
        "text": item,
        "displayText": item[col:],
        "position": {"line": row, "character": col},
        "range": {"start": {"line": row, "character": 0}, "end": {"line": row, "character": len(current)}},
    } for item in found]}


def handle(method, params):
    if method == "initialize":
        return {"capabilities": {"textDocumentSync": 1}, "serverInfo": {"name": "copilot-stand-in"}}
    if method == "checkStatus":
        return status()
    if method == "signInInitiate":
        if state["user"]:
            return {"status": "AlreadySignedIn", "user": state["user"]}
        state["code"] = uuid.uuid4().hex[:4].upper() + "-" + uuid.uuid4().hex[:4].upper()
        return {"status": "PromptUserDeviceFlow", "userCode": state["code"], "verificationUri": "about:stand-in-device-login"}
    if method == "signInConfirm":
        if not state["code"] or params.get("userCode") != state["code"]:
            raise ValueError("No sign-in with that code was begun")
        state["user"], state["code"] = "stand-in-user", None
        return status()
    if method == "signOut":
        state["user"] = None
        return status()
    if method == "getCompletions":
        if not state["user"]:
            raise PermissionError("Not signed in")
        return completions(params)
    if method == "notifyAccepted":
        state["accepted"] += 1
        return "OK"
    if method == "notifyRejected":
        state["rejected"] += len(params.get("uuids", []))
        return "OK"
    if method == "shutdown":
        return None
    raise LookupError("Unhandled method " + method)


def main():
    while True:
        message = receive()
        if message is None:
            return
        method, params = message.get("method"), message.get("params") or {}
        if method == "exit":
            return
        if method in ("textDocument/didOpen", "textDocument/didChange"):
            document = params["textDocument"]
            text = document["text"] if "text" in document else params["contentChanges"][-1]["text"]
            docs[document["uri"]] = {"version": document.get("version"), "text": text}
        elif method == "textDocument/didClose":
            docs.pop(params["textDocument"]["uri"], None)
        if "id" not in message or method is None:
            continue
        try:
            send({"jsonrpc": "2.0", "id": message["id"], "result": handle(method, params)})
        except PermissionError as e:
            send({"jsonrpc": "2.0", "id": message["id"], "error": {"code": 1000, "message": str(e)}})
        except (LookupError, ValueError) as e:
            send({"jsonrpc": "2.0", "id": message["id"], "error": {"code": -32601 if isinstance(e, LookupError) else -32602, "message": str(e)}})


if __name__ == "__main__":
    main()
