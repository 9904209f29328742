#!/usr/bin/env python3
"""
Replacement for the app's portal REST API and its config broker, which exist nowhere to be had.

One small HTTPS server on this machine (127.0.0.1, host name "localhost"). It serves:
  - the broker:  GET /<profile>/meta.json -> the hosts of that profile (PORTAL_HOST, XMPP_HOST, XMPP_DOMAIN,
    TURN_HOST, BUG_REPORT, REPORT_HOST) and the SPKI_FINGERPRINTS of this server's own certificate;
  - the portal:  /api3/im/<deviceId>/<endpoint> and /ping/event/<kind>/<deviceId>/<packetId>, each request
    checked against its Hawk Authorization header (the device's id and the password the portal issued to it;
    /verify signs with the invitation passcode instead), with real state kept in memory and in a JSON file.
Accounts come from a seed file: profiles (domain -> customer, invitation passcodes -> users) and users (name,
password, XMPP JID). The same users are registered on the XMPP server by stubs/servers.sh.
It is a stand-in: a test and development peer for the app, not the product's server.
"""
import argparse
import base64
import datetime
import hashlib
import hmac
import http.server
import json
import os
import re
import ssl
import threading
import time
import urllib.parse
import uuid

HAWK_SKEW_SECONDS = 60
ONLINE_SECONDS = 120


class Portal:
    def __init__(self, seed, state_file, public_host, xmpp_host, spki):
        self.lock = threading.RLock()
        self.public_host, self.xmpp_host, self.spki = public_host, xmpp_host, spki
        self.state_file = state_file
        self.seed = seed
        self.state = {"devices": {}, "app_settings": {}, "otk": {}, "last_seen": {}, "avatars": {},
                      "groups": {}, "channels": {}, "broadcasts": {}, "stats": {}, "invites": [],
                      "events": [], "backups": {}, "nonces": {}}
        if state_file and os.path.exists(state_file):
            with open(state_file) as f:
                self.state.update(json.load(f))

    def save(self):
        if self.state_file:
            tmp = self.state_file + ".tmp"
            with open(tmp, "w") as f:
                json.dump(self.state, f, indent=1, sort_keys=True)
            os.replace(tmp, self.state_file)

    # ----- accounts -----
    def profile(self, name):
        for key, value in self.seed["profiles"].items():
            if key.lower() == name.lower():
                return value
        return None

    def user(self, name):
        return self.seed["users"].get(name)

    def user_by_jid(self, jid):
        bare = jid.split("/")[0]
        for name, u in self.seed["users"].items():
            if u["jid"] == bare:
                return name, u
        return None, None

    def device(self, device_id):
        return self.state["devices"].get(device_id)


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def parse_hawk(header):
    if not header or not header.startswith("Hawk "):
        return None
    return dict(re.findall(r'(\w+)="([^"]*)"', header[5:]))


