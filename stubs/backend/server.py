#!/usr/bin/env python3
"""
Stand-in for the app's back-end (the code names https://saas.pedidos.example/), for local runs
and tests only. Plain Python 3. Start: python3 stubs/backend/server.py [port]  (default 8080,
listens on 127.0.0.1). Point the app at it with -Dpedidos.server=http://127.0.0.1:8080/

Data lives in data.json beside this file (copied from seed.json on first start, re-read on each
request, written after each change); received photos go to photos/. Both are git-ignored.

One endpoint: POST <base>android_pedidos_in?IMEI=<imei>, JSON body. The body may hold several of
the keys below; each key is answered under the same key, next to "result":"1".
  {"update": {}}  -> every section UtilParse parses, under the parse method's name:
      "config" (ui_config object), "user_location" {"lat","lng"}, "clients", "visits" (today's,
      "d":"yyyy-MM-dd"), "closed_orders", "products" ("f" is a full image URL), "products_families",
      "price_lists", "stats" {"extern_sales_money","extern_sales_pos","route_start_time" (epoch
      ms)}, "stages", "dispatch_statuses", "payment_methods", "reasons_for_not_buying" [strings].
  {"orders": [Order.getJSON()...]}         -> {"orders": [server id of each, same positions]}
      "id" > 0 and known updates that order, else a new id is given.
  {"deleted_orders": [{"id": server id, "lid": local id}...]}  (other keys ignored)
                                           -> {"deleted_orders": [local ids deleted]}
  {"clients": [Client.getJSON()...]}       -> {"clients": [new server ids, same positions]}
  {"deleted_clients": [server ids...]}     -> {"deleted_clients": [server ids deleted]}
  {"visit_points": [Visit.Point.getJSON()...]}  (done points, "id" = point's server id; "id" 0
      is a delivery by barcode, outside any visit: kept in "barcode_deliveries")
                                           -> {"visit_points": [ids of the visits they belong to,
                                               0 for barcode deliveries]}
  {"photo": {"type": "PHOTO"|"SIGNATURE", "visit_point": server id, "data": base64 JPEG}}
                                           -> {"photo": id of the stored photo}
  {"closed_orders": client id}            -> {"closed_orders": [its closed orders, as in update]}
  {"optimize": {"p": [client ids], "start": [lat, lng]}}  ("start" optional)
                                           -> {"optimized": [indexes into "p", nearest next]}
Error (bad body, unknown request, bad field): {"result": "0", "error": "<text>"}, HTTP 200.
GET <base>img/<file>: a solid-colour PNG for each logo / product image named in the data.
"""
import base64
import json
import math
import os
import struct
import sys
import time
import zlib
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
SEED, DATA, PHOTOS = (os.path.join(HERE, n) for n in ("seed.json", "data.json", "photos"))
ENDPOINT = "android_pedidos_in"


class BadRequest(Exception):
    pass


def load():
    path = DATA if os.path.exists(DATA) else SEED
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def save(data):
    with open(DATA + ".tmp", "w", encoding="utf-8") as f:
        json.dump(data, f, ensure_ascii=False, indent=1)
    os.replace(DATA + ".tmp", DATA)


def day(offset=0):
    return (date.today() + timedelta(days=offset)).isoformat()


def order_date(o):
    # Seed orders keep a day offset ("dd") and time ("t"), so they stay recent
    return o["d"] if "d" in o else day(o["dd"]) + " " + o["t"]


def next_id(items):
    return max([x["id"] for x in items] + [0]) + 1


def find(items, item_id):
    return next((x for x in items if x["id"] == item_id), None)


def num(value, what):
    if isinstance(value, bool) or not isinstance(value, (int, float)):
        raise BadRequest("bad " + what)
    return value


def put_orders(data, orders):
    ids = []
    for o in orders:
        if not isinstance(o, dict) or not isinstance(o.get("i"), list):
            raise BadRequest("bad order")
        num(o.get("c"), "order client")
        try:
            datetime.strptime(o.get("d", ""), "%Y-%m-%d %H:%M:%S")
        except (TypeError, ValueError):
            raise BadRequest("bad order date")
        prices = find(data["price_lists"], o.get("pl")) or {"p": []}
        items = []
        for it in o["i"]:
            price = it.get("p")
            if price is None:  # no price sent: the order's price list gives it
                price = next((x["p"] for x in prices["p"] if x["id"] == it.get("id")), 0)
            items.append({"id": num(it.get("id"), "item product"),
                          "q": num(it.get("q"), "item quantity"), "p": num(price, "item price")})
        rec = {k: o[k] for k in ("c", "d", "cld", "rnb", "pl", "lat", "lng") if o.get(k) is not None}
        if o.get("note") is not None:
            rec["nt"] = o["note"]
        rec["i"] = items
        old = find(data["orders"], o.get("id")) if o.get("id") else None
        if old:
            rec.update({k: old[k] for k in ("id", "e", "cr") if old.get(k) is not None})
            data["orders"][data["orders"].index(old)] = rec
        else:
            rec.update(id=next_id(data["orders"]), e=data["stages"][0]["id"])
            data["orders"].append(rec)
        ids.append(rec["id"])
    return ids


