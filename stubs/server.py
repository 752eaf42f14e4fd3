#!/usr/bin/env python3
"""Stand-in for the document server that the app polls: a small working replacement, not the
real server. It serves the /DocumentSignment/ calls of api/ApiService.kt from a data folder:

  DATA/packs/<sender>/<id>/*.pdf   a pack of documents sent for a sender, pending until signed
                                   (signature.png appears) or cancelled (a file "cancelled");
                                   removing the folder withdraws the pack
  DATA/ads/vertical/*, DATA/ads/horizontal/*   promotion images for each screen orientation
  DATA/colors.json                 the app's colour scheme (fields of entities/AppColorScheme);
                                   iconBase64 may be left out when DATA/icon.png or icon.svg exists

Usage: python3 stubs/server.py [--port 8080] [--data DIR] [--token edoc-token]
"""
import argparse
import base64
import hashlib
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# constants/DocumentState
NEW, SIGNING, SIGNED, CANCELLED = 0, 1, 2, 3
COLOR_FIELDS = ["primary", "secondary", "tetriary", "background", "onPrimary", "onSecondary",
                "onTetriary", "error", "onError", "warning", "onWarning", "border", "disabled",
                "onDisabled", "appBar", "dialog", "message", "text", "iconBase64"]

handed_out = set()  # packs handed out and not yet signed or cancelled


def pack_dir(data, pack):
    sender, pack_id = (pack or {}).get("sender", ""), (pack or {}).get("id", "")
    if not sender or not pack_id or "/" in sender + pack_id or sender.startswith(".") or pack_id.startswith("."):
        return None
    return os.path.join(data, "packs", sender, pack_id)


def state(data, pack):
    folder = pack_dir(data, pack)
    if folder is None or not os.path.isdir(folder) or os.path.exists(os.path.join(folder, "cancelled")):
        return CANCELLED
    if os.path.exists(os.path.join(folder, "signature.png")):
        return SIGNED
    return SIGNING if folder in handed_out else NEW


def files(folder, suffixes=None):
    if not os.path.isdir(folder):
        return []
    names = sorted(n for n in os.listdir(folder) if os.path.isfile(os.path.join(folder, n)))
    return [n for n in names if suffixes is None or n.lower().endswith(suffixes)]


def read_base64(path):
    with open(path, "rb") as f:
        return base64.b64encode(f.read()).decode()


def get_documents(data, body):
    pending = []
    for sender in body.get("senders") or []:
        root = os.path.join(data, "packs", str(sender))
        if pack_dir(data, {"sender": str(sender), "id": "x"}) is None or not os.path.isdir(root):
            continue
        for pack_id in os.listdir(root):
            pack = {"sender": sender, "id": pack_id}
            if os.path.isdir(pack_dir(data, pack)) and state(data, pack) in (NEW, SIGNING):
                pending.append((os.path.getmtime(pack_dir(data, pack)), sender, pack_id, pack))
    if not pending:
        return {"isSuccess": True, "errorMessage": None, "documents": None, "packInfo": None, "hasValue": False}
    pack = min(pending, key=lambda p: p[:3])[3]
    folder = pack_dir(data, pack)
    handed_out.add(folder)
    documents = [{"name": n, "content": read_base64(os.path.join(folder, n))} for n in files(folder, (".pdf",))]
    return {"isSuccess": True, "errorMessage": None, "documents": documents, "packInfo": pack, "hasValue": True}


def finish(data, body, name, content):
    pack = body.get("packInfo")
    if state(data, pack) not in (NEW, SIGNING):
        return {"isSuccess": False, "errorMessage": "Пакет не найден или уже не ожидает подписания"}
    folder = pack_dir(data, pack)
    with open(os.path.join(folder, name), "wb") as f:
        f.write(content)
    handed_out.discard(folder)
    return {"isSuccess": True, "errorMessage": None}


def ads(data, body, hashes_only):
    folder = os.path.join(data, "ads", "horizontal" if body.get("orientation") == 1 else "vertical")
    items = []
    for name in files(folder):
        with open(os.path.join(folder, name), "rb") as f:
            content = f.read()
        items.append({"ads": base64.b64encode(content).decode(), "hash": hashlib.sha256(content).hexdigest()})
    if hashes_only:
        return {"hashes": [item["hash"] for item in items], "isSuccess": True, "errorMessage": None}
    return {"ads": items, "isSuccess": True, "errorMessage": None}


def color_scheme(data):
    answer = {field: "" for field in COLOR_FIELDS}
    try:
        with open(os.path.join(data, "colors.json"), encoding="utf-8") as f:
            answer.update(json.load(f))
    except (OSError, ValueError) as e:
        answer.update(isSuccess=False, errorMessage=f"Цветовая схема недоступна: {e}")
        return answer
    for icon in ("icon.png", "icon.svg"):
        if not answer["iconBase64"] and os.path.isfile(os.path.join(data, icon)):
            answer["iconBase64"] = read_base64(os.path.join(data, icon))
    answer.update(isSuccess=True, errorMessage=None)
    return answer


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, payload):
        body = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_call(self, body):
        if self.headers.get("token") != self.server.token:
            return self.answer(401, {"isSuccess": False, "errorMessage": "Неверный токен"})
        data, call = self.server.data, self.path.split("?")[0]
        calls = {
            "/DocumentSignment/GetDocumentForSignature": lambda: get_documents(data, body),
            "/DocumentSignment/CheckDocumentState": lambda: {"state": state(data, body.get("packInfo"))},
            "/DocumentSignment/SendSignedDocument":
                lambda: finish(data, body, "signature.png", base64.b64decode(body.get("sign") or "")),
            "/DocumentSignment/CancelSigning": lambda: finish(data, body, "cancelled", b""),
            "/DocumentSignment/GetAdvertising": lambda: ads(data, body, False),
            "/DocumentSignment/GetAdvertisingHash": lambda: ads(data, body, True),
            "/DocumentSignment/GetAppColorScheme": lambda: color_scheme(data),
        }
        if call not in calls:
            return self.answer(404, {"isSuccess": False, "errorMessage": f"Нет метода {call}"})
        self.answer(200, calls[call]())

    def do_GET(self):
        self.handle_call({})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.answer(400, {"isSuccess": False, "errorMessage": "Тело запроса не JSON"})
        self.handle_call(body if isinstance(body, dict) else {})


def main():
    parser = argparse.ArgumentParser(description="Stand-in document server for the kiosk app")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "example"))
    parser.add_argument("--token", default="edoc-token", help="the token the app sends (R.string.access_token)")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data, server.token = os.path.abspath(args.data), args.token
    print(f"Document server stand-in on http://127.0.0.1:{args.port}/ serving {server.data}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