def hawk_mac(key, ts, nonce, method, resource, host, port, ext):
    normalized = "hawk.1.header\n%s\n%s\n%s\n%s\n%s\n%s\n\n%s\n" % (
        ts, nonce, method.upper(), resource, host.lower(), port, ext or "")
    return base64.b64encode(hmac.new(key.encode(), normalized.encode(), hashlib.sha256).digest()).decode()


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    portal: Portal = None

    def log_message(self, fmt, *args):
        if os.environ.get("PORTAL_QUIET") != "1":
            super().log_message(fmt, *args)

    # ----- plumbing -----
    def send_json(self, code, obj, headers=None):
        body = b"" if obj is None else json.dumps(obj).encode()
        self.send_response(code)
        if obj is not None:
            self.send_header("Content-Type", "application/json")
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if body:
            self.wfile.write(body)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def json_body(self):
        raw = self.body()
        try:
            return json.loads(raw.decode() or "{}")
        except ValueError:
            return None

    def check_hawk(self, key):
        """True when the Authorization header is a valid Hawk header for this request and key."""
        h = parse_hawk(self.headers.get("Authorization"))
        if not h or not key or "mac" not in h or "ts" not in h or "nonce" not in h:
            return False
        try:
            ts = int(h["ts"])
        except ValueError:
            return False
        if abs(time.time() - ts) > HAWK_SKEW_SECONDS:
            return False
        path = urllib.parse.urlsplit(self.path).path
        host = (self.headers.get("Host") or "").rsplit(":", 1)[0] if ":" in (self.headers.get("Host") or "") \
            else (self.headers.get("Host") or "")
        # The app's Hawk library signs the host without a port, that is the default https port.
        expected = hawk_mac(key, h["ts"], h["nonce"], self.command, path, host, 443, h.get("ext"))
        if not hmac.compare_digest(expected, h["mac"]):
            return False
        nonces = self.portal.state["nonces"]
        seen = "%s:%s:%s" % (h.get("id"), h["ts"], h["nonce"])
        if seen in nonces:
            return False
        nonces[seen] = ts
        for k in [k for k, v in nonces.items() if time.time() - v > 2 * HAWK_SKEW_SECONDS]:
            del nonces[k]
        return True

    def authed_device(self, device_id):
        """The device record when the request is Hawk-signed with the device's password, else None."""
        d = self.portal.device(device_id)
        if d is None or not self.check_hawk(d["password"]):
            return None
        h = parse_hawk(self.headers.get("Authorization"))
        if h.get("id") != device_id:
            return None
        self.portal.state["last_seen"][d["user"]] = time.time()
        return d

    def unauthorized(self):
        self.send_json(401, {"status": "error", "reason": "Unauthorized"})

    def route(self):
        url = urllib.parse.urlsplit(self.path)
        parts = [urllib.parse.unquote(p) for p in url.path.split("/") if p]
        query = urllib.parse.parse_qs(url.query)
        p = self.portal
        with p.lock:
            if len(parts) == 2 and parts[1] == "meta.json" and self.command == "GET":
                return self.meta(parts[0])
            if len(parts) == 5 and parts[:2] == ["ping", "event"]:
                return self.ping_event(parts[2], parts[3], parts[4])
            if len(parts) >= 4 and parts[:2] == ["api3", "im"]:
                return self.api(parts[2], parts[3:], query)
        self.send_json(404, {"status": "error", "reason": "Not found"})

    do_GET = do_POST = do_PUT = do_DELETE = lambda self: self.route()

    # ----- broker -----
    def meta(self, profile_name):
        prof = self.portal.profile(profile_name)
        if prof is None:
            return self.send_json(404, {"status": "error", "reason": "Unknown profile"})
        self.send_json(200, {
            "PORTAL_HOST": self.portal.public_host,
            "XMPP_HOST": self.portal.xmpp_host,
            "XMPP_DOMAIN": prof["domain"],
            "TURN_HOST": self.portal.xmpp_host,
            "BUG_REPORT": "support@" + prof["domain"],
            "REPORT_HOST": self.portal.public_host,
            "SPKI_FINGERPRINTS": [self.portal.spki],
        })

    # ----- portal -----
    def api(self, device_id, rest, query):
        endpoint = rest[0]
        p = self.portal
        if endpoint == "verify" and self.command == "POST":
            return self.verify(device_id)
        # app_settings is addressed by the account's user id instead of the device id.
        if endpoint == "app_settings" and self.command == "PUT":
            return self.put_app_settings(device_id, query)
        d = self.authed_device(device_id)
        if d is None:
            return self.unauthorized()
        handler = {
            ("hello", "POST"): self.hello,
            ("roster_get", "GET"): self.roster_get,
            ("olm_otk_put", "PUT"): self.olm_put,
            ("olm_otk_get", "GET"): self.olm_get,
            ("get_last_active", "POST"): self.last_active,
            ("store", "GET"): self.backup_details,
            ("invite", "POST"): self.invite,
            ("invite_update", "POST"): self.invite_update,
        }.get((endpoint, self.command))
        if handler is None:
            return self.send_json(404, {"status": "error", "reason": "Unknown endpoint " + endpoint})
        result = handler(d, rest[1:], query)
        p.save()
        return result

    def verify(self, device_id):
        body = self.json_body() or {}
        prof = self.portal.profile(body.get("domain", ""))
        code = body.get("passcode", "")
        name = prof["invites"].get(code) if prof else None
        if name is None or not self.check_hawk(code):
            return self.send_json(200, {"status": "error", "reason": "The passcode is not valid for this domain"})
        u = self.portal.user(name)
        self.portal.state["devices"][device_id] = {"user": name, "password": u["password"], "created": now_iso()}
        self.portal.save()
        return self.send_json(200, {"status": "ok", "reason": "", "user": u["jid"], "pass": u["password"],
                                    "customer": prof["customer"]})

    def hello(self, d, rest, query):
        body = self.json_body()
        if body is None:
            return self.send_json(400, {"status": "error", "reason": "Malformed JSON"})
        if "gcm_token" in body:
            d["gcm_token"] = body["gcm_token"]
        if "device_info" in body:
            d["device_info"] = body["device_info"]
        settings = self.portal.state["app_settings"].get(d["user"])
        reply = {"status": "ok"}
        if settings:
            reply["app_settings"] = {"autoburn_ttl": settings.get("autoburn_ttl")}
            reply["last_updated_app_settings"] = settings.get("updated")
        return self.send_json(200, reply)

    def put_app_settings(self, user_id, query):
        # Signed with the password of one of the user's devices (Hawk id = that device's id).
        h = parse_hawk(self.headers.get("Authorization")) or {}
        d = self.portal.device(h.get("id", ""))
        if d is None or not self.check_hawk(d["password"]) or user_id not in (d["user"], self.portal.user(d["user"])["jid"]):
            return self.unauthorized()
        body = self.json_body()
        if body is None or not isinstance(body.get("autoburn_ttl"), int):
            return self.send_json(400, {"status": "error", "reason": "autoburn_ttl must be an integer"})
        self.portal.state["app_settings"][d["user"]] = {"autoburn_ttl": body["autoburn_ttl"], "updated": now_iso()}
        self.portal.save()
        return self.send_json(200, {"status": "ok"})

    def roster_get(self, d, rest, query):
        me = d["user"]
        contacts = [{"jid": u["jid"], "name": u.get("name", n)} for n, u in sorted(self.portal.seed["users"].items())
                    if n != me and self.portal.seed["users"][me].get("profile") == u.get("profile")]
        roster = {"contacts": contacts, "circles": [], "invites": [], "services": []}
        etag = '"%s"' % hashlib.sha256(json.dumps(roster, sort_keys=True).encode()).hexdigest()[:16]
        if self.headers.get("If-None-Match") == etag:
            return self.send_json(304, None, {"ETag": etag})
        return self.send_json(200, roster, {"ETag": etag})

    def olm_put(self, d, rest, query):
        try:
            bundle = json.loads(self.body().decode())
        except ValueError:
            return self.send_json(400, {"status": "error", "reason": "Malformed JSON"})
        jid = self.portal.user(d["user"])["jid"]
        old = self.portal.state["otk"].get(jid, {})
        keys = {k["keyId"]: k for k in old.get("oneTimeKeys", [])}
        for k in bundle.get("oneTimeKeys", []):
            keys[k["keyId"]] = k
        bundle["oneTimeKeys"] = list(keys.values())
        self.portal.state["otk"][jid] = bundle
        return self.send_json(200, {"status": "ok", "count": len(keys)})

    def olm_get(self, d, rest, query):
        jid = (query.get("jid") or [""])[0].split("/")[0]
        bundle = self.portal.state["otk"].get(jid)
        if not bundle or not bundle.get("oneTimeKeys"):
            return self.send_json(404, {"status": "error", "reason": "No one-time key for " + jid})
        otk = bundle["oneTimeKeys"].pop(0)
        reply = {k: v for k, v in bundle.items() if k != "oneTimeKeys"}
        reply["oneTimeKey"] = otk
        return self.send_json(200, reply)

    def last_active(self, d, rest, query):
        body = self.json_body() or {}
        name, u = self.portal.user_by_jid(body.get("jid", ""))
        if u is None:
            return self.send_json(404, {"status": "error", "reason": "Unknown user"})
        seen = self.portal.state["last_seen"].get(name)
        if seen is None:
            return self.send_json(200, {"state": "offline", "timestamp": None})
        if time.time() - seen < ONLINE_SECONDS:
            return self.send_json(200, {"state": "online", "timestamp": None})
        ts = datetime.datetime.fromtimestamp(seen, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.000Z")
        return self.send_json(200, {"state": "offline", "timestamp": ts})

    def backup_details(self, d, rest, query):
        if (query.get("action") or [""])[0] != "app-backup":
            return self.send_json(400, {"status": "error", "reason": "Unknown action"})
        return self.send_json(200, self.portal.state["backups"].get(d["user"], {}))

    def invite(self, d, rest, query):
        body = self.json_body()
        if body is None:
            return self.send_json(400, {"status": "error", "reason": "Malformed JSON"})
        body["from"] = d["user"]
        body["id"] = str(uuid.uuid4())
        self.portal.state["invites"].append(body)
        return self.send_json(200, {"status": "ok", "id": body["id"]})

    def invite_update(self, d, rest, query):
        body = self.json_body()
        if body is None:
            return self.send_json(400, {"status": "error", "reason": "Malformed JSON"})
        self.portal.state["events"].append({"invite_update": body, "from": d["user"], "at": now_iso()})
        return self.send_json(200, {"status": "ok"})

    def ping_event(self, kind, device_id, packet_id):
        if kind not in ("delivery", "notified"):
            return self.send_json(404, {"status": "error", "reason": "Unknown event"})
        d = self.authed_device(device_id)
        if d is None:
            return self.unauthorized()
        self.portal.state["events"].append({"kind": kind, "user": d["user"], "packet_id": packet_id, "at": now_iso()})
        self.portal.save()
        return self.send_json(200, {"status": "ok"})


def spki_fingerprint(cert_pem_file):
    """Base64 of the SHA-256 of the certificate's SubjectPublicKeyInfo, as the app pins it."""
    import subprocess
    pub = subprocess.run(["openssl", "x509", "-in", cert_pem_file, "-pubkey", "-noout"],
                         check=True, capture_output=True).stdout
    der = subprocess.run(["openssl", "pkey", "-pubin", "-outform", "der"], input=pub,
                         check=True, capture_output=True).stdout
    return base64.b64encode(hashlib.sha256(der).digest()).decode()


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[1])
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8443)
    ap.add_argument("--host-name", default="localhost", help="the name the app reaches this server by")
    ap.add_argument("--xmpp-host", default="localhost")
    ap.add_argument("--seed", required=True)
    ap.add_argument("--state", help="JSON file that keeps the portal's state between runs")
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    args = ap.parse_args()
    with open(args.seed) as f:
        seed = json.load(f)
    Handler.portal = Portal(seed, args.state, "%s:%d" % (args.host_name, args.port), args.xmpp_host,
                            spki_fingerprint(args.cert))
    server = http.server.ThreadingHTTPServer((args.bind, args.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("portal: listening on https://%s:%d" % (args.host_name, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
