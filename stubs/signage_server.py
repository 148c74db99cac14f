#!/usr/bin/env python3
"""Stand-in signage server (a small working replacement for the real signage backend and its
customer portal, for runs on this machine). Listens on 127.0.0.1 only.

  POST /api/signage            the app's API, dispatched on the JSON body's "action"
  GET  /media/<file>           media and APK files from <data>/media, with ETag, Range, If-Range
  GET  /kunde/schaufenster-tv?device=ID   the pairing URL of the app's QR code: pairs the device
  POST /admin/<what>?device=ID&...        operator controls (what the portal does)

<data>/playlist.json is the published playlist (relative media URLs are served from <data>/media);
<data>/media/app-<version_code>.apk is an update. The same handler also listens with TLS on
--tls-port, with a certificate made at first start (<data>/tls); <data>/tls/truststore.p12 is the
trust store for the app's JVM (password "changeit").
"""
import argparse
import datetime
import hashlib
import html
import json
import os
import re
import secrets
import ssl
import subprocess
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ID_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
COMMANDS = {"reload", "clear_cache", "restart_app", "check_update", "play_channel", "resume_playlist"}
RATE_WINDOW_S, RATE_MAX = 10, 30

lock = threading.Lock()
devices = {}   # device id -> dict
tokens = {}    # token -> device id
args = None


def now_iso():
    zone = datetime.datetime.now().astimezone()
    return zone.replace(microsecond=0).isoformat()


def envelope_ok(**fields):
    return 200, dict(ok=True, **fields), {}


def envelope_error(status, code, message, retry_after=None):
    headers = {"Retry-After": str(retry_after)} if retry_after else {}
    return status, {"ok": False, "error": code, "message": message}, headers


def playlist():
    path = os.path.join(args.data, "playlist.json")
    if not os.path.exists(path):
        return None
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    base = f"http://127.0.0.1:{args.port}/media/"
    for item in data.get("items", []):
        url = item.get("url")
        if url and not re.match(r"^https?://", url):
            item["url"] = base + url
            media = os.path.join(args.data, "media", url)
            if os.path.exists(media) and "size" not in item:
                item["size"] = os.path.getsize(media)
                item["sha256"] = file_sha256(media)
    return data


def file_sha256(path):
    h = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(65536), b""):
            h.update(chunk)
    return h.hexdigest()


def latest_apk():
    folder = os.path.join(args.data, "media")
    best = None
    for name in os.listdir(folder) if os.path.isdir(folder) else []:
        m = re.fullmatch(r"app-(\d+)\.apk", name)
        if m and (best is None or int(m.group(1)) > best[0]):
            best = (int(m.group(1)), name)
    return best


def rate_limited(device, action):
    """Retry-After seconds when the device asks too often, else None."""
    stamps = device.setdefault("calls", {}).setdefault(action, [])
    now = time.time()
    stamps[:] = [t for t in stamps if now - t < RATE_WINDOW_S] + [now]
    return RATE_WINDOW_S if len(stamps) > RATE_MAX else None


def api(body, auth):
    action = body.get("action")
    if action == "register":
        device_id = "".join(secrets.choice(ID_ALPHABET) for _ in range(6))
        while device_id in devices:
            device_id = "".join(secrets.choice(ID_ALPHABET) for _ in range(6))
        devices[device_id] = {"key": secrets.token_hex(32), "paired": False, "disabled": False,
                              "commands": [], "live": None, "orientation": "landscape",
                              "pin": None, "reports": {}, "status": {}, "name": None, "customer": None,
                              "install_id": body.get("install_id"), "device": body.get("device")}
        print(f"[stub] register -> {device_id}", flush=True)
        return envelope_ok(device_id=device_id, device_key=devices[device_id]["key"], poll_seconds=5)
    if action == "pair_status":
        device = devices.get(body.get("device_id"))
        if device is None or device["key"] != body.get("device_key"):
            return envelope_error(404, "unknown_device", "Unknown device")
        if not device["paired"]:
            return envelope_ok(linked=False, poll_seconds=5)
        token = secrets.token_hex(32)
        tokens[token] = body["device_id"]
        print(f"[stub] pair_status {body['device_id']} -> linked", flush=True)
        return envelope_ok(linked=True, token=token, device_name=device["name"],
                           customer=device["customer"], service_pin_sha256=pin_hash(body["device_id"]))
    if action not in ("heartbeat", "get_playlist", "check_update", "report"):
        return envelope_error(400, "unknown_action", f"Unknown action {action}")
    if action == "check_update" and auth is None:
        return check_update(body)
    device_id = tokens.get(auth)
    if device_id is None or not devices[device_id]["paired"]:
        return envelope_error(401, "unpaired", "Device is not paired")
    device = devices[device_id]
    if device["disabled"]:
        return envelope_error(403, "device_disabled", "Device is disabled")
    wait = rate_limited(device, action)
    if wait:
        return envelope_error(429, "too_many_requests", "Slow down", retry_after=wait)
    if action == "heartbeat":
        acked = set(body.get("acked_commands") or [])
        device["commands"] = [c for c in device["commands"] if c["id"] not in acked]
        device["status"] = body
        pl = playlist()
        apk = latest_apk()
        return envelope_ok(server_time=now_iso(), timezone=args.timezone,
                           playlist_version=pl and pl.get("playlist_version"), poll_seconds=15,
                           orientation=device["orientation"], live=device["live"],
                           commands=device["commands"], service_pin_sha256=pin_hash(device_id),
                           latest_version_code=apk and apk[0])
    if action == "get_playlist":
        pl = playlist()
        if pl is None:
            return envelope_error(404, "not_found", "No playlist published")
        print(f"[stub] get_playlist {device_id} -> {pl.get('playlist_version')}", flush=True)
        return envelope_ok(**pl)
    if action == "check_update":
        return check_update(body)
    entries = body.get("entries") or []
    accepted = duplicates = 0
    for entry in entries:
        if entry.get("id") in device["reports"]:
            duplicates += 1
        else:
            device["reports"][entry.get("id")] = entry
            accepted += 1
    print(f"[stub] report {device_id}: {accepted} new, {duplicates} duplicates, "
          f"{len(device['reports'])} stored", flush=True)
    return envelope_ok(accepted=accepted, duplicates=duplicates, rejected=[])


