#!/usr/bin/env python3
"""Stand-in for the report export server (see README.md), not compiled into the app.

Serves the given csv, xlsx or pdf files on 127.0.0.1 at
GET /api/gestiopt/v1/reports/exports/{job_id}/download, and prints each one's URL and the plan
JSON that GestiOptDownload.start takes.
Usage: export_server.py PORT TOKEN MEMBERSHIP_ID FILE...
"""
import datetime, hashlib, json, os, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MIME = {"csv": "text/csv", "xlsx": "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "pdf": "application/pdf"}
port, token, membership, paths = int(sys.argv[1]), sys.argv[2], sys.argv[3], sys.argv[4:]
reports = {}

for path in paths:
    with open(path, "rb") as f:
        body = f.read()
    job_id, report_id, fmt = str(uuid.uuid4()), str(uuid.uuid4()), os.path.splitext(path)[1][1:].lower()
    as_of = datetime.datetime.now(datetime.timezone.utc).replace(tzinfo=None)
    plan = {"job_id": job_id, "report_id": report_id, "as_of": as_of.isoformat(timespec="microseconds") + "Z",
            "expires_at": (as_of + datetime.timedelta(hours=24)).isoformat(timespec="microseconds") + "Z",
            "authz_epoch": 1, "format": fmt, "size": len(body), "sha256": hashlib.sha256(body).hexdigest(),
            "content_type": MIME[fmt], "filename": f"SaludDemo-transacciones-{report_id}.{fmt}"}
    route = f"/api/gestiopt/v1/reports/exports/{job_id}/download"
    reports[route] = (plan, body)
    print(path)
    print(f"  url:  http://127.0.0.1:{port}{route}")
    print(f"  plan: {json.dumps(plan)}", flush=True)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # keeps the connection open, as the app's client may reuse it

    def send(self, status, headers, body):
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.headers.get("Authorization") != f"Bearer {token}":
            status, code = 401, "UNAUTHENTICATED"
        elif self.headers.get("X-Membership-Id") != membership:
            status, code = 403, "FORBIDDEN"
        elif self.path not in reports:
            status, code = 404, "EXPORT_NOT_READY"
        else:
            plan, body = reports[self.path]
            return self.send(200, {"Content-Type": plan["content_type"], "X-Report-Id": plan["report_id"],
                                   "X-Export-Id": plan["job_id"], "X-Report-As-Of": plan["as_of"],
                                   "X-Authz-Epoch": str(plan["authz_epoch"])}, body)
        error = {"error": {"code": code, "request_id": str(uuid.uuid4())}}
        self.send(status, {"Content-Type": "application/json"}, json.dumps(error).encode())


ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
