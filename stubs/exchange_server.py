#!/usr/bin/env python3
"""Stand-in for the vendor's exchange server, which cannot be had here.

It answers the two routes the app builds from catalog constant 100
(index.php?route=update/exchange and update/exchange2) with every task the app posts, and the
download sub-routes it appends (/get_image, /get_image_list, /download_offline_catalog,
/download_apk_update). Its state (customers, devices, sessions, orders and the status changes
waiting for a device) lives in one SQLite file; its sample catalog is the app's own catalog
schema and rows (src/main/sql/catalog.sql) plus the products the server added since.

    python3 stubs/exchange_server.py [--port 8181] [--data DIR] [--key ezcatalog-demo-key]

--port 0 takes a free port; the first line printed is "listening on PORT".
"""
import argparse
import hashlib
import io
import json
import os
import secrets
import sqlite3
import struct
import tempfile
import threading
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
APP_CATALOG_SQL = os.path.join(ROOT, "src", "main", "sql", "catalog.sql")
STATUS_WAITING_CLIENT = "Ожидает подтверждение клиента"  # as the app spells it (AppHelper.statusWaitingClient)
APK_VERSION = 2

STATE_SCHEMA = """
CREATE TABLE IF NOT EXISTS customers (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,
  email TEXT UNIQUE, password TEXT, city TEXT, phone TEXT, company TEXT, inn TEXT,
  price_type TEXT DEFAULT 'fprice', pricing TEXT DEFAULT '', discount_value REAL DEFAULT 0,
  right_locked INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS devices (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, type TEXT,
  session_id TEXT);
CREATE TABLE IF NOT EXISTS orders (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,
  device_id INTEGER, body TEXT);
CREATE TABLE IF NOT EXISTS order_events (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id INTEGER,
  device_id INTEGER, status_name TEXT, status_sign TEXT, comment TEXT, products TEXT,
  event_date TEXT, event_time TEXT, delivered INTEGER DEFAULT 0);
"""
SEED_CUSTOMERS = [
    # number, name, email, password, city, phone, company, inn, price_type, discount, right_locked
    ("C-001", "Иван Петров", "demo@example.com", "demo123", "Москва", "+7 900 000-00-01",
     "ООО «Ромашка»", "7701000001", "fprice_opt", 5.0, 0),
    ("C-002", "Анна Смирнова", "wait@example.com", "wait123", "Тверь", "+7 900 000-00-02",
     "", "", "fprice", 0.0, 1),
]
# Products the server's catalog has beyond the app's bundled one: its catalog differs, so the
# app is offered an update.
SERVER_PRODUCTS = [
    (107, "K-700", "М8, 50 шт", "Шайба увеличенная", "шайба увеличенная k-700", "", 200,
     "В наличии", "50", 50, 1.1, 0.9, 4),
]


