#!/usr/bin/env python3
"""Stand-in for the AWS CLI and the AWS account behind it (S3, CloudWatch, Logs, Cost Explorer, X-Ray, EKS,
STS, SSO sign-in), on local state in $CLOUD_STUB_STATE. It answers the calls wtfcode makes, in the CLI's JSON
shapes, and takes the write calls a person would make to fill the account (s3api put-object, logs put-log-events,
cloudwatch put-metric-data, xray put-trace-segments, eks create-cluster). Profiles come from $AWS_CONFIG_FILE;
an SSO profile must `sso login` first. `eks update-kubeconfig` writes the context into $KUBECONFIG (JSON)."""
import configparser, hashlib, json, os, sys, time
from datetime import datetime, timezone

STATE = os.environ.get("CLOUD_STUB_STATE", os.path.expanduser("~/.cloud-stub.json"))


def load():
    try:
        return json.load(open(STATE))
    except (OSError, ValueError):
        return {}


def save(s):
    json.dump(s, open(STATE + ".tmp", "w"))
    os.replace(STATE + ".tmp", STATE)


MULTI = {"dimensions", "trace-ids", "trace-segment-documents", "resource-type-filters", "statistics"}


def parse(args):  # options take one value, but for the list options of MULTI
    opts, pos, key = {}, [], None
    for a in args:
        if a.startswith("--"):
            key = a[2:]
            opts[key] = []
        elif key:
            opts[key].append(a)
            key = key if key in MULTI else None
        else:
            pos.append(a)
    return {k: (v[0] if len(v) == 1 else v) for k, v in opts.items()}, pos


def fail(msg, code=255):
    sys.stderr.write(f"\nAn error occurred: {msg}\n")
    sys.exit(code)


def secs(v):  # epoch seconds, epoch millis or ISO time
    try:
        f = float(v)
        return f / 1000 if f > 1e11 else f
    except ValueError:
        return datetime.fromisoformat(v.replace("Z", "+00:00")).timestamp()


def dimkey(dims):  # Name=k,Value=v ... as k=v,...
    return ",".join(sorted(d.replace("Name=", "").replace(",Value=", "=") for d in ([dims] if isinstance(dims, str) else dims)))


def iso(t):
    return datetime.fromtimestamp(t, timezone.utc).isoformat()


def main(argv):
    opts, pos = parse(argv)
    profile, region = opts.pop("profile", "default"), opts.pop("region", "us-east-1")
    opts.pop("output", None)
    service, op, pos = pos[0], pos[1], pos[2:]
    cfg = configparser.ConfigParser()
    cfg.read(os.environ.get("AWS_CONFIG_FILE", os.path.expanduser("~/.aws/config")))
    section = "default" if profile == "default" else f"profile {profile}"
    if not cfg.has_section(section):
        fail(f"The config profile ({profile}) could not be found", 253)
    s = load()
    account = str(int(hashlib.md5(profile.encode()).hexdigest(), 16))[:12]
    sso = any(k.startswith("sso_") for k in cfg[section])
    if service == "sso" and op == "login":
        s.setdefault("sessions", {})[profile] = time.time()
        save(s)
        return print(f"Successfully logged into Start URL: {cfg[section].get('sso_start_url', '')}")
    if sso and profile not in s.get("sessions", {}):
        fail(f"Error loading SSO Token: Token for {profile} does not exist")
    os.environ["AWS_PROFILE"] = profile  # what the CLI writes into a kubeconfig user
    acct = s.setdefault("accounts", {}).setdefault(account, {})
    out = handle(acct, account, region, service, op, opts, pos)
    save(s)
    if out is not None:
        print(json.dumps(out))