def delete_orders(data, entries):
    done = []
    for e in entries:
        if not isinstance(e, dict):
            raise BadRequest("bad deleted order")
        server_id, local_id = num(e.get("id"), "order id"), num(e.get("lid"), "order lid")
        data["orders"] = [o for o in data["orders"] if o["id"] != server_id]
        done.append(local_id)
    return done


def put_clients(data, clients):
    ids = []
    for c in clients:
        if not isinstance(c, dict) or not isinstance(c.get("c"), str) or not isinstance(c.get("n"), str):
            raise BadRequest("bad client")
        rec = {"id": next_id(data["clients"]), "c": c["c"], "r": c["n"],
               "la": num(c.get("lat"), "client lat"), "lo": num(c.get("lng"), "client lng"),
               "d": c.get("d") or "", "cns": time.strftime("%Y-%m-%d %H:%M:%S")}
        if c.get("nt"):
            rec["nt"] = c["nt"]
        data["clients"].append(rec)
        ids.append(rec["id"])
    return ids


def delete_clients(data, ids):
    ids = [num(i, "client id") for i in ids]
    data["clients"] = [c for c in data["clients"] if c["id"] not in ids]
    for v in data["visits"]:
        v["p"] = [p for p in v["p"] if p["c"] not in ids]
    return ids


def put_visit_points(data, points):
    visit_ids = []
    for p in points:
        if not isinstance(p, dict) or not isinstance(p.get("dt"), str):
            raise BadRequest("bad visit point")
        delivery = {k: p.get(k) for k in ("st", "pm", "sn", "nt", "bc", "c1", "c2", "c3", "la", "lo", "dt")}
        if p.get("id") == 0:
            data.setdefault("barcode_deliveries", []).append(delivery)
            if 0 not in visit_ids:
                visit_ids.append(0)
        for v in data["visits"]:
            point = find(v["p"], p.get("id"))
            if point:
                point["delivery"] = delivery
                if v["id"] not in visit_ids:
                    visit_ids.append(v["id"])
    return visit_ids


def put_photo(data, photo):
    if not isinstance(photo, dict) or photo.get("type") not in ("PHOTO", "SIGNATURE"):
        raise BadRequest("bad photo type")
    vp = num(photo.get("visit_point"), "photo visit point")
    if not any(find(v["p"], vp) for v in data["visits"]):
        raise BadRequest("unknown visit point")
    try:  # Android's Base64.DEFAULT breaks lines: non-alphabet characters are skipped
        content = base64.b64decode(photo.get("data") if isinstance(photo.get("data"), str) else "")
    except ValueError:
        content = b""
    if not content:
        raise BadRequest("bad photo data")
    rec = {"id": next_id(data["photos"]), "type": photo["type"], "visit_point": vp}
    rec["file"] = "%d_%s_%d.jpg" % (rec["id"], rec["type"], vp)
    os.makedirs(PHOTOS, exist_ok=True)
    with open(os.path.join(PHOTOS, rec["file"]), "wb") as f:
        f.write(content)
    data["photos"].append(rec)
    return rec["id"]


