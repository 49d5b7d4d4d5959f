# A stand-in for the conference server, which can't be had. It serves the events in stubs/events/
# over HTTPS 443, answers the network probe and the admin requests on HTTP 80 and reads the app's
# DataPacker frames on TCP 8090, all on 127.0.0.1. Python 3 standard library only.
# Run from the repo root: python3 stubs/server.py (prints "ready" once it listens).
import hashlib
import json
import os
import socketserver
import ssl
import struct
import subprocess
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STUBS = os.path.dirname(os.path.abspath(__file__))
EVENTS = os.path.join(STUBS, "events")
CONTENT = os.path.join(EVENTS, "content")  # the content tree every event shares
OUT = os.path.join(os.path.dirname(STUBS), "target", "server")
UPLOADS = os.path.join(OUT, "uploads")
MARKER_START, MARKER_END = 0x01234567, 0x89ABCDEF

lock = threading.Lock()
state = {"commands": [], "files": {}, "forms": [], "vars": []}
uploads = {}  # name -> bytearray of the FileMessage chunks joined so far
online = []  # sockets that sent "online" and are still open
current = {"event": None}  # the event /remote/event/content answered last


def event_dir(guid):
    path = os.path.join(EVENTS, guid)
    return path if guid.isalnum() and os.path.isfile(os.path.join(path, "settings.json")) else None


