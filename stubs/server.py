#!/usr/bin/env python3
"""Stand-in for AiReminderCall's server, which can't be had here: the API ReminderApiClient calls, on
this machine's loopback, working on a JSON data file (accounts, reminders, latest app version) and
writing every change back to it.

Usage: python3 stubs/server.py [--port 8787] [--data stubs/server_data.json]
With --port 0 it takes a free port; its first line says where it listens.
"""
import argparse, json, os, re, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


class Store:
    def __init__(self, path):
        self.path = path
        self.lock = threading.Lock()
        with open(path, encoding="utf-8") as f:
            self.data = json.load(f)

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(self.data, f, ensure_ascii=False, indent=2)
        os.replace(tmp, self.path)

    def account(self, phone):
        return next((a for a in self.data["accounts"] if a["phone"] == phone), None)

    def reminder(self, reminder_id):
        return next((r for r in self.data["reminders"] if r["id"] == reminder_id), None)


class Handler(BaseHTTPRequestHandler):
    store = None

    def answer(self, code, body):
        raw = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def refuse(self, code, message):
        self.answer(code, {"ok": False, "message": message})

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def do_GET(self):
        url = urlparse(self.path)
        store = self.store
        with store.lock:
            if url.path == "/api/reminders":
                phone = parse_qs(url.query).get("phone", [""])[0]
                if store.account(phone) is None:
                    return self.refuse(404, "No account for this number")
                mine = [r for r in store.data["reminders"] if r["phone"] == phone]
                keys = ("id", "title", "details", "remind_at", "alert_type", "status")
                return self.answer(200, {"reminders": [{k: r.get(k, "") for k in keys} for r in mine]})
            latest = store.data["latest_version"]
            if url.path == "/api/version":
                info = {k: latest[k] for k in ("version_code", "version_name", "changelog", "mandatory")}
                info["download_url"] = f"http://{self.headers['Host']}/download/{latest['apk']}"
                return self.answer(200, info)
        if url.path == "/download/" + latest["apk"]:
            with open(os.path.join(HERE, latest["apk"]), "rb") as f:
                raw = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            return self.wfile.write(raw)
        self.refuse(404, "Not found")

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.body()
        store = self.store
        with store.lock:
            if path == "/api/register":
                account = store.account(body.get("phone", ""))
                if account is None:
                    return self.refuse(404, "No account for this number")
                if account["secret"] != body.get("secret"):
                    return self.refuse(403, "Wrong secret code")
                if body.get("token") and body["token"] not in account["tokens"]:
                    account["tokens"].append(body["token"])
                    store.save()
                return self.answer(200, {"ok": True, "name": account["name"]})
            if path == "/api/reminders":
                if store.account(body.get("phone", "")) is None:
                    return self.refuse(404, "No account for this number")
                if not str(body.get("title", "")).strip() or not isinstance(body.get("remind_at"), int):
                    return self.refuse(400, "A reminder needs a title and a time")
                new_id = max([r["id"] for r in store.data["reminders"]] + [0]) + 1
                store.data["reminders"].append({
                    "id": new_id, "phone": body["phone"], "title": body["title"].strip(), "details": "",
                    "remind_at": body["remind_at"], "alert_type": body.get("alert_type", "ringtone"),
                    "status": "pending"})
                store.save()
                return self.answer(201, {"ok": True, "id": new_id})
            match = re.fullmatch(r"/api/reminders/(\d+)/(outcome|status)", path)
            reminder = store.reminder(int(match.group(1))) if match else None
            if reminder is None:
                return self.refuse(404, "No such reminder")
            if match.group(2) == "status":
                reminder["status"] = body["status"]
            else:
                outcome, attempt = body["outcome"], body.get("attempt", 1)
                reminder.setdefault("outcomes", []).append(
                    {"outcome": outcome, "attempt": attempt, "at": int(time.time() * 1000)})
                # A missed call stays pending while the app still has attempts left.
                if outcome != "missed" or attempt >= body.get("max_attempts", attempt):
                    reminder["status"] = outcome
            store.save()
            return self.answer(200, {"ok": True, "status": reminder["status"]})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--data", default=os.path.join(HERE, "server_data.json"))
    args = parser.parse_args()
    Handler.store = Store(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
