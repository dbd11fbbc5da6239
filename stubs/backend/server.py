# Stands in for the app's backend JSON API (POST /web/<endpoint>, media served at GET /media/<id>), in memory.
import copy, hashlib, json, os, sys, threading, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FMT = "%Y-%m-%d %H:%M:%S"
SERVER_ONLY = ("groupCode", "requiresActivation")
EVENT_TYPES = {"report", "trigger", "message"}
LIST_TYPES = {"alerts": "alert", "reports": "report", "report": "report", "triggers": "trigger", "trigger": "trigger"}


class ApiError(Exception):
    def __init__(self, error, code, status=200):
        super().__init__(error)
        self.error, self.code, self.status = error, code, status


def now():
    return datetime.now(timezone.utc).strftime(FMT)


def parse_date(s):
    try:
        return datetime.strptime(str(s).strip(), FMT)
    except ValueError:
        return None


class Store:
    def __init__(self, seed):
        self.lock = threading.Lock()
        self.orgs = {o["id"]: o for o in seed["orgs"]}
        self.clients = {}   # token -> {"user": {...}, "joined": {orgId: [fields]}, "notActivated": set, "topics": {(orgId, topicId)}}
        self.events = []    # stored dicts; keys starting with "_" are internal
        self.media = {}     # id -> {"meta": {...}, "bytes": b"", "ctype": str}
        self.next_event = self.next_media = 1
        for ev in seed.get("events", []):
            data = dict(ev["data"], id=self.new_event_id())
            self.events.append(dict(data, _type=ev["type"], _client=None, _at=data["timestamp"]))

    def new_event_id(self):
        self.next_event += 1
        return self.next_event - 1

    def client(self, body, path):
        token = body.get("token")
        if path == "/client.register":
            return None
        if not isinstance(token, str) or token not in self.clients:
            raise ApiError("invalid-token", 401)
        return self.clients[token]

    def org(self, oid):
        if not isinstance(oid, int) or oid not in self.orgs:
            raise ApiError("unknown-organization", 404)
        return self.orgs[oid]

    def org_out(self, org, fields=None):
        out = {k: copy.deepcopy(v) for k, v in org.items() if k not in SERVER_ONLY}
        if fields is not None:
            out["registrationFields"] = copy.deepcopy(fields)
        return out

    def event_out(self, ev):
        out = {k: copy.deepcopy(v) for k, v in ev.items() if not k.startswith("_")}
        out["media"] = [dict(m["meta"]) for m in self.media.values() if m["meta"].get("eventId") == ev["id"]]
        return out

    def visible(self, c, ev):
        return ev["_client"] == c["token"] or (ev["_client"] is None and ev.get("organizationId") in c["joined"])


def need(body, key, kind):
    val = body.get(key)
    if not isinstance(val, kind) or isinstance(val, bool) and kind is not bool:
        raise ApiError("malformed-request", 400, 400)
    return val


def ids(values):
    if not all(isinstance(v, int) and not isinstance(v, bool) for v in values):
        raise ApiError("malformed-request", 400, 400)
    return values


def user_fields(body):
    common = {"token", "locale", "apiKey", "productVersion", "gmtOffset", "sdkVersion", "apiVersion"}
    src = body.get("user") if isinstance(body.get("user"), dict) else body
    return {k: v for k, v in src.items() if k not in common}


# ---- endpoints: each takes (store, client, body, request handler) and returns the answer dict ----

def client_register(s, c, body, h):
    token = uuid.uuid4().hex
    s.clients[token] = {"token": token, "user": user_fields(body), "joined": {}, "notActivated": set(), "topics": set()}
    return dict(s.clients[token]["user"], token=token)


def client_update(s, c, body, h):
    c["user"].update(user_fields(body))
    return dict(c["user"])


def client_media_send(s, c, body, h):
    return {"media": store_media(s, body, h)}


def store_media(s, body, h):
    f = body.get("_file")
    if not f:
        raise ApiError("malformed-request", 400, 400)
    mid, s.next_media = s.next_media, s.next_media + 1
    name, ctype, data = f
    mtype = body.get("type") or ("video" if ctype.startswith("video") else "audio" if ctype.startswith("audio") else "photo")
    meta = {"id": mid, "type": mtype, "url": "http://%s/media/%d" % (h.headers.get("Host") or "127.0.0.1", mid),
            "hash": hashlib.md5(data).hexdigest(), "date": body["date"] if parse_date(body.get("date", "")) else now()}
    s.media[mid] = {"meta": meta, "bytes": data, "ctype": ctype}
    return meta


