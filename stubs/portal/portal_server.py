#!/usr/bin/env python3
"""
Replacement for the app's portal REST API and its config broker, which exist nowhere to be had.

One small HTTPS server on this machine (127.0.0.1, host name "localhost"). It serves:
  - the broker:  GET /<profile>/meta.json -> the hosts of that profile (PORTAL_HOST, XMPP_HOST, XMPP_DOMAIN,
    TURN_HOST, BUG_REPORT, REPORT_HOST) and the SPKI_FINGERPRINTS of this server's own certificate;
  - the portal:  /api3/im/<deviceId>/<endpoint> and /ping/event/<kind>/<deviceId>/<packetId>, each request
    checked against its Hawk Authorization header (the device's id and the password the portal issued to it;
    /verify signs with the invitation passcode instead; a ping, unsigned, need only name a known device), with
    real state kept in memory and in a JSON file.
  - the hello (the device's push token and info in; the account's settings, status and app versions out, from the
    seed: its profile's, then the user's own);
  - the user's own picture (POST avatar); groups (create, list with ETag, members, admins, name, picture,
    leave, disband; each change told to the members' devices as a chat-event over XMPP, the changer's too but for a
    new group or a leave) and broadcast channels
    (the seed's channels, their admins' posts as CAP alerts relayed to the members over XMPP, and each post's
    sent/delivered/read receipts);
  - the account's backup (PUT/GET store?action=app-backup[-download], the file kept beside the state file), the
    user's devices (MPOP: list, remove, one-time passcodes for a new device, which /verify accepts, telling the
    user's devices online then over XMPP);
  - iManage, the outside document server, as far as the app uses it: OAuth 2 (/auth/oauth2/authorize signs its
    one user in at once; /auth/oauth2/token with PKCE and refresh tokens) and the REST calls under /api
    (X-Auth-Token: the user, workspaces, folders, document upload), pointed at by the app's imanage_host setting.
  - the roster: the profile's users with their pictures, the seed's circles the user is in, and the guest invites
    the user sent or that reached one of the user's contact points (seed contact_points), which its invitee
    accepts or rejects and its sender revokes (invite_update);
Accounts come from a seed file: profiles (domain -> customer, invitation passcodes -> users) and users (name,
password, XMPP JID). The same users are registered on the XMPP server by stubs/servers.sh.
It is a stand-in: a test and development peer for the app, not the product's server.
"""
import argparse
import email.parser
import email.policy
import email.utils
import base64
import datetime
import hashlib
import hmac
import http.server
import json
import os
import re
import socket
import ssl
import threading
import time
import urllib.parse
import uuid

HAWK_SKEW_SECONDS = 60
ONLINE_SECONDS = 120


class XmppRelay:
    """The portal's own XMPP link: an external component (XEP-0114) of the XMPP server, through which it sends
    the users' devices what the portal has to tell them (broadcast posts, group and settings events)."""

    def __init__(self, address, domain, secret):
        self.address, self.domain, self.secret = address, domain, secret
        self.lock = threading.Lock()
        self.sock = None

    def connect(self):
        sock = socket.create_connection(self.address, timeout=10)
        sock.sendall(("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept' "
                      "xmlns:stream='http://etherx.jabber.org/streams' to='%s'>" % self.domain).encode())
        head = b""
        while b"id=" not in head or not re.search(rb"<stream:stream[^>]*>", head):
            chunk = sock.recv(4096)
            if not chunk:
                raise OSError("the XMPP server closed the component stream")
            head += chunk
        stream_id = re.search(rb"id=['\"]([^'\"]+)['\"]", re.search(rb"<stream:stream[^>]*>", head).group(0)).group(1)
        sock.sendall(b"<handshake>%s</handshake>" % hashlib.sha1(stream_id + self.secret.encode()).hexdigest().encode())
        answer = b""
        while b"<handshake/>" not in answer and b"<handshake></handshake>" not in answer:
            chunk = sock.recv(4096)
            if not chunk or b"stream:error" in chunk:
                raise OSError("the XMPP server refused the component: %r" % chunk)
            answer += chunk
        sock.settimeout(None)
        # What the server sends the component (pings, disco) is read and let go.
        threading.Thread(target=self.drain, args=(sock,), daemon=True).start()
        return sock

    def drain(self, sock):
        try:
            while sock.recv(4096):
                pass
        except OSError:
            pass
        with self.lock:
            if self.sock is sock:
                self.sock = None

    def send(self, to, payload, kind=None):
        """Sends a message holding payload (XML) to a JID: a bare JID reaches each online device, or is kept
        until one connects (a message of kind "headline" is not kept)."""
        stanza = ("<message from='%s' to='%s' id='%s'%s>%s</message>" % (
            self.domain, to, uuid.uuid4(), " type='%s'" % kind if kind else "", payload)).encode()
        with self.lock:
            for attempt in (1, 2):
                try:
                    if self.sock is None:
                        self.sock = self.connect()
                    self.sock.sendall(stanza)
                    return True
                except OSError as e:
                    self.sock = None
                    if attempt == 2:
                        print("portal: XMPP relay to %s failed: %s" % (to, e), flush=True)
        return False


