#!/usr/bin/env python3
"""Stand-in for kubectl and the Kubernetes clusters of its contexts (no cluster runs on these machines).
Contexts come from $KUBECONFIG (JSON, as `aws eks update-kubeconfig` writes it); pods live in $CLOUD_STUB_STATE.
  kubectl --context C config view -o json
  kubectl --context C run NAME --image=IMG [-n NS] -- CMD...   add a pod; its log is CMD's output, run now
  kubectl --context C get pods|deployments [-n NS|-A] -o json
  kubectl --context C describe pod NAME [-n NS]
  kubectl --context C logs POD [-n NS] [-c C] [--tail=N] [--timestamps] [-f]"""
import json, os, subprocess, sys
from datetime import datetime, timezone

STATE = os.environ.get("CLOUD_STUB_STATE", os.path.expanduser("~/.cloud-stub.json"))
CONFIG = os.environ.get("KUBECONFIG", os.path.expanduser("~/.kube/config"))


NAMES = {"--context": "context", "-n": "n", "--namespace": "n", "-c": "c", "--container": "c", "-o": "o"}


def load(path, empty):
    try:
        return json.load(open(path))
    except (OSError, ValueError):
        return empty


def fail(msg):
    sys.exit(f"error: {msg}")


def main(argv):
    opts, pos, i = {}, [], 0
    while i < len(argv):
        a = argv[i]
        if a == "--":
            opts["command"] = argv[i + 1:]
            break
        if a.startswith("--") and "=" in a:
            opts[a[2:].split("=")[0]] = a.split("=", 1)[1]
        elif a in NAMES:
            opts[NAMES[a]] = argv[i + 1]
            i += 1
        elif a.startswith("-"):
            opts[a.lstrip("-")] = True
        else:
            pos.append(a)
        i += 1
    config = load(CONFIG, {"contexts": [], "clusters": [], "users": []})
    if pos[:2] == ["config", "view"]:
        return print(json.dumps(config))
    context = opts.get("context", config.get("current-context"))
    if context not in [c["name"] for c in config.get("contexts", [])]:
        fail(f'context "{context}" does not exist')
    state = load(STATE, {})
    ns = opts.get("n", "default")
    pods = state.setdefault("pods", {}).setdefault(context, {})
    verb, rest = pos[0], pos[1:]
    if verb == "run":
        cmd = opts.get("command", [])
        done = subprocess.run(cmd, capture_output=True, text=True) if cmd else None
        now = datetime.now(timezone.utc).isoformat().replace("+00:00", "Z")
        pods.setdefault(ns, {})[rest[0]] = {"image": opts.get("image", ""), "created": now, "phase": "Succeeded" if cmd else "Running",
                                           "log": [[now, l] for l in (done.stdout.splitlines() if done else [])]}
        json.dump(state, open(STATE + ".tmp", "w"))
        os.replace(STATE + ".tmp", STATE)
        return print(f"pod/{rest[0]} created")
    shown = {n: p for n, p in pods.items() if opts.get("A") or n == ns}
    if verb == "get":
        items = [] if rest[0] not in ("pod", "pods", "po") else [
            {"kind": "Pod", "metadata": {"name": name, "namespace": n, "creationTimestamp": p["created"]}, "status": {"phase": p["phase"]}}
            for n, ps in shown.items() for name, p in sorted(ps.items())]
        return print(json.dumps({"kind": "List", "items": items}))
    pod = pods.get(ns, {}).get(rest[-1] if verb == "describe" else rest[0])
    if pod is None:
        fail(f'pods "{rest[-1]}" not found')
    if verb == "describe":
        return print(f"Name:         {rest[-1]}\nNamespace:    {ns}\nStart Time:   {pod['created']}\nStatus:       {pod['phase']}\n"
                     f"Containers:\n  {rest[-1]}:\n    Image:      {pod['image']}")
    if verb == "logs":
        if opts.get("c", rest[0]) != rest[0]:
            fail(f'container {opts["c"]} is not valid for pod {rest[0]}')
        lines = pod["log"][-int(opts["tail"]):] if int(opts.get("tail", -1)) > 0 else ([] if opts.get("tail") == "0" else pod["log"])
        for at, text in lines:
            print(f"{at} {text}" if opts.get("timestamps") else text)
        return None
    fail(f"kubectl stand-in: '{verb}' is not supported")


main(sys.argv[1:])