def org_list(s, c, body, h):
    show_all = body.get("showAll") in (True, 1, "1", "true")
    orgs = [s.org_out(o) for o in s.orgs.values() if show_all or not o.get("private") or o["id"] in c["joined"]]
    joined = [s.org_out(s.orgs[i], f) for i, f in c["joined"].items()]
    return {"orgs": orgs, "joined": joined, "notActivated": [s.org_out(s.orgs[i]) for i in sorted(c["notActivated"])]}


def join_orgs(s, c, body, h):
    wanted = []
    for o in need(body, "organizations", list):
        if not isinstance(o, dict):
            raise ApiError("malformed-request", 400, 400)
        org = s.org(o.get("id"))
        fields = o.get("registrationFields") or []
        if not isinstance(fields, list) or not all(isinstance(f, dict) for f in fields):
            raise ApiError("malformed-request", 400, 400)
        if org.get("groupCode"):
            code = next((f.get("value") for f in fields if f.get("name") == "group_code" or f.get("id") == 1), None)
            if not isinstance(code, str) or code.strip().lower() != org["groupCode"].lower():
                raise ApiError("invalid-group-code", 403)
        wanted.append((org, fields))
    out = []
    for org, fields in wanted:
        if org.get("requiresActivation") and org["id"] not in c["joined"]:
            c["notActivated"].add(org["id"])
        else:
            c["joined"][org["id"]] = fields
        out.append({"id": org["id"], "registrationFields": fields})
    return {"organizations": out}


def leave_orgs(s, c, body, h):
    for oid in ids(need(body, "orgIds", list)):
        s.org(oid)
        if c["joined"].pop(oid, None) is not None or oid in c["notActivated"]:
            c["notActivated"].discard(oid)
            c["topics"] = {t for t in c["topics"] if t[0] != oid}
    return {"success": True}


def activation(remove):
    def handler(s, c, body, h):
        oid = need(body, "id", int)
        if oid not in c["notActivated"]:
            raise ApiError("not-pending-activation", 404)
        if remove:
            c["notActivated"].discard(oid)
        return {"success": True}
    return handler


def topic_list(s, c, body, h):
    out = {}
    for oid in ids(need(body, "orgIds", list)):
        if oid in s.orgs:
            out[str(oid)] = [{"id": t["id"], "name": t["name"], "subscribed": (oid, t["id"]) in c["topics"]} for t in s.orgs[oid].get("topics", [])]
    return {"topics": out}


def topic_change(subscribe):
    def handler(s, c, body, h):
        org = s.org(need(body, "orgId", int))
        known = {t["id"] for t in org.get("topics", [])}
        topics = ids(need(body, "topics", list))
        if not set(topics) <= known:
            raise ApiError("unknown-topic", 404)
        for t in topics:
            (c["topics"].add if subscribe else c["topics"].discard)((org["id"], t))
        return {"success": True}
    return handler


def event_send(s, c, body, h):
    out = []
    for item in need(body, "events", list):
        item = item if isinstance(item, dict) else {}
        etype, data = item.get("type"), item.get("data")
        res = {"type": etype if isinstance(etype, str) else "", "data": data if isinstance(data, dict) else {}}
        try:
            if not isinstance(etype, str) or not etype:
                raise ApiError("missing-type", 400)
            if etype not in EVENT_TYPES:
                raise ApiError("invalid-type", 400)
            if not isinstance(data, dict):
                raise ApiError("missing-data", 400)
            kind = etype
            answered = None
            if kind == "message":
                if isinstance(data.get("replyId"), int) and data["replyId"] > 0:
                    answered = next((e for e in s.events if e["id"] == data["replyId"] and s.visible(c, e)), None)
                    if answered is None:
                        raise ApiError("unknown-reply", 404)
                elif data.get("thread"):
                    answered = next((e for e in s.events if e.get("thread") == data["thread"] and s.visible(c, e)), None)
            oid = data.get("organizationId") or (answered or {}).get("organizationId")
            s.org(oid)
            ev = {k: v for k, v in data.items() if k not in ("id", "media", "viewedTimestamp")}
            ev.update(id=s.new_event_id(), organizationId=oid, echoId=data.get("echoId"),
                      thread=answered["thread"] if answered and answered.get("thread") else str(uuid.uuid4()),
                      timestamp=data.get("timestamp") or now(), _type=kind, _client=c["token"], _at=now())
            if answered and not answered.get("thread"):
                answered["thread"] = ev["thread"]
            s.events.append(ev)
            res["data"] = s.event_out(ev)
            if kind != "trigger":
                del res["data"]["media"]
        except ApiError as e:
            res["error"] = e.error
        out.append(res)
    return {"events": out}