def distance(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * math.asin(math.sqrt(h))


def optimize(data, req):
    if not isinstance(req, dict) or not isinstance(req.get("p"), list):
        raise BadRequest("bad optimize")
    coords = {c["id"]: (c["la"], c["lo"]) for c in data["clients"]}
    known = [i for i, cid in enumerate(req["p"]) if cid in coords]
    unknown = [i for i in range(len(req["p"])) if i not in known]  # no coordinates: kept last
    start = req.get("start")
    if isinstance(start, list) and len(start) == 2:
        here = (num(start[0], "start"), num(start[1], "start"))
    elif known:
        here = coords[req["p"][known[0]]]
    result = []
    while known:
        nearest = min(known, key=lambda i: distance(here, coords[req["p"][i]]))
        known.remove(nearest)
        result.append(nearest)
        here = coords[req["p"][nearest]]
    return result + unknown


def order_total(o):
    return sum(it["q"] * it["p"] for it in o["i"])


def closed_orders(data, client=None):
    closed = []
    for o in data["orders"]:
        if o.get("cld") and not o.get("rnb") and client in (None, o["c"]):
            rec = {k: o[k] for k in ("id", "c", "e", "nt", "pl", "cr", "i") if o.get(k) is not None}
            rec["d"] = order_date(o)
            closed.append(rec)
    return closed


def update(data, img_base):
    today = day()
    visits = [{"id": v["id"], "d": day(v["dd"]),
               "p": [{"id": p["id"], "c": p["c"], "o": p["o"],
                      "sent": p.get("delivery", {}).get("dt", "")[:10] == day(v["dd"])}
                     for p in v["p"]]} for v in data["visits"]]
    products = [dict(p, f=img_base + p["f"]) if p.get("f") else p for p in data["products"]]
    stats = data["stats"]
    my_sales = sum(order_total(o) for o in data["orders"]
                   if order_date(o)[:10] == today and not o.get("rnb"))
    route_start = datetime.strptime(today + " " + stats["route_start"], "%Y-%m-%d %H:%M")
    return {
        "config": data["ui_config"],
        "user_location": data["location"],
        "clients": data["clients"],
        "visits": visits,
        "closed_orders": closed_orders(data),
        "products": products,
        "products_families": data["families"],
        "price_lists": data["price_lists"],
        "stats": {"extern_sales_money": sum(stats["other_sellers_sales"]),
                  "extern_sales_pos": 1 + sum(1 for s in stats["other_sellers_sales"] if s > my_sales),
                  "route_start_time": int(route_start.timestamp() * 1000)},
        "stages": data["stages"],
        "dispatch_statuses": data["dispatch_statuses"],
        "payment_methods": data["payment_methods"],
        "reasons_for_not_buying": data["reasons_for_not_buying"],
    }


# Uploads first, so that an "update" in the same body already sees them
HANDLERS = [("deleted_clients", delete_clients), ("clients", put_clients), ("orders", put_orders),
            ("deleted_orders", delete_orders), ("visit_points", put_visit_points),
            ("photo", put_photo), ("optimize", optimize),
            ("closed_orders", lambda data, c: closed_orders(data, num(c, "client id")))]


def png(name, size=64):
    h = zlib.crc32(name.encode())
    rgb = bytes(60 + (h >> s & 0xff) * 150 // 255 for s in (16, 8, 0))
    raw = (b"\0" + rgb * size) * size

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    note = ""

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (time.strftime("%H:%M:%S"), fmt % args, self.note))

    def reply(self, code, body, kind="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urlparse(self.path).path
        name = path.rsplit("/img/", 1)[1] if "/img/" in path else None
        data = load()
        names = {c.get("i") for c in data["clients"]} | {p.get("f") for p in data["products"]}
        if name and name in names:
            self.reply(200, png(name), "image/png")
        else:
            self.reply(404, b'{"result":"0","error":"not found"}')

    def do_POST(self):
        path = urlparse(self.path).path
        if not path.endswith("/" + ENDPOINT):
            return self.reply(404, b'{"result":"0","error":"not found"}')
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
            if not isinstance(body, dict):
                raise BadRequest("body is not a JSON object")
            self.note = ",".join(body)
            data = load()
            answer = {"result": "1"}
            for key, handler in HANDLERS:
                if key in body:
                    if key not in ("photo", "optimize", "closed_orders") and not isinstance(body[key], list):
                        raise BadRequest(key + " is not a list")
                    answer[key] = handler(data, body[key])
            if "update" in body:
                host = self.headers.get("Host") or "%s:%d" % self.server.server_address
                answer.update(update(data, "http://%s%simg/" % (host, path[:-len(ENDPOINT)])))
            if "optimize" in answer:  # PointOptimizer reads "optimized"
                answer["optimized"] = answer.pop("optimize")
            if len(answer) == 1:
                raise BadRequest("unknown request")
            if set(body) - {"update", "optimize", "closed_orders"}:
                save(data)
        except Exception as e:  # a body of another shape: answered as an error, nothing saved
            answer = {"result": "0", "error": str(e) or type(e).__name__}
        self.reply(200, json.dumps(answer, ensure_ascii=False).encode("utf-8"))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    if not os.path.exists(DATA):
        save(load())
    sys.stderr.write("back-end stand-in on http://127.0.0.1:%d/\n" % port)
    HTTPServer.request_queue_size = 32  # image loads come in bursts
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
