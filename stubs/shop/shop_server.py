#!/usr/bin/env python3
"""Stand-in for the shop / store server the app talks to (sign-in, version check, app list, store
codes, APK downloads). It is a stand-in for tests and local runs, not the real server: it answers
from its data file (shop.json) and its in-memory state, and serves the small APKs in apks/.

HTTP (all under the paths the app's URLs have):
  GET  /api/check_app_version.php?app_key=K   (X-App-Key must match too)
  POST /api/login.php, /api/register.php, /api/reset_password.php, /api/change_password.php (form)
  GET  /api/list_apps.php                     (X-API-KEY)
  POST /api/check_store_code.php              (JSON, X-API-KEY; mode reserve|mark_used|check_free_access)
  GET  /apks/<file>
Control, for tests only, over stdin/stdout: prints "READY port=<p>", then answers each stdin line
with one stdout line:  add_code STORE-XXXX-XXXX-XXXX APP_ID | approve USERNAME |
set_version {json} | state.  The data file is never written; it starts with no store code.
"""
import argparse
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
APK_DIR = os.path.join(HERE, "apks")
CODE_RE = re.compile(r"^STORE-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$")
FREE_ACCESS_REFUSED = ("Free apps can be installed only by users who have already used at least "
                       "one Store code on this account.")


class Shop:
    """Data from the file plus the state the requests and control commands change."""

    def __init__(self, data):
        self.lock = threading.Lock()
        self.app_key = data["app_key"]
        self.api_key = data["api_key"]
        self.version = dict(data["version"])
        self.accounts = {a["username"]: dict(a) for a in data["accounts"]}
        self.apps = {str(a["id"]): a for a in data["apps"]}
        self.codes = {}  # code -> {"app_id", "reserved_by", "used_by", "device_id"}

    def app_json(self, app, base):
        return {
            "id": str(app["id"]), "name": app["name"], "description": app.get("description", ""),
            "version": app["version"], "package_name": app["package_name"],
            "app_size": os.path.getsize(os.path.join(APK_DIR, app["apk"])),
            "requires_store_code": bool(app["requires_store_code"]),
            "download_url": base + "/apks/" + app["apk"],
        }

    # --- sign-in (form fields) ---
    def login(self, f):
        acc = self.accounts.get(f.get("username", ""))
        if acc is None or acc["password"] != f.get("password", ""):
            return False, "Invalid e-mail or password."
        if not acc["approved"]:
            return False, "Your account is waiting for administrator approval."
        return True, "Login successful."

    def register(self, f):
        user, pw = f.get("username", "").strip(), f.get("password", "")
        if not user:
            return False, "Enter your e-mail."
        if user in self.accounts:
            return False, "An account with this e-mail already exists."
        if len(pw) < 6:
            return False, "Password must contain at least 6 characters."
        self.accounts[user] = {"username": user, "password": pw, "approved": False}
        return True, "Registration has been submitted. The account will be active after administrator approval."

    def reset_password(self, f):
        if f.get("username", "").strip() in self.accounts:
            return True, "Password reset instructions have been sent to your e-mail."
        return False, "No account found for this e-mail."

    def change_password(self, f):
        acc = self.accounts.get(f.get("username", ""))
        if acc is None or acc["password"] != f.get("current_password", ""):
            return False, "Current password is incorrect."
        new = f.get("new_password", "")
        if len(new) < 6:
            return False, "New password must contain at least 6 characters."
        acc["password"] = new
        return True, "Password changed successfully."

    # --- store codes (JSON body) ---
    def store_code(self, body, base):
        mode, user = body.get("mode", ""), str(body.get("used_by", "")).strip()
        if mode == "check_free_access":
            if any(c["used_by"] == user for c in self.codes.values()) and user:
                return {"success": True, "message": "Free apps are available for this account."}
            return {"success": False, "message": FREE_ACCESS_REFUSED}
        if mode not in ("reserve", "mark_used"):
            return {"success": False, "message": "Unknown mode."}
        code = self.codes.get(str(body.get("store_code", "")).strip().upper())
        if code is None:
            return {"success": False, "message": "Store code is not valid."}
        if code["used_by"]:
            return {"success": False, "message": "Store code has already been used."}
        device = str(body.get("device_id", "")).strip()
        if mode == "reserve":
            code["reserved_by"], code["device_id"] = user, device
            return {"success": True, "message": "Store code is valid.",
                    "app": self.app_json(self.apps[code["app_id"]], base)}
        code["used_by"], code["device_id"] = user, device
        return {"success": True, "message": "Store code was marked as used."}

    # --- control commands (stdin) ---
    def control(self, line):
        cmd, _, rest = line.strip().partition(" ")
        rest = rest.strip()
        if cmd == "add_code":
            parts = rest.split()
            if len(parts) != 2 or not CODE_RE.match(parts[0].upper()):
                return "ERR usage: add_code STORE-XXXX-XXXX-XXXX APP_ID"
            if parts[1] not in self.apps:
                return "ERR unknown app id " + parts[1]
            self.codes[parts[0].upper()] = {"app_id": parts[1], "reserved_by": "",
                                            "used_by": "", "device_id": ""}
            return "OK"
        if cmd == "approve":
            if rest not in self.accounts:
                return "ERR unknown account " + rest
            self.accounts[rest]["approved"] = True
            return "OK"
        if cmd == "set_version":
            try:
                version = json.loads(rest)
            except ValueError as e:
                return "ERR bad JSON: %s" % e
            if not isinstance(version, dict):
                return "ERR version must be a JSON object"
            self.version = version
            return "OK"
        if cmd == "state":
            return json.dumps({
                "accounts": [{"username": a["username"], "approved": a["approved"]}
                             for a in self.accounts.values()],
                "codes": [dict(code=k, **v) for k, v in self.codes.items()],
            })
        return "ERR unknown command " + cmd