def check_update(body):
    apk = latest_apk()
    if apk is None or apk[0] <= int(body.get("version_code") or 0):
        return envelope_ok(update=False)
    path = os.path.join(args.data, "media", apk[1])
    return envelope_ok(update=True, version_code=apk[0], version_name=str(apk[0]),
                       file_url=f"https://127.0.0.1:{args.tls_port}/media/{apk[1]}",
                       size=os.path.getsize(path), sha256=file_sha256(path))


def pin_hash(device_id):
    pin = devices[device_id]["pin"]
    return hashlib.sha256(f"{device_id}:{pin}".encode()).hexdigest() if pin else None


def admin(what, q):
    device = devices.get(q.get("device", ""))
    if device is None:
        return 404, {"ok": False, "error": "unknown_device"}
    if what == "pair":
        device.update(paired=True, name=q.get("name", "Schaufenster"), customer=q.get("customer", "Musterladen"))
    elif what == "unpair":
        device["paired"] = False
        for token in [t for t, d in tokens.items() if d == q["device"]]:
            del tokens[token]
    elif what in ("disable", "enable"):
        device["disabled"] = what == "disable"
    elif what == "command" and q.get("command") in COMMANDS:
        command = {"id": secrets.token_hex(4), "command": q["command"]}
        if q["command"] == "play_channel":
            command["channel"] = channel(q)
            device["live"] = command["channel"]
        elif q["command"] == "resume_playlist":
            device["live"] = None
        device["commands"].append(command)
    elif what == "live":
        device["live"] = channel(q) if q.get("stream_url") else None
    elif what == "orientation":
        device["orientation"] = q.get("value", "landscape")
    elif what == "pin":
        device["pin"] = q.get("pin") or None
    elif what == "status":
        return 200, {k: v for k, v in device.items() if k not in ("calls",)}
    else:
        return 400, {"ok": False, "error": "invalid_request"}
    print(f"[stub] admin {what} {q}", flush=True)
    return 200, {"ok": True}


def channel(q):
    return {"channel_id": q.get("channel_id", "1"), "name": q.get("name"),
            "logo_url": q.get("logo_url"), "stream_url": q.get("stream_url", "")}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        pass

    def send_json(self, status, payload, headers=None):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urllib.parse.urlparse(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length)
        q = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        with lock:
            if url.path == "/api/signage":
                try:
                    body = json.loads(raw or b"{}")
                except ValueError:
                    return self.send_json(*envelope_error(400, "invalid_request", "Invalid JSON")[:2])
                auth = self.headers.get("Authorization", "")
                token = auth[7:] if auth.startswith("Bearer ") else None
                status, payload, headers = api(body, token)
                return self.send_json(status, payload, headers)
            if url.path.startswith("/admin/"):
                return self.send_json(*admin(url.path[7:], q))
        self.send_json(404, {"ok": False, "error": "not_found"})

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        q = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        if url.path == "/kunde/schaufenster-tv":
            with lock:
                status, payload = admin("pair", q)
            text = f"Gerät {q.get('device', '')} gekoppelt" if status == 200 else "Gerät unbekannt"
            data = f"<html><body><h1>{html.escape(text)}</h1></body></html>".encode()
            self.send_response(status)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            return self.wfile.write(data)
        if url.path.startswith("/media/"):
            return self.send_file(os.path.join(args.data, "media", os.path.basename(url.path)))
        self.send_json(404, {"ok": False, "error": "not_found"})

    def send_file(self, path):
        if not os.path.isfile(path):
            return self.send_json(404, {"ok": False, "error": "not_found"})
        size = os.path.getsize(path)
        etag = '"%s"' % hashlib.sha1(f"{path}:{size}:{os.path.getmtime(path)}".encode()).hexdigest()
        start = 0
        m = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range", ""))
        if_range = self.headers.get("If-Range")
        if m and (if_range is None or if_range == etag):
            start = int(m.group(1))
            if start >= size:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{size}")
                self.send_header("Content-Length", "0")
                return self.end_headers()
        self.send_response(206 if start else 200)
        if start:
            self.send_header("Content-Range", f"bytes {start}-{size - 1}/{size}")
        self.send_header("ETag", etag)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(size - start))
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            while chunk := f.read(65536):
                self.wfile.write(chunk)


def tls_context():
    folder = os.path.join(args.data, "tls")
    cert, key = os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem")
    if not os.path.exists(cert):
        os.makedirs(folder, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        store = os.path.join(folder, "truststore.p12")
        if os.path.exists(store):
            os.remove(store)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def main():
    global args
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--tls-port", type=int, default=8443)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    parser.add_argument("--timezone", default="Europe/Berlin")
    args = parser.parse_args()
    os.makedirs(os.path.join(args.data, "media"), exist_ok=True)
    plain = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    secure = ThreadingHTTPServer(("127.0.0.1", args.tls_port), Handler)
    secure.socket = tls_context().wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    print(f"[stub] signage server on http://127.0.0.1:{args.port} and https://127.0.0.1:{args.tls_port},"
          f" data {args.data}", flush=True)
    plain.serve_forever()


if __name__ == "__main__":
    main()