class Portal:
    relay = None  # XmppRelay, when the XMPP server takes the portal's component

    def __init__(self, seed, state_file, public_host, xmpp_host, spki):
        self.lock = threading.RLock()
        self.public_host, self.xmpp_host, self.spki = public_host, xmpp_host, spki
        self.state_file = state_file
        self.seed = seed
        self.seed_file = self.seed_mtime = None
        self.state = {"devices": {}, "app_settings": {}, "otk": {}, "last_seen": {}, "avatars": {},
                      "groups": {}, "channels": {}, "broadcasts": {}, "stats": {}, "invites": [],
                      "events": [], "backups": {}, "nonces": {}, "mpop_passcodes": {},
                      "imanage": {"codes": {}, "tokens": {}, "refresh": {}, "documents": []}}
        if state_file and os.path.exists(state_file):
            with open(state_file) as f:
                self.state.update(json.load(f))
        # The seed's broadcast channels: every user of the channel's profile is a member, its admins post.
        for jid, c in seed.get("channels", {}).items():
            self.state["channels"].setdefault(jid, {"name": c["name"], "members": {
                n: {"admin": n in c["admins"]} for n, u in seed["users"].items() if u.get("profile") == c["profile"]}})

    def send_xmpp(self, jid, payload, kind=None):
        """Relays payload (XML) in a message (of type kind) from the portal to jid over XMPP; False when it can't."""
        return self.relay is not None and self.relay.send(jid, payload, kind)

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

    def account_settings(self, name):
        """The seed's app settings of user [name] (its profile's, then its own) and when the seed last changed. The
        seed file is read again when it changed, so an edit reaches the app at its next hello."""
        mtime = os.path.getmtime(self.seed_file) if self.seed_file else 0
        if self.seed_file and mtime != self.seed_mtime:
            with open(self.seed_file) as f:
                self.seed = json.load(f)
            self.seed_mtime = mtime
        u = self.user(name)
        settings = dict(self.profile(u["profile"]).get("app_settings", {}), **u.get("app_settings", {}))
        changed = datetime.datetime.fromtimestamp(mtime, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"
        return settings, changed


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
        # The state is saved before the answer goes out: a client that has its answer reads the saved state.
        with self.portal.lock:
            self.portal.save()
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
        return self._body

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
        d["last_seen"] = now_iso()
        return d

    def unauthorized(self):
        self.send_json(401, {"status": "error", "reason": "Unauthorized"})

    def route(self):
        # The body is read first, so an answer given before a handler reads it leaves none on a kept-alive connection.
        n = int(self.headers.get("Content-Length") or 0)
        self._body = self.rfile.read(n) if n else b""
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
            if len(parts) == 3 and parts[:2] == ["auth", "oauth2"]:
                return self.imanage_oauth(parts[2], query)
            if len(parts) == 2 and parts[0] == "avatars" and self.command == "GET":
                return self.serve_avatar(parts[1])
            if parts and parts[0] == "api":
                return self.imanage_api(parts[1:], query)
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
            ("store", "PUT"): self.backup_upload,
            ("mpop_devices", "GET"): self.mpop_devices,
            ("mpop_devices", "DELETE"): self.mpop_remove,
            ("mpop_passcode", "POST"): self.mpop_passcode,
            ("invite", "POST"): self.invite,
            ("invite_update", "POST"): self.invite_update,
            ("avatar", "POST"): self.user_avatar,
            ("groups", "GET"): self.groups,
            ("groups", "POST"): self.group_post,
            ("channels", "GET"): self.channels,
            ("channels", "POST"): self.channel_post,
        }.get((endpoint, self.command))
        if handler is None:
            return self.send_json(404, {"status": "error", "reason": "Unknown endpoint " + endpoint})
        return handler(d, rest[1:], query)

    def verify(self, device_id):
        body = self.json_body() or {}
        prof = self.portal.profile(body.get("domain", ""))
        code = body.get("passcode", "")
        name = prof["invites"].get(code) if prof else None
        mpop = name is None and prof is not None and code in self.portal.state["mpop_passcodes"]
        if mpop:
            name = self.portal.state["mpop_passcodes"][code]
        if name is None or not self.check_hawk(code):
            return self.send_json(200, {"status": "error", "reason": "The passcode is not valid for this domain"})
        if mpop:
            # A device passcode (MPOP) signs in one device.
            del self.portal.state["mpop_passcodes"][code]
        u = self.portal.user(name)
        self.portal.state["devices"][device_id] = {"user": name, "password": u["password"], "created": now_iso()}
        self.portal.save()
        if mpop:
            # The user's devices online now (the new one is not yet) hear of it; a headline is not kept for later.
            self.portal.send_xmpp(u["jid"], "<event xmlns='urn:xmpp:saltim:event' type='new-device-added'/>", "headline")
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
        seeded, changed = self.portal.account_settings(d["user"])
        # The client's status ("suspended") and the app versions (latest, minimum): the user's seed fields, else its
        # profile's.
        u = self.portal.user(d["user"])
        verdict = {k: u.get(k, self.portal.profile(u["profile"]).get(k)) for k in ("status", "latest_version", "minimum_version")}
        if verdict["status"] not in (None, "ok"):
            return self.send_json(200, {"status": verdict["status"]})
        reply = {"status": "ok", "app_settings": seeded, "last_updated_app_settings": changed}
        reply.update({k: v for k, v in verdict.items() if k != "status" and v})
        if settings:
            reply["app_settings"] = dict(seeded, autoburn_ttl=settings.get("autoburn_ttl"))
            reply["last_updated_app_settings"] = max(changed, settings.get("updated"))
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
        # Each user of the profile may message, call and join conferences (the app hides a contact without them).
        contacts = [{"jid": u["jid"], "name": u.get("name", n), "capabilities": ["messages", "calls", "conference_calls"],
                     "image": self.portal.state["avatars"].get(n)}
                    for n, u in sorted(self.portal.seed["users"].items())
                    if n != me and self.portal.seed["users"][me].get("profile") == u.get("profile")]
        # The seed's circles the user is in, with their members' JIDs.
        circles = [{"name": name, "members": [self.portal.user(m)["jid"] for m in c["members"]]}
                   for name, c in sorted(self.portal.seed.get("circles", {}).items()) if me in c["members"]]
        roster = {"contacts": contacts, "circles": circles, "invites": self.roster_invites(me), "services": []}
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
        # Key ids count per OLM account: only the same account's (identity key's) earlier keys are kept beside the new.
        if old.get("identityKey") != bundle.get("identityKey"):
            old = {}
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

    def backup_file(self, user):
        base = os.path.dirname(os.path.abspath(self.portal.state_file)) if self.portal.state_file else "."
        return os.path.join(base, "backups", user + ".bin")

    def backup_details(self, d, rest, query):
        action = (query.get("action") or [""])[0]
        if action == "app-backup-download":
            path = self.backup_file(d["user"])
            if d["user"] not in self.portal.state["backups"] or not os.path.exists(path):
                return self.send_json(404, {"status": "error", "reason": "No backup"})
            with open(path, "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
            return
        if action != "app-backup":
            return self.send_json(400, {"status": "error", "reason": "Unknown action"})
        return self.send_json(200, self.portal.state["backups"].get(d["user"], {}))

    def backup_upload(self, d, rest, query):
        """The account's backup (an opaque, encrypted file): kept beside the state file, one per user."""
        if (query.get("action") or [""])[0] != "app-backup":
            return self.send_json(400, {"status": "error", "reason": "Unknown action"})
        data = self.body()
        path = self.backup_file(d["user"])
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
        self.portal.state["backups"][d["user"]] = {"Last-Modified": email.utils.formatdate(usegmt=True),
                                                   "Content-Length": len(data)}
        return self.send_json(200, {"status": "ok"})

    # ----- devices of one user (MPOP) -----
    def user_devices(self, user):
        return {i: dev for i, dev in self.portal.state["devices"].items() if dev["user"] == user}

    def mpop_devices(self, d, rest, query):
        devices = []
        for device_id, dev in sorted(self.user_devices(d["user"]).items(), key=lambda e: e[1]["created"]):
            info = dev.get("device_info") or {}
            shown = ("%s (Android %s)" % (info.get("model", ""), info.get("version", ""))).strip() if info else "Unknown device"
            devices.append({"id": device_id, "displayOS": shown, "installedAt": dev["created"],
                            "lastSeen": dev.get("last_seen", dev["created"])})
        return self.send_json(200, devices)

    def mpop_remove(self, d, rest, query):
        removed = rest[0] if rest else ""
        if removed not in self.user_devices(d["user"]):
            return self.send_json(404, {"status": "error", "reason": "No such device"})
        del self.portal.state["devices"][removed]
        return self.send_json(200, {"status": "ok"})

    def mpop_passcode(self, d, rest, query):
        """A one-time passcode that signs a new device in (with /verify) to this device's account."""
        code = "%06d" % (uuid.uuid4().int % 1000000)
        self.portal.state["mpop_passcodes"][code] = d["user"]
        return self.send_json(200, {"passcode": code})

    # ----- groups (member lists kept here; each member sees the group with its own admin flag) -----
    def jid_user(self, jid):
        """The seed user name of a bare JID, or None."""
        return self.portal.user_by_jid(jid or "")[0]

    def group_view(self, g, user):
        """A group as the app reads it (Group2: jid, name, image, admin, broadcast, members)."""
        creator = self.portal.user(g["creator"])
        members = [{"jid": self.portal.user(n)["jid"], "nickname": self.portal.user(n).get("name", n),
                    "image": self.portal.state["avatars"].get(n), "admin": m["admin"]}
                   for n, m in sorted(g["members"].items())]
        return {"jid": g["jid"], "name": g["name"], "image": g.get("image"), "creatorJid": creator["jid"],
                "creatorAlias": creator.get("name", g["creator"]), "admin": g["members"][user]["admin"],
                "broadcast": False, "has_forward_permission": True, "members": members}

    def user_groups(self, user):
        return [g for _, g in sorted(self.portal.state["groups"].items())
                if not g.get("disbanded") and user in g["members"]]

    def groups(self, d, rest, query):
        """GET /groups: the user's groups (ETag, 304 when unchanged); GET /groups/<jid>: one of them."""
        user = d["user"]
        if not rest:
            listed = [self.group_view(g, user) for g in self.user_groups(user)]
            etag = '"%s"' % hashlib.sha256(json.dumps(listed, sort_keys=True).encode()).hexdigest()[:16]
            if self.headers.get("If-None-Match") == etag:
                return self.send_json(304, None, {"ETag": etag})
            return self.send_json(200, listed, {"ETag": etag})
        g = self.portal.state["groups"].get(rest[0])
        if g is None or g.get("disbanded") or user not in g["members"]:
            return self.send_json(404, {"status": "error", "reason": "No such group"})
        return self.send_json(200, self.group_view(g, user))

    def member_names(self, entries):
        """Seed user names of a list of JIDs or {"jid": ...} objects; None when one is unknown."""
        names = [self.jid_user(e.get("jid") if isinstance(e, dict) else e) for e in entries or []]
        return None if None in names else names

    def group_post(self, d, rest, query):
        """POST /groups creates a group; POST /groups/<jid>[/<action>] changes one (admins only but leave)."""
        body = self.json_body()
        if body is None:
            return self.send_json(400, {"status": "error", "reason": "Malformed JSON"})
        user = d["user"]
        if not rest:
            names = self.member_names(body.get("members"))
            if not body.get("name") or names is None:
                return self.send_json(400, {"status": "error", "reason": "A group needs a name and known members"})
            # A group's jid names its room on the XMPP server's MUC service; the app tells a group by its "gchat" prefix.
            g = {"jid": "gchat%s@conference.%s" % (uuid.uuid4().hex, self.portal.xmpp_host), "name": body["name"], "creator": user, "created": now_iso(),
                 "members": {n: {"admin": False} for n in names}}
            g["members"][user] = {"admin": True}
            self.portal.state["groups"][g["jid"]] = g
            # The creator's device stores the group from this answer (and opens it), not from a sync.
            self.group_event(g, set(g["members"]) - {user})
            return self.send_json(200, self.group_view(g, user))
        jid, action = rest[0], (rest[1] if len(rest) > 1 else "")
        g = self.portal.state["groups"].get(jid)
        if g is None and jid in self.portal.state["channels"] and action == "disband":
            if not self.portal.state["channels"][jid]["members"].get(user, {}).get("admin"):
                return self.send_json(403, {"status": "error", "reason": "Only an admin can do this"})
            del self.portal.state["channels"][jid]
            return self.send_json(200, {"status": "ok"})
        if g is None or g.get("disbanded") or user not in g["members"]:
            return self.send_json(404, {"status": "error", "reason": "No such group"})
        told = set(g["members"])  # the members before the change, the one who made it included
        if action == "leave":
            del g["members"][user]
            if g["members"] and not any(m["admin"] for m in g["members"].values()):
                g["members"][sorted(g["members"])[0]]["admin"] = True
            self.group_event(g, told - {user})  # the leaver is no member any more; its device updates on the answer
            return self.send_json(200, {"status": "ok"})
        if not g["members"][user]["admin"]:
            return self.send_json(403, {"status": "error", "reason": "Only an admin can do this"})
        if action == "":
            names = self.member_names(body if isinstance(body, list) else body.get("members"))
            if names is None:
                return self.send_json(400, {"status": "error", "reason": "Unknown member"})
            for n in names:
                g["members"].setdefault(n, {"admin": False})
        elif action == "remove":
            names = self.member_names(body if isinstance(body, list) else body.get("members"))
            if names is None:
                return self.send_json(400, {"status": "error", "reason": "Unknown member"})
            for n in names:
                g["members"].pop(n, None)
        elif action == "admins":
            entries = body.get("members") if isinstance(body, dict) else None
            names = self.member_names(entries)
            if names is None or any(n not in g["members"] for n in names):
                return self.send_json(400, {"status": "error", "reason": "Not a member"})
            for n, e in zip(names, entries):
                g["members"][n]["admin"] = bool(e.get("admin"))
        elif action == "name" and isinstance(body, dict) and body.get("name"):
            g["name"] = body["name"]
        elif action == "disband":
            g["disbanded"] = True
        elif action == "avatar" and isinstance(body, dict) and "image" in body:
            self.group_avatar(g, body["image"])
            return self.group_event(g, told)
        else:
            return self.send_json(400, {"status": "error", "reason": "Unknown group action " + action})
        g["updated"] = now_iso()
        self.group_event(g, told | set(g["members"]))
        return self.send_json(200, {"status": "ok"})

    def group_event(self, g, users):
        """Tells the online devices of users (seed names) over XMPP that group g changed; they fetch it again."""
        for n in sorted(users):
            self.portal.send_xmpp(self.portal.user(n)["jid"],
                                  "<chat-event xmlns='urn:xmpp:saltim:chat-event' type='updated' group='%s'/>" % g["jid"],
                                  "headline")  # an offline device syncs its groups when it connects

    def group_avatar(self, g, image, avatars=None):
        """The group's picture (Base64 JPEG; empty: none), served at /avatars/<group jid>.jpg; a user's own picture
        is recorded in avatars before the answer."""
        path = self.avatar_file(g["jid"])
        if not image:
            g["image"] = None
            if os.path.exists(path):
                os.remove(path)
            if avatars is not None:
                avatars[g["jid"]] = None
            return self.send_json(200, {"status": "ok", "image": None})
        try:
            data = base64.b64decode(image, validate=True)
        except ValueError:
            return self.send_json(400, {"status": "error", "reason": "The image is not Base64"})
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
        g["image"] = "https://%s/avatars/%s.jpg?v=%d" % (self.portal.public_host, g["jid"], int(time.time()))
        g["updated"] = now_iso()
        if avatars is not None:
            avatars[g["jid"]] = g["image"]
        return self.send_json(200, {"status": "ok", "image": g["image"]})

    def user_avatar(self, d, rest, query):
        """POST /avatar: the user's own picture (Base64 JPEG; empty: none), served at /avatars/<user>.jpg."""
        body = self.json_body()
        if not isinstance(body, dict) or "image" not in body:
            return self.send_json(400, {"status": "error", "reason": "No image"})
        return self.group_avatar({"jid": d["user"]}, body["image"], self.portal.state["avatars"])

    def avatar_file(self, name):
        base = os.path.dirname(os.path.abspath(self.portal.state_file)) if self.portal.state_file else "."
        return os.path.join(base, "avatars", os.path.basename(name) + ".jpg")

    def serve_avatar(self, name):
        path = self.avatar_file(name[:-4] if name.endswith(".jpg") else name)
        if not os.path.exists(path):
            return self.send_json(404, {"status": "error", "reason": "No such picture"})
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "image/jpeg")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    # ----- broadcast channels: the seed's channels (admins post), their posts and receipts -----
    def channel_view(self, jid, c, user):
        key = c.setdefault("key", base64.b64encode(os.urandom(32)).decode())  # the channel's key, for its members
        return {"jid": jid, "name": c["name"], "image": c.get("image"), "admin": c["members"][user]["admin"], "key": key}

    def user_channels(self, user):
        return [(j, c) for j, c in sorted(self.portal.state["channels"].items()) if user in c["members"]]

    def channels(self, d, rest, query):
        """GET /channels: {"channels": [...]} (ETag, 304 when unchanged); /channels/<jid>: one channel;
        /channels/<jid>/stats/<id>: the receipts of one post."""
        user = d["user"]
        if not rest:
            listed = {"channels": [self.channel_view(j, c, user) for j, c in self.user_channels(user)]}
            etag = '"%s"' % hashlib.sha256(json.dumps(listed, sort_keys=True).encode()).hexdigest()[:16]
            if self.headers.get("If-None-Match") == etag:
                return self.send_json(304, None, {"ETag": etag})
            return self.send_json(200, listed, {"ETag": etag})
        c = self.portal.state["channels"].get(rest[0])
        if c is None or user not in c["members"]:
            return self.send_json(404, {"status": "error", "reason": "No such channel"})
        if len(rest) == 1:
            return self.send_json(200, self.channel_view(rest[0], c, user))
        post = self.portal.state["broadcasts"].get(rest[0], {}).get(rest[2]) if len(rest) == 3 and rest[1] == "stats" else None
        if post is None:
            return self.send_json(404, {"status": "error", "reason": "No such broadcast"})
        return self.send_json(200, {"sent_total": len(post["sent_to"]), "delivered_total": len(post["delivered"]),
                                    "read_total": len(post["read"])})

    def channel_post(self, d, rest, query):
        """POST /channels/<jid>/broadcast {"alert": CAP XML[, "id"]} (admins); POST
        /channels/<jid>/stats/<id>/<delivered|read> (a member's receipt)."""
        user = d["user"]
        body = self.json_body()  # read first: an unread body would spoil the next request on this connection
        c = self.portal.state["channels"].get(rest[0]) if rest else None
        if c is None or user not in c["members"]:
            return self.send_json(404, {"status": "error", "reason": "No such channel"})
        posts = self.portal.state["broadcasts"].setdefault(rest[0], {})
        if len(rest) == 4 and rest[1] == "stats" and rest[3] in ("delivered", "read"):
            post = posts.get(rest[2])
            if post is None:
                return self.send_json(404, {"status": "error", "reason": "No such broadcast"})
            for kind in ("delivered", "read") if rest[3] == "read" else ("delivered",):
                if user in post["sent_to"] and user not in post[kind]:
                    post[kind].append(user)
            return self.send_json(200, {"status": "ok"})
        if rest[1:] != ["broadcast"]:
            return self.send_json(404, {"status": "error", "reason": "Unknown channel endpoint"})
        if not c["members"][user]["admin"]:
            return self.send_json(403, {"status": "error", "reason": "Only an admin can post"})
        alert = (body or {}).get("alert") if isinstance(body, dict) else None
        found = re.search(r"<identifier>([^<]+)</identifier>", alert or "")
        corr = body.get("id") if body and body.get("id") else found.group(1) if found else None
        kind = re.search(r"<msgType>([^<]+)</msgType>", alert or "")
        if not corr or not kind:
            return self.send_json(400, {"status": "error", "reason": "A broadcast needs a CAP alert with an identifier"})
        post = posts.get(corr)
        if post is None:
            post = posts[corr] = {"from": user, "created": now_iso(), "delivered": [], "read": [],
                                  "sent_to": sorted(n for n in c["members"] if n != user)}
        post.update({"alert": alert, "msgType": kind.group(1), "updated": now_iso()})
        for member in post["sent_to"]:  # each post, its updates and its cancel reach every member's devices
            self.portal.send_xmpp(self.portal.user(member)["jid"], alert)
        return self.send_json(200, {"status": "ok", "id": corr})

    # ----- iManage (document server) stand-in: OAuth 2 and the REST calls the app makes -----
    IMANAGE_USER = {"customer_id": 1, "id": "ACMEUSER", "email": "user@acme.example", "name": "Acme User"}
    IMANAGE_WORKSPACES = [{"id": "ACTIVE!100", "name": "Client Matters", "database": "ACTIVE"},
                          {"id": "ACTIVE!200", "name": "Internal", "database": "ACTIVE"}]
    # folder id -> (parent id, name)
    IMANAGE_FOLDERS = {"ACTIVE!101": ("ACTIVE!100", "Correspondence"), "ACTIVE!102": ("ACTIVE!100", "Chat exports"),
                       "ACTIVE!103": ("ACTIVE!102", "2024"), "ACTIVE!201": ("ACTIVE!200", "Notes")}

    def imanage_folder(self, folder_id):
        parent, name = self.IMANAGE_FOLDERS[folder_id]
        return {"id": folder_id, "name": name, "database": folder_id.split("!")[0],
                "has_subfolders": any(p == folder_id for p, _ in self.IMANAGE_FOLDERS.values())}

    def imanage_children(self, parent):
        return [self.imanage_folder(i) for i, (p, _) in sorted(self.IMANAGE_FOLDERS.items()) if p == parent]

    def imanage_oauth(self, step, query):
        im = self.portal.state["imanage"]
        if step == "authorize" and self.command == "GET":
            # Signs the stand-in's one user in at once (no login page) and sends the code back.
            q = {k: v[0] for k, v in query.items()}
            code = uuid.uuid4().hex
            im["codes"][code] = {"redirect_uri": q.get("redirect_uri"), "challenge": q.get("code_challenge")}
            self.portal.save()
            location = "%s?code=%s&state=%s" % (q.get("redirect_uri"), code, urllib.parse.quote(q.get("state", "")))
            self.send_response(302)
            self.send_header("Location", location)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        if step == "token" and self.command == "POST":
            form = {k: v[0] for k, v in urllib.parse.parse_qs(self.body().decode()).items()}
            grant = form.get("grant_type")
            if grant == "authorization_code":
                c = im["codes"].pop(form.get("code", ""), None)
                verifier = form.get("code_verifier", "")
                challenge = base64.urlsafe_b64encode(hashlib.sha256(verifier.encode()).digest()).decode().rstrip("=")
                if c is None or c["redirect_uri"] != form.get("redirect_uri") or (c["challenge"] and c["challenge"] != challenge):
                    return self.send_json(400, {"error": "invalid_grant"})
            elif grant == "refresh_token":
                if im["refresh"].pop(form.get("refresh_token", ""), None) is None:
                    return self.send_json(400, {"error": "invalid_grant"})
            else:
                return self.send_json(400, {"error": "unsupported_grant_type"})
            access, refresh = uuid.uuid4().hex, uuid.uuid4().hex
            im["tokens"][access] = time.time() + 1800
            im["refresh"][refresh] = True
            self.portal.save()
            return self.send_json(200, {"access_token": access, "token_type": "Bearer", "expires_in": 1800,
                                        "refresh_token": refresh, "scope": "user"})
        return self.send_json(404, {"error": "not_found"})

    def imanage_api(self, parts, query):
        im = self.portal.state["imanage"]
        expiry = im["tokens"].get(self.headers.get("X-Auth-Token") or "")
        if expiry is None or expiry < time.time():
            return self.send_json(401, {"error": {"code": "Unauthorized"}})
        if not parts:
            return self.send_json(200, {"data": {"user": self.IMANAGE_USER}})
        if len(parts) < 4 or parts[:2] != ["v2", "customers"] or parts[2] != str(self.IMANAGE_USER["customer_id"]):
            return self.send_json(404, {"error": {"code": "NotFound"}})
        rest = parts[3:]
        if rest == ["workspaces"] and self.command == "GET":
            return self.send_json(200, {"data": self.IMANAGE_WORKSPACES})
        if rest == ["folders"] and self.command == "GET":
            return self.send_json(200, {"data": [self.imanage_folder(i) for i in sorted(self.IMANAGE_FOLDERS)]})
        if len(rest) == 5 and rest[0] == "libraries" and rest[2] in ("workspaces", "folders") and rest[4] == "children":
            return self.send_json(200, {"data": self.imanage_children(rest[3])})
        if len(rest) == 5 and rest[0] == "libraries" and rest[2] == "folders" and rest[4] == "documents" \
                and self.command == "POST":
            if rest[3] not in self.IMANAGE_FOLDERS:
                return self.send_json(404, {"error": {"code": "FolderNotFound"}})
            raw = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + self.body()
            message = email.parser.BytesParser(policy=email.policy.default).parsebytes(raw)
            fields = {part.get_param("name", header="content-disposition"): part for part in message.iter_parts()}
            if "profile" not in fields or "file" not in fields:
                return self.send_json(400, {"error": {"code": "MissingParts"}})
            profile = json.loads(fields["profile"].get_content()).get("doc_profile", {})
            content = fields["file"].get_payload(decode=True) or b""
            doc = {"id": "%s!%d" % (rest[1], 1000 + len(im["documents"])), "name": profile.get("name") or "",
                   "extension": profile.get("extension"), "size": len(content), "version": 1, "folder": rest[3],
                   "file_name": fields["file"].get_filename(), "sha256": hashlib.sha256(content).hexdigest()}
            im["documents"].append(doc)
            self.portal.save()
            return self.send_json(201, {"data": {k: doc[k] for k in ("id", "name", "extension", "size", "version")}})
        return self.send_json(404, {"error": {"code": "NotFound"}})

    def invite(self, d, rest, query):
        body = self.json_body()
        if body is None:
            return self.send_json(400, {"status": "error", "reason": "Malformed JSON"})
        body["from"] = d["user"]
        body["id"] = str(uuid.uuid4())
        self.portal.state["invites"].append(body)
        return self.send_json(200, {"status": "ok", "id": body["id"]})

    def invitee(self, contact_point):
        """The seed user an invite's contact point (an address or number of seed.json's contact_points) reaches."""
        return self.portal.seed.get("contact_points", {}).get(contact_point)

    def roster_invites(self, user):
        """The invites the user sent, and those sent to one of the user's contact points (incoming)."""
        listed = []
        for i in self.portal.state["invites"]:
            entry = {"contact_point": i.get("contact_point"), "type": 1 if i.get("type") == "sms" else 0,
                     "verified": bool(i.get("verified"))}
            if i.get("from") == user:
                listed.append(dict(entry, alias=i.get("alias"), incoming=False))
            if self.invitee(i.get("contact_point")) == user:
                listed.append(dict(entry, alias=self.portal.user(i["from"]).get("name", i["from"]), incoming=True))
        return listed

    def invite_update(self, d, rest, query):
        """{"email": contact point (an address as "name_at_domain@<xmpp host>"), "state": accept|reject|revoke}."""
        body = self.json_body()
        if body is None:
            return self.send_json(400, {"status": "error", "reason": "Malformed JSON"})
        self.portal.state["events"].append({"invite_update": body, "from": d["user"], "at": now_iso()})
        point, state = str(body.get("email", "")), body.get("state")
        if "_at_" in point:
            point = point.rsplit("@", 1)[0].replace("_at_", "@")
        invites = self.portal.state["invites"]
        # The sender revokes an invite; its invitee accepts or rejects it.
        found = [i for i in invites if i.get("contact_point") == point and d["user"] ==
                 (i.get("from") if state == "revoke" else self.invitee(point))]
        if not found or state not in ("accept", "reject", "revoke"):
            return self.send_json(200, {"status": "error", "reason": "No such invite"})
        for i in found:
            if state == "accept":
                i["verified"] = True
            else:
                invites.remove(i)
        return self.send_json(200, {"status": "ok"})

    def ping_event(self, kind, device_id, packet_id):
        if kind not in ("delivery", "notified"):
            return self.send_json(404, {"status": "error", "reason": "Unknown event"})
        # The app's ping is a plain GET (no Hawk header): the device's id in the path names it.
        d = self.portal.device(device_id)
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
    ap.add_argument("--component", help="host:port:domain of the XMPP server's component port, for the relay")
    ap.add_argument("--component-secret", default=os.environ.get("PORTAL_COMPONENT_SECRET"))
    args = ap.parse_args()
    with open(args.seed) as f:
        seed = json.load(f)
    Handler.portal = Portal(seed, args.state, "%s:%d" % (args.host_name, args.port), args.xmpp_host,
                            spki_fingerprint(args.cert))
    Handler.portal.seed_file = args.seed
    if args.component:
        host, port, domain = args.component.split(":")
        Portal.relay = XmppRelay((host, int(port)), domain, args.component_secret or "")
    server = http.server.ThreadingHTTPServer((args.bind, args.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("portal: listening on https://%s:%d" % (args.host_name, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
