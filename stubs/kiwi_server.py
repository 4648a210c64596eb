#!/usr/bin/env python3
"""Stand-in for the Kiwi server, for running kiwilib on this machine.

It answers the HTTP calls of kiwilib's NetService on 127.0.0.1:PORT and takes the UDP sensor log
on 127.0.0.1:4000. Users and their motions are loaded from a JSON data file; motions that are
added are kept in memory only. One line is printed per request.

    python3 stubs/kiwi_server.py [--port 8089] [--data stubs/kiwi_data.json]
"""
import argparse
import base64
import datetime
import json
import os
import socketserver
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

users = {}     # email -> {"password": ..., "motions": [...]}
sessions = {}  # session token -> email


def say(line):
    print(line, flush=True)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        say("%s %s -> %d" % (self.command, self.path, status))

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"null")

    def session_user(self):
        return users.get(sessions.get(self.headers.get("kiwi-token")))

    def do_GET(self):
        if self.path == "/api/user":
            try:
                kind, encoded = self.headers.get("Authorization", "").split(" ", 1)
                email, password = base64.b64decode(encoded).decode().split(":", 1)
            except ValueError:
                return self.reply(401)
            user = users.get(email)
            if kind != "Basic" or user is None or user["password"] != password:
                return self.reply(401)
            token = uuid.uuid4().hex
            sessions[token] = email
            return self.reply(200, {"session_token": token, "email": email})
        if self.path == "/api/motions":
            user = self.session_user()
            return self.reply(200, user["motions"]) if user else self.reply(401)
        self.reply(404)

    def do_POST(self):
        if self.path == "/api/motion":
            user = self.session_user()
            if user is None:
                return self.reply(401)
            motion = self.body()
            user["motions"].append(motion)
            say("motion %s (%s) added" % (motion.get("motion_id"), motion.get("motion_name")))
            return self.reply(200, motion)
        if self.path == "/api/motion/merge":
            template = self.body()
            motion = dict(template["base"])
            motion["motion_id"] = uuid.uuid4().hex
            now = datetime.datetime.now(datetime.timezone.utc)
            motion["created_at"] = now.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (now.microsecond // 1000)
            for axis in ("ax", "ay", "az", "gx", "gy", "gz"):
                motion[axis] = template[axis]
            say("merged %s into %s" % (template["base"].get("motion_id"), motion["motion_id"]))
            return self.reply(200, motion)
        if self.path == "/save_motions":
            for buffer in self.body()["motions"]:
                say("buffer %s (%s) tags=%s score=%s samples=%d extra=%s" % (
                    buffer.get("motion_id"), buffer.get("motion_name"), buffer.get("tags"), buffer.get("score"),
                    len(buffer.get("ax", [])), json.dumps(buffer.get("extra"), sort_keys=True)))
            return self.reply(200, {})
        if self.path == "/api/device":
            if self.session_user() is None:
                return self.reply(401)
            device = self.body()
            say("device %s (%s)" % (device.get("device_id"), device.get("device_name")))
            return self.reply(200, {})
        self.reply(404)


class ReadingHandler(socketserver.BaseRequestHandler):
    def handle(self):
        say("reading " + self.request[0].decode())


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the Kiwi server")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--data", default=os.path.join(here, "kiwi_data.json"))
    args = parser.parse_args()
    with open(args.data) as f:
        for user in json.load(f)["users"]:
            users[user["email"]] = user
    udp = socketserver.ThreadingUDPServer(("127.0.0.1", 4000), ReadingHandler)
    threading.Thread(target=udp.serve_forever, daemon=True).start()
    http = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    say("kiwi stub server on http://127.0.0.1:%d, udp 127.0.0.1:4000" % args.port)
    http.serve_forever()


if __name__ == "__main__":
    main()