class Store:
    def __init__(self, data_dir, key):
        self.key = key
        self.dir = data_dir
        self.lock = threading.Lock()
        self.db = sqlite3.connect(os.path.join(data_dir, "state.sqlite3"), check_same_thread=False)
        self.db.row_factory = sqlite3.Row
        self.db.executescript(STATE_SCHEMA)
        if not self.db.execute("SELECT count(*) FROM customers").fetchone()[0]:
            self.db.executemany(
                "INSERT INTO customers (number, name, email, password, city, phone, company, inn,"
                " price_type, discount_value, right_locked) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                SEED_CUSTOMERS)
        self.db.commit()
        self.base_url = ""

    def catalog_path(self):
        """Builds the server's catalog (the app's schema and rows, the server's additions, and
        constant 100 pointing back at this server) once per base URL."""
        path = os.path.join(self.dir, "catalog.sqlite3")
        marker = os.path.join(self.dir, "catalog.url")
        if os.path.exists(path) and open(marker).read() == self.base_url:
            return path
        if os.path.exists(path):
            os.remove(path)
        db = sqlite3.connect(path)
        with open(APP_CATALOG_SQL, encoding="utf-8") as f:
            db.executescript(f.read())
        for p in SERVER_PRODUCTS:
            db.execute("INSERT INTO products (_id, fnumber, fmodel, fname, fsearchtext, fimages, fstate,"
                       " fstatetext, fpack, fminorder, fprice, fprice_opt) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", p[:12])
            db.execute("INSERT INTO product_to_category VALUES (?, ?)", (p[0], p[12]))
            # fpcount counts the products of a category's whole branch: the category and its parents
            db.execute("WITH RECURSIVE up(id) AS (SELECT ? UNION SELECT fparent FROM category JOIN up ON _id=id)"
                       " UPDATE category SET fpcount=fpcount+1 WHERE _id IN up", (p[12],))
        db.execute("UPDATE const SET fvalue=? WHERE _id=100", (self.base_url,))
        db.execute("UPDATE const SET fvalue=? WHERE _id=101", (self.key,))
        db.commit()
        db.close()
        with open(marker, "w") as f:
            f.write(self.base_url)
        return path

    def catalog(self):
        db = sqlite3.connect(self.catalog_path())
        db.row_factory = sqlite3.Row
        return db

    def catalog_zip(self):
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
            info = zipfile.ZipInfo("catalog.sqlite3", date_time=(2026, 1, 1, 0, 0, 0))
            z.writestr(info, open(self.catalog_path(), "rb").read())
        return buf.getvalue()

    def thumb_size(self):
        db = self.catalog()
        consts = dict(db.execute("SELECT _id, fvalue FROM const WHERE _id IN (102, 103)").fetchall())
        db.close()
        return int(consts.get(102, 300)), int(consts.get(103, 300))

    def image_names(self, folder):
        db = self.catalog()
        if folder == "category":
            names = ["%d.jpg" % r[0] for r in db.execute("SELECT _id FROM category")]
        else:
            names = [n for r in db.execute("SELECT fimages FROM products WHERE fimages<>''")
                     for n in r[0].split(";") if n]
        db.close()
        return names


def png(width, height, seed):
    """A plain placeholder: one solid colour, from the name, at the asked size."""
    r, g, b = hashlib.md5(seed.encode()).digest()[:3]
    row = b"\x00" + bytes((r, g, b)) * width
    raw = row * height

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def apk():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr(zipfile.ZipInfo("META-INF/version", date_time=(2026, 1, 1, 0, 0, 0)), str(APK_VERSION))
    return buf.getvalue()


def customer_json(row):
    return {"number": row["number"], "name": row["name"], "email": row["email"], "city": row["city"],
            "phone": row["phone"], "company": row["company"], "inn": row["inn"],
            "price_type": row["price_type"], "pricing": row["pricing"],
            "discount_value": str(row["discount_value"]), "right_locked": str(row["right_locked"])}


class Handler(BaseHTTPRequestHandler):
    store = None

    def log_message(self, fmt, *args):
        pass

    def reply(self, body, ctype="application/json; charset=utf-8", cache=False):
        if isinstance(body, dict):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if cache:
            self.send_header("Cache-Control", "max-age=86400")
        self.end_headers()
        self.wfile.write(body)

    def fail(self, code, message):
        body = message.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def query(self):
        return {k: v[0] for k, v in parse_qs(self.path.partition("?")[2], keep_blank_values=True).items()}

    def do_GET(self):
        q = self.query()
        route = q.get("route", "")
        if q.get("pass") != self.store.key:
            return self.fail(403, "wrong key")
        sub = route.split("update/exchange", 1)[-1].lstrip("2")
        if sub == "/get_image":
            w, h = int(q.get("w", "-1")), int(q.get("h", "-1"))
            if w <= 0:
                w, h = 600, 600
            return self.reply(png(w, h, q.get("f", "") + "/" + q.get("n", "")), "image/png", cache=True)
        if sub == "/get_image_list":
            w, h = self.store.thumb_size()
            folder = q.get("f", "")
            files = {n: hashlib.md5(png(w, h, folder + "/" + n)).hexdigest() for n in self.store.image_names(folder)}
            return self.reply({"fileslist": files})
        if sub == "/download_offline_catalog":
            return self.reply(self.store.catalog_zip(), "application/zip")
        if sub == "/download_apk_update":
            return self.reply(apk(), "application/vnd.android.package-archive")
        return self.fail(404, "unknown route")

    def do_POST(self):
        length = int(self.headers.get("Content-Length", "0"))
        p = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True).items()}
        if not self.query().get("route", "").startswith("update/exchange"):
            return self.fail(404, "unknown route")
        if p.get("pass") != self.store.key:
            return self.reply({"error": True, "error_msg": "Неверный ключ доступа"})
        task = getattr(self, "task_" + p.get("task", ""), None)
        if task is None:
            return self.reply({"error": True, "error_msg": "Неизвестная задача"})
        with self.store.lock:
            self.reply(task(p, self.store.db))

    def find_customer(self, db, p):
        field = "phone" if p.get("search_key_field") == "1" else "email"
        return db.execute("SELECT * FROM customers WHERE %s=?" % field, (p.get("email", ""),)).fetchone()

    def task_customer_login(self, p, db):
        row = self.find_customer(db, p)
        if row is None or row["password"] != p.get("password"):
            return {"error": True, "error_msg": "Неверный логин или пароль"}
        return {"error": False, "customer_id": str(row["id"]), "customer": customer_json(row)}

    def task_customer_register(self, p, db):
        if self.find_customer(db, dict(p, search_key_field="0")) is not None:
            return {"error": True, "error_msg": "Пользователь с таким e-mail уже есть"}
        cur = db.execute("INSERT INTO customers (name, email, password, city, phone, company, inn,"
                         " right_locked) VALUES (?,?,?,?,?,?,?,1)",
                         tuple(p.get(k, "") for k in ("name", "email", "password", "city", "phone", "company", "inn")))
        db.execute("UPDATE customers SET number=? WHERE id=?", ("C-%03d" % cur.lastrowid, cur.lastrowid))
        db.commit()
        row = db.execute("SELECT * FROM customers WHERE id=?", (cur.lastrowid,)).fetchone()
        return {"error": False, "customer_id": str(row["id"]), "customer": customer_json(row)}

    def task_customer_check(self, p, db):
        row = db.execute("SELECT * FROM customers WHERE id=?", (p.get("sync_id", ""),)).fetchone()
        if row is None:
            return {"error": True, "error_msg": "Покупатель не найден"}
        return {"error": False, "customer": customer_json(row)}

    def task_device_register(self, p, db):
        session = secrets.token_hex(8)
        cur = db.execute("INSERT INTO devices (uid, type, session_id) VALUES (?,?,?)",
                         (p.get("dev_uid", ""), p.get("dev_type", ""), session))
        db.commit()
        return {"error": False, "device_id": str(cur.lastrowid), "session_id": session}

    def task_get_session_token(self, p, db):
        session = secrets.token_hex(8)
        cur = db.execute("UPDATE devices SET session_id=? WHERE id=?", (session, p.get("dev_id", "")))
        db.commit()
        if not cur.rowcount:
            return {"error": True, "error_msg": "Устройство не зарегистрировано"}
        return {"error": False, "session_id": session}

    def device(self, p, db, action):
        """The device, when dev_token is md5 of session_id:dev_uid:dev_id:ANDROID:action."""
        row = db.execute("SELECT id, uid, session_id FROM devices WHERE id=?", (p.get("dev_id", ""),)).fetchone()
        if row is None:
            return None
        expected = hashlib.md5(("%s:%s:%s:ANDROID:%s" % (row[2], row[1], row[0], action)).encode()).hexdigest()
        return row[0] if p.get("dev_token") == expected else None

    def task_device_sync(self, p, db):
        device_id = self.device(p, db, "device_sync")
        if device_id is None:
            return {"error": True, "error_msg": "Неверный токен устройства"}
        rows = db.execute("SELECT id, order_id, status_name, status_sign, comment, products, event_date,"
                          " event_time FROM order_events WHERE device_id=? AND delivered=0 ORDER BY id",
                          (device_id,)).fetchall()
        db.executemany("UPDATE order_events SET delivered=1 WHERE id=?", [(r[0],) for r in rows])
        db.commit()
        return {"error": False, "sync_data": [
            {"sync_type": "100", "sync_date": r[6], "sync_time": r[7], "order_id": str(r[1]),
             "status_name": r[2], "status_sign": r[3], "comment": r[4], "products": json.loads(r[5])}
            for r in rows]}

    def task_order_send(self, p, db):
        """Takes an order; the manager's invoice for it (the same lines) then waits for the device."""
        device_id = self.device(p, db, "order_send")
        if device_id is None:
            return {"error": True, "error_msg": "Неверный токен устройства"}
        try:
            order = json.loads(p.get("order", ""))
            lines = order["products"]
        except (ValueError, KeyError):
            return {"error": True, "error_msg": "Неверные данные заказа"}
        if not lines:
            return {"error": True, "error_msg": "В заказе нет товаров"}
        cur = db.execute("INSERT INTO orders (device_id, body) VALUES (?, ?)", (device_id, p["order"]))
        number = "EZ-%05d" % cur.lastrowid
        db.execute("UPDATE orders SET number=? WHERE id=?", (number, cur.lastrowid))
        invoice = [{"product_id": l["product_id"], "name": l["name"], "number": l["sku"], "model": l["model"],
                    "qty": l["qty"], "price": l["price"], "invoice_qty": l["qty"], "invoice_price": l["price"]}
                   for l in lines]
        db.execute("INSERT INTO order_events (order_id, device_id, status_name, status_sign, comment, products,"
                   " event_date, event_time) VALUES (?,?,?,?,?,?,date('now'),time('now'))",
                   (cur.lastrowid, device_id, STATUS_WAITING_CLIENT, "300", "Счёт выставлен", json.dumps(invoice)))
        db.commit()
        return {"error": False, "order_id": str(cur.lastrowid), "number": number}

    def task_get_products(self, p, db):
        cat = self.store.catalog()
        where = "FROM products p JOIN product_to_category c ON c.product_id=p._id WHERE c.category_id=?"
        total = cat.execute("SELECT count(*) " + where, (p.get("category_id", ""),)).fetchone()[0]
        rows = cat.execute("SELECT p.* " + where + " ORDER BY p._id LIMIT ? OFFSET ?",
                           (p.get("category_id", ""), int(p.get("limit", "50")), int(p.get("start", "0")))).fetchall()
        cat.close()
        return {"total": total, "products": [
            {"product_id": r["_id"], "name": r["fname"], "number": r["fnumber"], "model": r["fmodel"],
             "pack": r["fpack"], "minorder": r["fminorder"], "images": r["fimages"], "state": r["fstate"],
             "statetext": r["fstatetext"], "price": r["fprice"]} for r in rows]}

    def task_get_file_hash(self, p, db):
        name = p.get("filename", "")
        if name == "catalog.zip":
            return {"error": False, "hash": hashlib.md5(self.store.catalog_zip()).hexdigest()}
        if name == "catalog.apk":
            return {"error": False, "hash": APK_VERSION}
        return {"error": True, "error_msg": "Файл не найден"}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=int(os.environ.get("EXCHANGE_PORT", "8181")))
    parser.add_argument("--data", default=None, help="folder for the server's state (default: a new temporary one)")
    parser.add_argument("--key", default="ezcatalog-demo-key", help="the API key the app sends as pass")
    args = parser.parse_args()
    data = args.data or tempfile.mkdtemp(prefix="exchange-")
    os.makedirs(data, exist_ok=True)
    Handler.store = Store(data, args.key)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    Handler.store.base_url = "http://127.0.0.1:%d/" % server.server_address[1]
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
