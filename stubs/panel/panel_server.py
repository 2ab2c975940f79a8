#!/usr/bin/env python3
"""Stand-in for the app's licence panel (PanelConfig.BASE_URL, reached through PanelApi).

A small HTTP server on 127.0.0.1 answering the panel's /api/ endpoints from a JSON data file.
Like any licence server's stand-in it always refuses: check.php never answers "active" and hands
out no playlist, self_trial.php refuses every trial, pay_start.php / pay_status.php answer unpaid.

    python3 stubs/panel/panel_server.py --port 8765 --data stubs/panel/panel.json

Point the app at it with the JVM system property lorsalin.panel.url=http://127.0.0.1:8765/.
Port 0 picks a free port; the ready line printed on start names the URL.
"""
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# Statuses this stand-in may give; any other value in the data file (such as "active") reads as
# pending.
REFUSED_STATUSES = ("pending", "expired", "blocked", "disabled")
# CheckResponse's fields that come from the data file's "device" part (no playlist).
CHECK_FIELDS = ("app", "support", "whatsapp", "trial_used", "trial_open", "trial_msg_urdu",
                "trial_msg_english", "trial_used_msg_urdu", "trial_used_msg_english", "rates",
                "content_mode", "adult_code_set", "adult_switch", "expires_at", "customer_name",
                "message")
LOCK = threading.Lock()


def check(form, data):
    if not form.get("key"):
        return 400, {"status": "pending", "message": "Missing device key."}
    device = data.get("device", {})
    reply = {k: device[k] for k in CHECK_FIELDS if k in device}
    status = str(device.get("status", "pending")).lower()
    reply["status"] = status if status in REFUSED_STATUSES else "pending"
    return 200, reply


def announce(form, data):
    return 200, dict(data.get("announce", {}), ok=True)


def self_trial(form, data):
    device = data.get("device", {})
    name = form.get("name", "").strip()
    if not form.get("key"):
        return 200, {"ok": False, "code": "BAD_KEY", "message": "Missing device key."}
    # The app's own name rule: 2 to 60 characters after trimming.
    if not 2 <= len(name) <= 60:
        return 200, {"ok": False, "code": "BAD_NAME", "message": "Please enter your name (2-60 characters)."}
    if str(device.get("status", "")).lower() == "blocked":
        return 200, {"ok": False, "code": "BLOCKED", "message": "This device is blocked."}
    if device.get("trial_used") == 1:
        return 200, {"ok": False, "code": "TRIAL_USED", "message": device.get("trial_used_msg_english")}
    if device.get("trial_open", 1) != 1:
        return 200, {"ok": False, "code": "TRIAL_CLOSED",
                     "message": device.get("trial_msg_english") or "Free trials are closed at the moment."}
    return 200, {"ok": False, "code": "TRIAL_UNAVAILABLE",
                 "message": "This panel gives no free trials. Please contact your provider."}


def pay_start(form, data):
    return 200, {"ok": False, "code": "UNPAID", "message": "Online payment is not available."}


def pay_status(form, data):
    order = form.get("order", "")
    return 200, {"ok": False, "code": "UNPAID", "order": int(order) if order.isdigit() else None}


def content_mode(form, data):
    """content_mode.php: form holds action, device_key, target and code; data is the data file.

    The family/adult mode per device key, kept in memory. Each key starts from the data file's
    "device" part: content_mode, adult_switch (1 = switching allowed) and adult_code (a code, when
    one is set). get_state tells the mode, whether a code is set and whether switching is allowed;
    set_code sets the code while none is set; switch goes to target "family" at once and to
    "adult" only with the right code. It is not the licence: the device's status stays as it is.
    """
    key = form.get("device_key", "")
    if not key:
        return 400, {"result": "bad_key"}
    device = data.get("device", {})
    state = data.setdefault("content_modes", {}).setdefault(key, {
        "mode": device.get("content_mode", "family"),
        "code": device.get("adult_code") or None,
        "switch": device.get("adult_switch", 1) == 1,
    })
    action = form.get("action")
    if action == "set_code":
        if state["code"]:
            return 200, {"result": "code_already_set"}
        if not form.get("code"):
            return 200, {"result": "code_required"}
        state["code"] = form["code"]
    elif action == "switch":
        target = form.get("target")
        if target not in ("family", "adult"):
            return 200, {"result": "bad_target"}
        if not state["switch"]:
            return 200, {"result": "switch_disabled"}
        if target == "adult" and (not state["code"] or form.get("code") != state["code"]):
            return 200, {"result": "wrong_code"}
        state["mode"] = target
    elif action != "get_state":
        return 400, {"result": "bad_action"}
    return 200, {"result": "ok", "mode": state["mode"], "code_set": 1 if state["code"] else 0,
                 "switch_enabled": 1 if state["switch"] else 0}


ROUTES = {
    "/api/check.php": check,
    "/api/announce.php": announce,
    "/api/self_trial.php": self_trial,
    "/api/pay_start.php": pay_start,
    "/api/pay_status.php": pay_status,
    "/api/content_mode.php": content_mode,
}


class Handler(BaseHTTPRequestHandler):
    data = {}

    def answer(self, body):
        url = urlparse(self.path)
        form = {k: v[0] for k, v in parse_qs(url.query).items()}
        form.update({k: v[0] for k, v in parse_qs(body).items()})
        route = ROUTES.get(url.path)
        if route is None:
            code, reply = 404, {"message": "Not found."}
        else:
            with LOCK:
                code, reply = route(form, self.data)
        out = json.dumps(reply).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def do_GET(self):
        self.answer("")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.answer(self.rfile.read(length).decode())

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default="stubs/panel/panel.json")
    args = parser.parse_args()
    with open(args.data) as f:
        Handler.data = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"panel stand-in ready on http://127.0.0.1:{server.server_address[1]}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