def read_json(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def content_files():
    """(path, mtime) of every content file; ondemand/ files are fetched one by one instead."""
    for root, _, names in os.walk(CONTENT):
        for name in names:
            full = os.path.join(root, name)
            rel = os.path.relpath(full, CONTENT).replace(os.sep, "/")
            if not rel.startswith("ondemand/"):
                yield rel, int(os.path.getmtime(full))


def answer_auth(auth):
    guid = current["event"]
    if not auth or guid is None:
        return ""
    path = os.path.join(EVENTS, guid, "vars.json")
    time = int(os.path.getmtime(path))
    with lock:
        sent = list(state["vars"])
    device_id = hashlib.sha1(auth.encode()).hexdigest()[:16]
    return json.dumps({"device_id": device_id, "vars": [[k, time, v] for k, v in read_json(path)] + sent})


class Handler(BaseHTTPRequestHandler):
    timeout = 30

    def setup(self):
        super().setup()
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()

    def reply(self, code, body="", headers=()):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path == "/generate_204":
            self.reply(204)
        elif url.path == "/remote/event/content":
            path = event_dir(q.get("eventGUID", ""))
            if path:
                current["event"] = q["eventGUID"]
            self.reply(200, json.dumps(read_json(os.path.join(path, "settings.json"))) if path else "")
        elif url.path == "/remote/auth":
            self.reply(200, answer_auth(q.get("auth", "")))
        elif url.path == "/remote/update":
            self.update(q)
        elif url.path == "/admin/state":
            with lock:
                self.reply(200, json.dumps(state), [("Content-Type", "application/json")])
        elif url.path == "/admin/send":
            data = json.dumps({"command": q.get("command", "")}).encode()
            sent = 0
            with lock:
                for sock in list(online):
                    try:
                        sock.sendall(data)
                        sent += 1
                    except OSError:
                        online.remove(sock)
            self.reply(200, "sent %s to %d sockets" % (data.decode(), sent))
        elif url.path == "/admin/reset":
            with lock:
                for key in ("commands", "forms", "vars"):
                    state[key].clear()
                state["files"].clear()
                uploads.clear()
                current["event"] = None
                for name in os.listdir(UPLOADS):
                    os.remove(os.path.join(UPLOADS, name))
            self.reply(200, "reset")
        else:
            self.reply(404)

    def update(self, q):
        if not q.get("auth"):  # every event shares one content tree
            return self.reply(403)
        action = q.get("action")
        if action == "list":
            date = int(q.get("date") or 0)
            files = list(content_files())
            changed = [rel for rel, mtime in files if mtime > date]
            newest = max([date] + [mtime for _, mtime in files])
            return self.reply(200, json.dumps({"date": newest, "files": changed}))
        name = q.get("file", "")
        path = os.path.join(CONTENT, "ondemand", name) if action == "ondemand" else os.path.join(CONTENT, name)
        if ".." in name.split("/") or not os.path.isfile(path):
            return self.reply(404)
        with open(path, "rb") as f:
            data = f.read()
        if action == "download":
            self.reply(200, data)
        elif int(os.path.getmtime(path)) > int(q.get("date") or 0):
            self.reply(200, data, [("X-Date", str(int(os.path.getmtime(path))))])
        else:
            self.reply(200)

    def do_POST(self):
        kind = urlsplit(self.path).path.rsplit("/", 1)[-1]
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        if kind not in ("email", "sms", "push"):
            return self.reply(404)
        with lock:
            state["forms"].append({"path": "/remote/" + kind, "form": form})
        shown = "&".join("%s=%s" % (k, v) for k, v in form.items() if k != "auth")
        self.reply(200, "sent %s %s" % (kind, shown))


class Frames(socketserver.StreamRequestHandler):
    """Reads DataPacker frames: MARKER_START, a CoreMessage, MARKER_END, all little-endian."""

    def take(self, n):
        data = self.rfile.read(n)
        if len(data) < n:
            raise EOFError
        return data

    def value(self, kind):
        # writeValue: a presence byte, then the value; strings and byte arrays carry an int length
        if self.take(1) == b"\0":
            return None
        if kind == "long":
            return struct.unpack("<q", self.take(8))[0]
        if kind == "byte":
            return self.take(1)[0]
        if kind == "bool":
            return self.take(1) != b"\0"
        return self.take(struct.unpack("<i", self.take(4))[0])

    def message(self):
        # BaseMessage.pack: a presence byte, the type key, then the fields in packFields order
        if self.take(1) == b"\0":
            return None
        key = self.value("byte")
        if key == 0:  # CoreMessage: time, guid, response flag, nested message
            self.value("long"), self.value("bytes"), self.value("bool")
            return self.message()
        if key == 1:  # CommandMessage: data, "eventGuid.participantGuid"
            data = self.value("bytes").decode("utf-8")
            self.value("bytes")
            return "command", data
        if key == 2:  # FileMessage: "", name, data, -size (first chunk) or offset, identity
            self.value("bytes")
            name = os.path.basename(self.value("bytes").decode("utf-8"))
            data, position = self.value("bytes"), self.value("long")
            self.value("bytes")
            return "file", name, data, position
        raise EOFError

    def handle(self):
        try:
            while struct.unpack("<I", self.take(4))[0] == MARKER_START:
                message = self.message()
                if struct.unpack("<I", self.take(4))[0] != MARKER_END:
                    break
                if message and message[0] == "command":
                    self.command(message[1])
                elif message:
                    self.file(*message[1:])
        except EOFError:
            pass
        finally:
            with lock:
                if self.request in online:
                    online.remove(self.request)

    def command(self, data):
        try:
            command = json.loads(data)
        except ValueError:
            command = data
        with lock:
            state["commands"].append(command)
            name = command.get("command") if isinstance(command, dict) else None
            if name == "online":
                online.append(self.request)
            elif name == "data_remote":
                state["vars"].extend([key, int(time), str(value)] for key, time, value in command["data"])
        if name == "register":
            self.request.sendall(b'{"command":"update"}')

    def file(self, name, data, position):
        with lock:
            joined = uploads.setdefault(name, bytearray())
            offset = max(position, 0)
            if position < 0:
                del joined[-position:]
            if len(joined) < offset + len(data):
                joined.extend(bytes(offset + len(data) - len(joined)))
            joined[offset:offset + len(data)] = data
            state["files"][name] = len(joined)
            with open(os.path.join(UPLOADS, name), "wb") as f:
                f.write(joined)


class TCPServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def make_certificate():
    """Made once; a restart keeps it, so test JVMs that already trust it go on working."""
    os.makedirs(UPLOADS, exist_ok=True)
    cert, key, store = (os.path.join(OUT, name) for name in ("cert.pem", "key.pem", "truststore.p12"))
    if os.path.exists(store):
        return cert, key
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1", "-keyout", key, "-out", cert],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-storetype", "PKCS12", "-keystore", store,
                    "-storepass", "changeit", "-alias", "server", "-file", cert], check=True, capture_output=True)
    return cert, key


def main():
    cert, key = make_certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    https = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    https.socket = context.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    servers = [https, ThreadingHTTPServer(("127.0.0.1", 80), Handler), TCPServer(("127.0.0.1", 8090), Frames)]
    threads = [threading.Thread(target=server.serve_forever) for server in servers]
    for thread in threads:
        thread.start()
    print("ready", flush=True)
    for thread in threads:
        thread.join()


if __name__ == "__main__":
    main()
