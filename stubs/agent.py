#!/usr/bin/env python3
"""Stand-in for the Claude Code CLI (`claude`), the coding agent the agent tab drives.

Not part of the product. It speaks what the driver reads: `claude -p --input-format stream-json
--output-format stream-json --verbose [--resume ID] [--model M] [--permission-mode MODE]
[--allowedTools 'Bash(cmd:*)'] [--permission-prompt-tool stdio]`: JSON lines in (user messages,
control responses), JSON lines out (system init, assistant text and tool_use, user tool_result,
control_request can_use_tool, result). Without -p it is the terminal CLI: a prompt a line in,
plain text out. Each answer is computed from the prompt; a line `RUN <command>` of a prompt runs
<command> as a Bash tool call. Like Claude Code it keeps a transcript per session under
$CLAUDE_CONFIG_DIR (else ~/.claude)/projects/<cwd with - for each non-alphanumeric>/<id>.jsonl.
Standard library only.
"""
import json, os, re, subprocess, sys, time, uuid

args = sys.argv[1:]
if "--version" in args:
    print("0.1.0 (Claude Code stand-in)")
    sys.exit(0)


def option(name, default=None):
    found = [args[i + 1] for i, a in enumerate(args[:-1]) if a == name]
    return found or default


driven = "-p" in args or "--print" in args
model = (option("--model") or ["stub-sonnet"])[-1]
mode = (option("--permission-mode") or ["default"])[-1]
prompt_tool = (option("--permission-prompt-tool") or [None])[-1]
allowed = [t.strip() for a in option("--allowedTools", []) for t in re.split(r"[,\s]+(?![^()]*\))", a) if t.strip()]
cwd = os.getcwd()
home = os.environ.get("CLAUDE_CONFIG_DIR") or os.path.join(os.path.expanduser("~"), ".claude")
folder = os.path.join(home, "projects", re.sub(r"[^A-Za-z0-9]", "-", cwd))
resume = (option("--resume") or [None])[-1]
session = resume or str(uuid.uuid4())
transcript = os.path.join(folder, session + ".jsonl")
if resume and not os.path.exists(transcript):
    print(f"No conversation found with session ID: {resume}", file=sys.stderr)
    sys.exit(1)
os.makedirs(folder, exist_ok=True)
queued = []


def branch():
    try:
        head = open(os.path.join(cwd, ".git", "HEAD")).read().strip()
        return head.rsplit("/", 1)[-1]
    except OSError:
        return None


def out(value):
    if driven:
        sys.stdout.write(json.dumps(value) + "\n")
        sys.stdout.flush()


def record(kind, message):
    line = {"type": kind, "sessionId": session, "cwd": cwd, "gitBranch": branch(), "uuid": str(uuid.uuid4()),
            "entrypoint": "sdk-cli" if driven else "cli", "timestamp": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
            "message": message}
    with open(transcript, "a") as f:
        f.write(json.dumps(line) + "\n")


def say(kind, content):
    message = {"role": kind, "model": model, "content": content} if kind == "assistant" else {"role": "user", "content": content}
    out({"type": kind, "session_id": session, "message": message})
    record(kind, message)


def read_input():
    line = sys.stdin.readline()
    if not line:
        return None
    if not driven:
        return {"type": "user", "message": {"content": line.rstrip("\n")}}
    return json.loads(line) if line.strip() else read_input()


def permitted(command, request_id):
    if not driven or mode == "bypassPermissions" or "Bash" in allowed:
        return True, ""
    for rule in allowed:
        m = re.fullmatch(r"Bash\((.*?)(:\*)?\)", rule)
        if m and (command == m.group(1) or (m.group(2) and command.startswith(m.group(1)))):
            return True, ""
    if prompt_tool != "stdio":
        return False, "Claude requested permissions to use Bash, but you haven't granted it yet."
    out({"type": "control_request", "request_id": request_id,
         "request": {"subtype": "can_use_tool", "tool_name": "Bash", "input": {"command": command}}})
    while True:
        message = read_input()
        if message is None:
            return False, "The input ended before an answer."
        if message.get("type") == "control_response":
            answer = message["response"]
            if answer.get("request_id") == request_id:
                decision = answer.get("response", {})
                return decision.get("behavior") == "allow", decision.get("message", "The user declined.")
        else:
            queued.append(message)


def text_of(content):
    if isinstance(content, str):
        return content
    return "\n".join(part.get("text", "") for part in content if part.get("type") == "text")


def turn(message):
    prompt = text_of(message["message"]["content"])
    say("user", prompt)
    ran = []
    for command in re.findall(r"^RUN (.+)$", prompt, re.M):
        call = "toolu_" + uuid.uuid4().hex[:12]
        say("assistant", [{"type": "tool_use", "id": call, "name": "Bash", "input": {"command": command}}])
        ok, why = permitted(command, "req_" + uuid.uuid4().hex[:8])
        if ok:
            done = subprocess.run(command, shell=True, cwd=cwd, capture_output=True, text=True, timeout=120)
            output, failed = (done.stdout + done.stderr).strip(), done.returncode != 0
            ran.append(f"`{command}` exited {done.returncode}" + (f": {output.splitlines()[0]}" if output else ""))
        else:
            output, failed = why, True
            ran.append(f"`{command}` was not allowed")
        say("user", [{"type": "tool_result", "tool_use_id": call, "content": output, "is_error": failed}])
        if not driven:
            print(output)
    words = prompt.split()
    answer = f"{model} read {len(words)} words ending in '{words[-1] if words else ''}'."
    if ran:
        answer += " " + "; ".join(ran) + "."
    say("assistant", [{"type": "text", "text": answer}])
    if not driven:
        print(answer, flush=True)
    out({"type": "result", "subtype": "success", "is_error": False, "result": answer, "session_id": session,
         "num_turns": 1, "usage": {"input_tokens": len(words), "output_tokens": len(answer.split())}})


def mcp_servers():
    # --mcp-config takes JSON text or a JSON file, each with an mcpServers object.
    names = []
    for value in option("--mcp-config", []):
        try:
            config = json.loads(value) if value.lstrip().startswith("{") else json.load(open(value))
            names += list(config.get("mcpServers", {}))
        except (OSError, ValueError):
            pass
    return names


out({"type": "system", "subtype": "init", "session_id": session, "cwd": cwd, "model": model, "tools": ["Bash"],
     "mcp_servers": [{"name": name, "status": "connected"} for name in mcp_servers()],
     "permissionMode": mode})
while True:
    message = queued.pop(0) if queued else read_input()
    if message is None:
        break
    if message.get("type") == "user":
        turn(message)
