#!/usr/bin/env python3
"""Stand-in for the ScanCentral Controller, and for the SSC server's answer with the Controller URL.

Not the real servers: a small HTTP server on 127.0.0.1 for trying the launcher and the installer here.
It serves the client packages <version>.zip found in --packages:
  .../update/check?force=&standalone=&version=   update type and version as properties
  .../update/install?scaVersion=                  the version to install, as properties
  .../update/download?version=                    the package
  .../update/checksum?version=                    its SHA-256
  .../api/v1/scancentral/ctrl-url                 (SSC) the Controller URL, for "Authorization: Bearer <ssc token>"
Controller requests need the client token in the fortify-client header or the worker token in the
fortify-worker header, else 401. A request with an absolute URL, as sent to an HTTP proxy, is
answered the same way.
Usage: controller.py --port P --packages DIR [--client-token T] [--worker-token T] [--ssc-token T]
       [--min-version V] [--ctrl-url URL]
"""
import argparse
import hashlib
import http.server
import os
import re
import urllib.parse


def key(version):
    return tuple(int(n) for n in re.findall(r"\d+", version))


def newest(versions, like=None):
    """The newest version, or the newest with the major.minor of `like`."""
    offered = [v for v in versions if like is None or key(v)[:2] == key(like)[:2]]
    return max(offered, key=key) if offered else None


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        action = url.path.rstrip("/").split("/")[-1]
        if action == "ctrl-url":
            if self.headers.get("Authorization") != "Bearer " + args.ssc_token:
                return self.answer(401, "wrong SSC token")
            return self.answer(200, args.ctrl_url or "http://127.0.0.1:%d" % server.server_port)
        if not self.authorized():
            return self.answer(401, "wrong token")
        versions = [f[:-4] for f in os.listdir(args.packages) if f.endswith(".zip")]
        if action == "check":
            client = query.get("version")
            below = lambda v: client is None or key(client) < key(v)
            candidate = newest(versions, None if query.get("standalone") != "false" or client is None else client)
            if candidate and (query.get("force") == "true" or (args.min_version and below(args.min_version))):
                return self.update_info("REQUIRED", candidate)
            return self.update_info("OPTIONAL" if candidate and below(candidate) else "NONE", candidate)
        if action == "install":
            candidate = newest(versions, query.get("scaVersion"))
            return self.update_info("REQUIRED" if candidate else "NONE", candidate)
        if action in ("download", "checksum") and query.get("version") in versions:
            with open(os.path.join(args.packages, query["version"] + ".zip"), "rb") as f:
                data = f.read()
            return self.answer(200, data if action == "download" else hashlib.sha256(data).hexdigest())
        self.answer(404, "not found")

    def authorized(self):
        if "fortify-worker" in self.headers:
            return self.headers["fortify-worker"] == args.worker_token
        return self.headers.get("fortify-client") == args.client_token

    def update_info(self, update_type, version):
        body = "updateType=%s\n" % update_type
        self.answer(200, body + ("version=%s\n" % version if update_type != "NONE" else ""))

    def answer(self, status, body):
        data = body if isinstance(body, bytes) else body.encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, required=True)
parser.add_argument("--packages", required=True)
parser.add_argument("--client-token", default="client-token")
parser.add_argument("--worker-token", default="worker-token")
parser.add_argument("--ssc-token", default="ssc-token")
parser.add_argument("--min-version")
parser.add_argument("--ctrl-url")
args = parser.parse_args()
server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print("Controller stand-in listening on http://127.0.0.1:%d" % server.server_port, flush=True)
server.serve_forever()