class Handler(BaseHTTPRequestHandler):
    shop = None  # set in main()

    def base(self):
        return "http://" + self.headers.get("Host", "%s:%d" % self.server.server_address[:2])

    def send_json(self, obj, status=200):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def api_key_ok(self):
        if self.headers.get("X-API-KEY") == self.shop.api_key:
            return True
        self.send_json({"success": False, "message": "Invalid API key."}, 401)
        return False

    def do_GET(self):
        url = urlsplit(self.path)
        shop = self.shop
        if url.path == "/api/check_app_version.php":
            key = parse_qs(url.query).get("app_key", [""])[0]
            if key != shop.app_key or self.headers.get("X-App-Key") != shop.app_key:
                return self.send_json({"success": False, "message": "Invalid app key."}, 403)
            with shop.lock:
                v = dict(shop.version)
            self.send_json({
                "success": v.get("success", True),
                "latest_version_code": v.get("latest_version_code", 0),
                "latest_version": v.get("latest_version", ""),
                "min_version_code": v.get("min_version_code", 0),
                "force_update": v.get("force_update", False),
                "changelog": v.get("changelog", ""),
                "message": v.get("message", ""),
                "download_url": self.base() + "/apks/" + v["apk"] if v.get("apk") else "",
            })
        elif url.path == "/api/list_apps.php":
            if self.api_key_ok():
                self.send_json({"success": True, "apps": [shop.app_json(a, self.base())
                                                          for a in shop.apps.values()]})
        elif url.path.startswith("/apks/"):
            name = url.path[len("/apks/"):]
            path = os.path.join(APK_DIR, name)
            if not name or "/" in name or name.startswith(".") or not os.path.isfile(path):
                return self.send_json({"success": False, "message": "Not found."}, 404)
            with open(path, "rb") as fh:
                data = fh.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
        else:
            self.send_json({"success": False, "message": "Not found."}, 404)

    def do_POST(self):
        path = urlsplit(self.path).path
        shop = self.shop
        forms = {"/api/login.php": shop.login, "/api/register.php": shop.register,
                 "/api/reset_password.php": shop.reset_password,
                 "/api/change_password.php": shop.change_password}
        if path in forms:
            fields = {k: v[0] for k, v in
                      parse_qs(self.body().decode("utf-8"), keep_blank_values=True).items()}
            with shop.lock:
                ok, message = forms[path](fields)
            self.send_json({"success": ok, "message": message})
        elif path == "/api/check_store_code.php":
            raw = self.body()
            if not self.api_key_ok():
                return
            try:
                body = json.loads(raw.decode("utf-8"))
                assert isinstance(body, dict)
            except (ValueError, AssertionError):
                return self.send_json({"success": False, "message": "Invalid JSON body."}, 400)
            with shop.lock:
                reply = shop.store_code(body, self.base())
            self.send_json(reply)
        else:
            self.send_json({"success": False, "message": "Not found."}, 404)


def control_loop(shop):
    for line in sys.stdin:
        if line.strip():
            with shop.lock:
                answer = shop.control(line)
            print(answer, flush=True)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the shop / store server.")
    ap.add_argument("--port", type=int, default=0, help="port (default 0 = a free port)")
    ap.add_argument("--bind", default="127.0.0.1", help="address to listen on")
    ap.add_argument("--data", default=os.path.join(HERE, "shop.json"), help="data file")
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as fh:
        Handler.shop = Shop(json.load(fh))
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    server.daemon_threads = True
    print("READY port=%d" % server.server_address[1], flush=True)
    threading.Thread(target=control_loop, args=(Handler.shop,), daemon=True).start()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
