#!/usr/bin/env python3
"""Stand-in for a local Ollama server (the LLM provider behind the "ollama" AI setting).

Speaks the part of Ollama's HTTP API that langchain4j-ollama uses: POST /api/chat (not streamed)
and GET /api/tags. Each answer is computed from the request: it names the model, counts the
messages and words, and echoes the last user message and any tool results. When a user message
holds a line `TOOL <name> <json-arguments>` that no earlier tool call answered, the reply is that
tool call instead, so a try can exercise tool calling.

    python3 stubs/llm.py --port 11434

Then point the product at it: POST /api/ai/settings {"provider":"ollama","endpoint":"http://127.0.0.1:11434","model":"stub-echo"}.
"""
import argparse
import json
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = ["stub-echo:latest", "stub-tools:latest"]


def now():
    return datetime.now(timezone.utc).isoformat()


def text_of(message):
    content = message.get("content") or ""
    if isinstance(content, list):  # some clients send parts
        content = " ".join(p.get("text", "") for p in content if isinstance(p, dict))
    return content


def pending_tool_call(messages):
    """The first TOOL line of the user messages that the assistant has not called yet, in order."""
    asked = []
    for m in messages:
        if m.get("role") == "user":
            for line in text_of(m).splitlines():
                parts = line.strip().split(" ", 2)
                if len(parts) >= 2 and parts[0] == "TOOL":
                    arguments = json.loads(parts[2]) if len(parts) == 3 and parts[2].strip() else {}
                    asked.append((parts[1], arguments))
    made = sum(len(m.get("tool_calls") or []) for m in messages if m.get("role") == "assistant")
    return asked[made] if made < len(asked) else None


def answer(request):
    messages = request.get("messages") or []
    model = request.get("model") or "stub-echo"
    users = [text_of(m) for m in messages if m.get("role") == "user"]
    last = users[-1] if users else ""
    results = [text_of(m) for m in messages if m.get("role") == "tool"]
    lines = [
        f"{model} read {len(messages)} messages; the last question has {len(last.split())} words.",
        "You asked: " + " ".join(last.split())[:2000],
    ]
    if results:
        lines.append("Tool results: " + " | ".join(results))
    images = sum(len(m.get("images") or []) for m in messages)
    if images:
        lines.append(f"Images seen: {images}.")
    return "\n".join(lines)


class Handler(BaseHTTPRequestHandler):
    # Kept-alive connections: the JDK client pools them whatever the HTTP version says.
    protocol_version = "HTTP/1.1"

    def send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.rstrip("/") == "/api/tags":
            self.send(200, {"models": [
                {"name": n, "model": n, "modified_at": now(), "size": 1000 + i, "digest": f"stub{i}",
                 "details": {"format": "gguf", "family": "stub", "parameter_size": "1B"}}
                for i, n in enumerate(MODELS)]})
        else:
            self.send(404, {"error": f"no route {self.path}"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        request = json.loads(self.rfile.read(length) or b"{}")
        if self.path.rstrip("/") != "/api/chat":
            self.send(404, {"error": f"no route {self.path}"})
            return
        call = pending_tool_call(request.get("messages") or [])
        message = {"role": "assistant", "content": ""}
        if call:
            message["tool_calls"] = [{"function": {"name": call[0], "arguments": call[1]}}]
        else:
            message["content"] = answer(request)
        prompt = sum(len(text_of(m).split()) for m in request.get("messages") or [])
        self.send(200, {
            "model": request.get("model"), "created_at": now(), "message": message, "done": True,
            "done_reason": "stop", "prompt_eval_count": prompt, "eval_count": len(message["content"].split()),
        })

    def log_message(self, fmt, *args):
        sys.stderr.write("llm stub: " + fmt % args + "\n")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=11434)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"llm stub on 127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