def event_media_send(s, c, body, h):
    eid = body.get("eventId")
    eid = int(eid) if isinstance(eid, str) and eid.isdigit() else eid
    echo = body.get("eventEchoId")
    ev = next((e for e in s.events if e["_client"] == c["token"] and (e["id"] == eid or echo and e.get("echoId") == echo)), None)
    if ev is None:
        raise ApiError("unknown-event", 404)
    media = store_media(s, body, h)
    media["eventId"] = ev["id"]
    return {"media": media}


def event_list(s, c, body, h):
    after = parse_date(need(body, "after", str))
    if after is None:
        raise ApiError("malformed-request", 400, 400)
    types = body.get("type")
    kinds = {LIST_TYPES.get(t) for t in (types if isinstance(types, list) else [types])} if types else None
    nowdt = parse_date(now())
    groups = {}
    for ev in s.events:
        if not s.visible(c, ev) or (parse_date(ev["_at"]) or nowdt) <= after or kinds and ev["_type"] not in kinds:
            continue
        if ev["_client"] == c["token"] and ev["_type"] != "report":  # the app keeps its own messages and triggers
            continue
        exp = parse_date(ev.get("expiresTimestamp") or "")
        if ev["_type"] == "alert" and exp and exp <= nowdt and not kinds:
            continue
        groups.setdefault(ev["_type"], []).append(s.event_out(ev))
    return {"events": [{"type": t, "data": d} for t, d in groups.items()]}


ROUTES = {
    "/client.register": client_register, "/client.update": client_update, "/client.media.send": client_media_send,
    "/organization.list": org_list, "/organization.join": join_orgs, "/organization.leave": leave_orgs,
    "/organization.activation.resend": activation(False), "/organization.activation.remove": activation(True),
    "/organization.topic.list": topic_list,
    "/organization.topic.subscribe": topic_change(True), "/organization.topic.unsubscribe": topic_change(False),
    "/event.send": event_send, "/event.media.send": event_media_send, "/event.list": event_list,
}


def parse_multipart(raw, ctype):
    """Returns the form fields with the file part under "_file" as (filename, content type, bytes)."""
    if "boundary=" not in ctype:
        raise ApiError("malformed-request", 400, 400)
    boundary = ctype.split("boundary=", 1)[1].split(";")[0].strip().strip('"').encode()
    fields = {}
    for part in (b"\r\n" + raw).split(b"\r\n--" + boundary)[1:]:
        if part.startswith(b"--") or b"\r\n\r\n" not in part:
            continue
        head, content = part[2:].split(b"\r\n\r\n", 1)
        headers = {}
        for line in head.decode("utf-8", "replace").split("\r\n"):
            k, _, v = line.partition(":")
            headers[k.strip().lower()] = v.strip()
        disp = dict(p.strip().split("=", 1) for p in headers.get("content-disposition", "").split(";") if "=" in p)
        name, filename = disp.get("name", "").strip('"'), disp.get("filename")
        if filename is not None:
            filename = filename.strip('"')
            fields["_file"] = (filename, headers.get("content-type") or "application/octet-stream", content)
        else:
            fields[name] = content.decode("utf-8", "replace")
    return fields


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, payload, ctype="application/json"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        parts = self.path.split("?")[0].strip("/").split("/")
        m = STORE.media.get(int(parts[1])) if len(parts) == 2 and parts[0] == "media" and parts[1].isdigit() else None
        if m is None:
            return self.send(404, {"error": "not-found", "code": 404})
        self.send(200, m["bytes"], m["ctype"])

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path.split("?")[0]
        try:
            if not path.startswith("/web/") or path[4:] not in ROUTES:
                raise ApiError("unknown-endpoint", 404, 404)
            ctype = self.headers.get("Content-Type", "")
            if path.endswith(".media.send"):
                body = parse_multipart(raw, ctype)
            else:
                try:
                    body = json.loads(raw.decode("utf-8"))
                except ValueError:
                    raise ApiError("malformed-request", 400, 400)
                if not isinstance(body, dict):
                    raise ApiError("malformed-request", 400, 400)
            with STORE.lock:
                answer = ROUTES[path[4:]](STORE, STORE.client(body, path[4:]), body, self)
            self.send(200, answer)
        except ApiError as e:
            self.send(e.status, {"error": e.error, "code": e.code})

    def log_message(self, fmt, *args):
        sys.stderr.write("%s\n" % (fmt % args))


if __name__ == "__main__":
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")) as f:
        STORE = Store(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()