def handle(a, account, region, service, op, o, pos):
    b, logs, metrics, traces = (a.setdefault(k, {}) for k in ("buckets", "logs", "metrics", "traces"))
    call = f"{service} {op}"
    if call == "sts get-caller-identity":
        return {"Account": account, "Arn": f"arn:aws:iam::{account}:user/stub", "UserId": "AIDSTUB"}
    if call == "s3api create-bucket":
        b[o["bucket"]] = b.get(o["bucket"], {})
        return {"Location": "/" + o["bucket"]}
    if call in ("s3api put-object", "s3api list-objects-v2", "s3api get-object") and o["bucket"] not in b:
        fail("An error occurred (NoSuchBucket): The specified bucket does not exist")
    if call == "s3api put-object":
        b[o["bucket"]][o["key"]] = open(o["body"]).read() if "body" in o else ""
        return {"ETag": hashlib.md5(b[o["bucket"]][o["key"]].encode()).hexdigest()}
    if call == "s3api list-objects-v2":
        prefix, delim = o.get("prefix", ""), o.get("delimiter")
        keys = [k for k in sorted(b[o["bucket"]]) if k.startswith(prefix)]
        folders = sorted({prefix + k[len(prefix):].split(delim)[0] + delim for k in keys if delim and delim in k[len(prefix):]})
        files = [k for k in keys if prefix + k[len(prefix):].split(delim or "\0")[0] + (delim or "") not in folders]
        return {"Contents": [{"Key": k, "Size": len(b[o["bucket"]][k].encode())} for k in files], "CommonPrefixes": [{"Prefix": p} for p in folders]}
    if call == "s3api get-object":
        if o["key"] not in b[o["bucket"]]:
            fail("An error occurred (NoSuchKey): The specified key does not exist.")
        open(pos[0], "w").write(b[o["bucket"]][o["key"]])
        return {"ContentLength": len(b[o["bucket"]][o["key"]].encode())}
    if call == "logs create-log-group":
        logs.setdefault(o["log-group-name"], [])
        return None
    if call == "logs put-log-events":
        for e in json.loads(o["log-events"]):
            logs.setdefault(o["log-group-name"], []).append({"logStreamName": o["log-stream-name"], **e})
        return {"nextSequenceToken": str(len(logs[o["log-group-name"]]))}
    if call == "logs filter-log-events":
        if o["log-group-name"] not in logs:
            fail("An error occurred (ResourceNotFoundException): The specified log group does not exist.")
        lo, hi = int(o.get("start-time", 0)), int(o.get("end-time", 1e15))
        hits = [dict(e, eventId=str(i)) for i, e in enumerate(logs[o["log-group-name"]])
                if lo <= e["timestamp"] <= hi and o.get("filter-pattern", "") in e["message"]]
        return {"events": hits[: int(o.get("limit", 10000))]}
    if call == "cloudwatch put-metric-data":
        dims = dimkey(o.get("dimensions", []))
        metrics.setdefault(f'{o["namespace"]}|{o["metric-name"]}|{dims}', []).append([secs(o.get("timestamp", str(time.time()))), float(o["value"])])
        return None
    if call == "cloudwatch get-metric-statistics":
        dims = dimkey(o.get("dimensions", []))
        lo, hi, period = secs(o["start-time"]), secs(o["end-time"]), int(o["period"])
        stat = o["statistics"] if isinstance(o["statistics"], str) else o["statistics"][0]
        series = metrics.get(f'{o["namespace"]}|{o["metric-name"]}|{dims}', [])
        buckets = {}
        for t, v in series:
            if lo <= t <= hi:
                buckets.setdefault(int((t - lo) // period), []).append(v)
        agg = {"Average": lambda v: sum(v) / len(v), "Sum": sum, "Maximum": max, "Minimum": min, "SampleCount": len}[stat]
        return {"Label": o["metric-name"], "Datapoints": [{"Timestamp": iso(lo + k * period), stat: agg(v)} for k, v in sorted(buckets.items())]}
    if call == "resourcegroupstaggingapi get-resources":
        arns = [f"arn:aws:s3:::{n}" for n in b] + [f"arn:aws:logs:{region}:{account}:log-group:{n}" for n in logs] + \
               [f"arn:aws:eks:{region}:{account}:cluster/{n}" for n in a.get("clusters", {})]
        want = o.get("resource-type-filters")
        want = [want] if isinstance(want, str) else want
        return {"ResourceTagMappingList": [{"ResourceARN": r, "Tags": []} for r in arns if not want or r.split(":")[2] in [w.split(":")[0] for w in want]]}
    if call == "ce get-cost-and-usage":
        # Usage priced at list rates per GB stored or ingested and per metric series.
        gb = lambda n: n / 1e9
        costs = {"Amazon Simple Storage Service": gb(sum(len(v) for bk in b.values() for v in bk.values())) * 0.023,
                 "AmazonCloudWatch": gb(sum(len(e["message"]) for g in logs.values() for e in g)) * 0.5 + len(metrics) * 0.3}
        return {"ResultsByTime": [{"Groups": [{"Keys": [k], "Metrics": {"UnblendedCost": {"Amount": f"{v:.10f}", "Unit": "USD"}}} for k, v in costs.items()]}]}
    if call == "xray put-trace-segments":
        docs = o["trace-segment-documents"]
        for d in [docs] if isinstance(docs, str) else docs:
            seg = json.loads(d)
            traces.setdefault(seg["trace_id"], []).append(seg)
        return {"UnprocessedTraceSegments": []}
    if call == "xray get-trace-summaries":
        lo, hi = secs(o["start-time"]), secs(o["end-time"])
        ids = [t for t, segs in traces.items() if any(lo <= s["start_time"] <= hi and o.get("filter-expression", "") in json.dumps(s) for s in segs)]
        return {"TraceSummaries": [{"Id": t} for t in ids]}
    if call == "xray batch-get-traces":
        ids = o["trace-ids"] if isinstance(o["trace-ids"], list) else [o["trace-ids"]]
        return {"Traces": [{"Id": t, "Segments": [{"Id": s["id"], "Document": json.dumps(s)} for s in traces[t]]} for t in ids if t in traces]}
    if call == "xray get-service-graph":
        segs = [s for ss in traces.values() for s in ss if secs(o["start-time"]) <= s["start_time"] <= secs(o["end-time"])]
        names = sorted({s["name"] for s in segs})
        by_id = {s["id"]: s for s in segs}
        def edges(n):
            return sorted({names.index(s["name"]) for s in segs if s.get("parent_id") in by_id and by_id[s["parent_id"]]["name"] == n})
        return {"Services": [{"ReferenceId": i, "Name": n, "Type": "AWS::EC2::Instance", "Edges": [{"ReferenceId": e} for e in edges(n)],
                              "SummaryStatistics": {"TotalCount": sum(s["name"] == n for s in segs),
                                                    "ErrorStatistics": {"TotalCount": sum(s["name"] == n and s.get("error", False) for s in segs)}}}
                             for i, n in enumerate(names)]}
    if call == "eks create-cluster":
        a.setdefault("clusters", {})[o["name"]] = {"region": region}
        return {"cluster": {"name": o["name"], "status": "ACTIVE"}}
    if call == "eks update-kubeconfig":
        if o["name"] not in a.get("clusters", {}):
            fail(f"An error occurred (ResourceNotFoundException): No cluster found for name: {o['name']}.")
        arn = f"arn:aws:eks:{region}:{account}:cluster/{o['name']}"
        path = os.environ.get("KUBECONFIG", os.path.expanduser("~/.kube/config"))
        try:
            kc = json.load(open(path))
        except (OSError, ValueError):
            kc = {"apiVersion": "v1", "kind": "Config", "clusters": [], "contexts": [], "users": []}
        for k, v in (("clusters", {"name": arn, "cluster": {"server": f"https://{o['name']}.eks.stub"}}),
                     ("contexts", {"name": arn, "context": {"cluster": arn, "user": arn}}),
                     ("users", {"name": arn, "user": {"exec": {"command": "aws", "args": ["eks", "get-token", "--cluster-name", o["name"]],
                                                               "env": [{"name": "AWS_PROFILE", "value": os.environ.get("AWS_PROFILE", "")}]}}})):
            kc[k] = [x for x in kc[k] if x["name"] != arn] + [v]
        kc["current-context"] = arn
        json.dump(kc, open(path, "w"))
        return None
    fail(f"aws stand-in: '{call}' is not supported", 252)


main(sys.argv[1:])
