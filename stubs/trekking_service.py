#!/usr/bin/env python3
# A small working stand-in for the trekking service the app talks to, written from the calls
# APIClient.kt makes (plus Manager, Directory, WeatherActivity and MapActivity, which read the
# answers). It keeps everything in memory: users and API tokens, sign-in sessions, objects,
# comments, photos (with their bytes), the changes flow, weather and two offline maps (osmdroid
# SQLite tile archives of plain placeholder tiles built at start-up).
#
#   python3 stubs/trekking_service.py [--port 8090] [--host 127.0.0.1] [-v]
#
# URL layout (base http://HOST:PORT/api/, the app's api_end_point):
#   GET  /api/                                   connection check
#   GET  /api/profile/                           the X-API-Auth token's user
#   POST /api/login/d/getapiauthstart/           opens a sign-in session
#   POST /api/login/d/exchangeapisessiontoken/   token, secret -> status.ready (+ new API token)
#   GET  /auth/<session token>                   sign-in page: signs the demo user in
#   GET  /api/browse/v/changes/<since>/?limit=N  changes flow
#   GET  /api/weather/   GET /api/weather/v/view/<pointid>/
#   GET  /api/def/v/defaults/   GET /api/def/v/offlinemaps/
#   POST /api/map/d/{add | update/<id> | delete/<id> | comment[/<id>] | updatephoto/<id>
#                    | uploadphoto | deletephoto/<id>}/
#   GET  /api/map/v/photo/<id>/?thumb=N          photo bytes
#   GET  /maps/<mapid>.sqlite   GET /icons/<iconid>.png
import argparse, datetime, json, math, random, re, secrets, sqlite3, struct, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from zoneinfo import ZoneInfo

TZ = ZoneInfo("Europe/Kiev")  # the app's service_timezone string
START = (48.161, 24.5)        # Global.kt GEO_START_LATITUDE / GEO_START_LONGITUDE
KINDS = {"usefulbuilding", "rescuepost", "guide", "watersource", "lake", "mount",
         "placeofinterest", "pasture", "dangerplace", "kampplace"}
REGION = [[48.30, 24.35], [48.30, 24.65], [48.20, 24.80], [48.05, 24.75], [48.02, 24.45],
          [48.12, 24.30]]
TEST_LOCATIONS = [[48.160, 24.500, "Hoverla summit"], [48.162, 24.536, "Zaroslyak hut"],
                  [48.922, 24.711, "Ivano-Frankivsk (outside the region)"],
                  [50.450, 30.523, "Kyiv (outside the region)"]]
AREAS = {1: "Chornohora", 2: "Svydovets", 3: "Gorgany"}
WEATHER_POINTS = {  # id: (areaid, title, lat, lng, altitude)
    "11": (1, "Hoverla", 48.160, 24.500, 2061), "12": (1, "Zaroslyak", 48.162, 24.536, 1290),
    "21": (2, "Blyznytsia", 48.214, 24.243, 1881), "31": (3, "Syvulia", 48.550, 24.120, 1836)}
TILE_SOURCE = "4uMaps"        # MapActivity: XYTileSource("4uMaps", 9, 15, 256, ".jpg", ...)
MAPS = [  # id, title, description, zooms, (south, west, north, east)
    ("hoverla", "Hoverla and Zaroslyak", "Detailed map around Hoverla, zoom 9-15",
     range(9, 16), (48.13, 24.46, 48.19, 24.56)),
    ("chornohora", "Chornohora overview", "The whole region at low detail, zoom 9-12",
     range(9, 13), (48.02, 24.30, 48.30, 24.80))]
MAP_VERSION = "2024-06-01"


class ApiError(Exception):
    def __init__(self, message, status="error"):
        super().__init__(message)
        self.status = status


def png(width, height, rgb):
    """A solid-colour RGB PNG built with zlib."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def tile_xy(lat, lng, z):
    n = 2 ** z
    x = int((lng + 180.0) / 360.0 * n)
    y = int((1.0 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2.0 * n)
    return x, y


def build_tile_archive(zooms, bbox):
    """osmdroid DatabaseFileArchive / SqlTileWriter layout: tiles(key, provider, tile, expires),
    key = ((z << z) + x << z) + y, provider = the tile source name."""
    south, west, north, east = bbox
    db = sqlite3.connect(":memory:")
    db.execute("CREATE TABLE tiles (key INTEGER, provider TEXT, tile BLOB, expires INTEGER, "
               "PRIMARY KEY (key, provider))")
    palette = [(205, 225, 190), (185, 210, 170), (225, 215, 185), (200, 200, 215)]
    cache = {}
    for z in zooms:
        x0, y0 = tile_xy(north, west, z)
        x1, y1 = tile_xy(south, east, z)
        for x in range(x0, x1 + 1):
            for y in range(y0, y1 + 1):
                colour = palette[(x + y + z) % len(palette)]
                tile = cache.setdefault(colour, png(256, 256, colour))
                db.execute("INSERT INTO tiles VALUES (?, ?, ?, NULL)",
                           (((z << z) + x << z) + y, TILE_SOURCE, tile))
    db.commit()
    data = db.serialize()
    db.close()
    return data


def in_region(lat, lng):
    inside, j = False, len(REGION) - 1
    for i in range(len(REGION)):
        (ay, ax), (by, bx) = REGION[i], REGION[j]
        if (ay > lat) != (by > lat) and lng < (bx - ax) * (lat - ay) / (by - ay) + ax:
            inside = not inside
        j = i
    return inside


def distance_km(lat1, lng1, lat2, lng2):
    dy = (lat2 - lat1) * 111.2
    dx = (lng2 - lng1) * 111.2 * math.cos(math.radians(lat1))
    return math.hypot(dx, dy)


def elevation(lat, lng):
    """A made-up terrain: Hoverla (2061 m, the start point) falling off by 110 m per km."""
    return max(400, int(2061 - 110 * distance_km(lat, lng, *START)))


def local_time(ts):
    return datetime.datetime.fromtimestamp(ts, TZ).strftime("%Y-%m-%d %H:%M:%S")


class Store:
    def __init__(self):
        self.lock = threading.RLock()
        self.users = {7: {"id": "7", "name": "Demo Hiker", "email": "demo.hiker@example.org"},
                      12: {"id": "12", "name": "Olena Guide", "email": "olena.guide@example.org"}}
        self.demo_user = 7
        self.tokens = {}      # API token -> user id
        self.sessions = {}    # sign-in session token -> {secret, user, apitoken}
        self.objects, self.comments, self.photos = {}, {}, {}
        self.photo_bytes = {}  # photo id -> (bytes, solid colour or None)
        self.events = []
        self.last_ts = 0
        self.next_id = 100
        self.maps = {}
        for mid, title, desc, zooms, bbox in MAPS:
            self.maps[mid] = {"title": title, "description": desc,
                              "data": build_tile_archive(zooms, bbox)}
        self.seed()

    # -- bookkeeping --------------------------------------------------------------------------
    def new_id(self):
        self.next_id += 1
        return str(self.next_id)

    def event(self, kind, eventtype, item_id, userid, obj, ts=None):
        """Every event gets its own timestamp, strictly after the previous one, so that a page
        ending at updatetime T continues exactly with the events after T."""
        ts = max(int(time.time()) if ts is None else ts, self.last_ts + 1)
        self.last_ts = ts
        self.events.append({"id": item_id, "kind": kind, "updatetimestamp": ts, "userid": userid,
                            "eventtype": eventtype, "object": dict(obj) if obj else None})
        return ts

    def seed(self):
        ts = int(time.time()) - 3 * 86400
        for uid, user in self.users.items():
            ts = self.event("userprofile", "create", user["id"], uid, user, ts)
        ts = self.event("areas", "create", "areas", 12,
                        {"areas": {str(k): v for k, v in AREAS.items()}}, ts + 60)
        other = 12
        seeds = [
            ("mount", "Hoverla summit", "The highest point of Ukraine, 2061 m. Wide views.",
             48.1600, 24.5000, 1),
            ("usefulbuilding", "Zaroslyak hut", "Year-round hut with beds and a canteen.",
             48.1620, 24.5360, 1),
            ("rescuepost", "Rescue post at Zaroslyak", "Mountain rescue service, staffed in season.",
             48.1632, 24.5385, 1),
            ("watersource", "Spring on the western trail", "Cold spring, reliable all summer.",
             48.1585, 24.5180, 1),
            ("kampplace", "Tent site by the stream", "Flat meadow near the stream, fire pit.",
             48.1540, 24.5270, 1),
            ("dangerplace", "Steep scree slope", "Loose stones; keep to the marked path in fog.",
             48.1560, 24.5050, 1),
            ("lake", "Nesamovyte lake", "Small glacial lake under Turkul.", 48.1260, 24.5430, 1)]
        created = []
        for kind, title, desc, lat, lng, area in seeds:
            ts += 60
            obj = {"id": self.new_id(), "title": title, "description": desc, "kind": kind,
                   "latitude": lat, "longitude": lng, "addedby": other,
                   "whenadded": local_time(ts), "sealevel": elevation(lat, lng), "areaid": area}
            self.objects[obj["id"]] = obj
            ts = self.event("object", "create", obj["id"], other, obj, ts)
            created.append(obj)
        hut, top = created[1], created[0]
        for obj, text in [(hut, "Warm and friendly, tea is always ready."),
                          (top, "Very windy on top in the afternoon."),
                          (top, "Start early: clouds gather after noon.")]:
            ts += 60
            c = {"id": self.new_id(), "objectid": obj["id"], "comment": text, "addedby": other,
                 "whenadded": local_time(ts)}
            self.comments[c["id"]] = c
            ts = self.event("comment", "create", c["id"], other, c, ts)
        ts += 60
        p = {"id": self.new_id(), "objectid": hut["id"], "comment": "The hut in June",
             "addedby": other, "whenadded": local_time(ts)}
        self.photos[p["id"]] = p
        self.photo_bytes[p["id"]] = (png(640, 480, (120, 150, 90)), (120, 150, 90))
        self.event("photo", "create", p["id"], other, p, ts)

    # -- users and sign-in --------------------------------------------------------------------
    def user_for(self, token, required=True):
        uid = self.tokens.get(token or "")
        if uid is None and required:
            raise ApiError("wrong or missing API token", "autherror")
        return uid

    def auth_start(self, base):
        token, secret = secrets.token_hex(16), secrets.token_hex(16)
        self.sessions[token] = {"secret": secret, "user": None, "apitoken": None}
        return {"apiauth": {"token": token, "verifytoken": secret, "starturl": f"{base}/auth/{token}"}}

    def auth_exchange(self, token, secret):
        s = self.sessions.get(token)
        if s is None or s["secret"] != secret:
            raise ApiError("unknown sign-in session", "autherror")
        if s["user"] is None:
            return {"status": {"ready": False}}
        if s["apitoken"] is None:
            s["apitoken"] = secrets.token_hex(20)
            self.tokens[s["apitoken"]] = s["user"]
        return {"status": {"ready": True, "token": s["apitoken"]}}

    # -- objects, comments, photos ------------------------------------------------------------
    def _own(self, table, item_id, uid, what):
        item = table.get(item_id)
        if item is None:
            raise ApiError(f"{what} {item_id} not found")
        if item["addedby"] != uid:
            raise ApiError(f"{what} {item_id} belongs to another user", "forbidden")
        return item

    def save_object(self, uid, form, object_id=""):
        title = form.get("name", "").strip()
        kind = form.get("kind", "")
        try:
            lat, lng = float(form["latitude"]), float(form["longitude"])
            areaid = int(form.get("areaid", ""))
        except (KeyError, ValueError):
            raise ApiError("latitude, longitude and areaid must be numbers")
        if not title:
            raise ApiError("empty title")
        if kind not in KINDS:
            raise ApiError(f"unknown kind '{kind}'")
        if areaid != 0 and areaid not in AREAS:  # 0: the app's "I don't know the area"
            raise ApiError(f"unknown area {areaid}")
        if not in_region(lat, lng):
            raise ApiError("not_in_region")
        fields = {"title": title, "description": form.get("description", ""), "kind": kind,
                  "latitude": lat, "longitude": lng, "sealevel": elevation(lat, lng),
                  "areaid": areaid}
        if object_id:
            obj = self._own(self.objects, object_id, uid, "object")
            obj.update(fields)
            self.event("object", "update", obj["id"], uid, obj)
        else:
            obj = dict(fields, id=self.new_id(), addedby=uid, whenadded=local_time(time.time()))
            self.objects[obj["id"]] = obj
            self.event("object", "create", obj["id"], uid, obj)
        return {"newitem": obj}

    def delete_object(self, uid, object_id):
        self._own(self.objects, object_id, uid, "object")
        del self.objects[object_id]
        for table in (self.comments, self.photos):
            for key in [k for k, v in table.items() if v["objectid"] == object_id]:
                del table[key]
                self.photo_bytes.pop(key, None)
        self.event("object", "delete", object_id, uid, None)
        return {"deleted": object_id}

    def save_comment(self, uid, form, comment_id=""):
        text = form.get("comment", "").strip()
        if not text:
            raise ApiError("empty comment")
        if comment_id:
            c = self._own(self.comments, comment_id, uid, "comment")
            c["comment"] = text
            self.event("comment", "update", c["id"], uid, c)
        else:
            objectid = form.get("objectid", "")
            if objectid not in self.objects:
                raise ApiError(f"object {objectid} not found")
            c = {"id": self.new_id(), "objectid": objectid, "comment": text, "addedby": uid,
                 "whenadded": local_time(time.time())}
            self.comments[c["id"]] = c
            self.event("comment", "create", c["id"], uid, c)
        return {"comment": c}

    def upload_photo(self, uid, form, files):
        objectid = form.get("objectid", "")
        data = files.get("photofile", b"")
        if objectid not in self.objects:
            raise ApiError(f"object {objectid} not found")
        if not data:  # any bytes are kept: the app may send PNG, JPEG or a test double's bytes
            raise ApiError("photofile is missing or empty")
        p = {"id": self.new_id(), "objectid": objectid, "comment": form.get("comment", ""),
             "addedby": uid, "whenadded": local_time(time.time())}
        self.photos[p["id"]] = p
        self.photo_bytes[p["id"]] = (data, None)
        self.event("photo", "create", p["id"], uid, p)
        return {"photo": p}

    def update_photo(self, uid, form, photo_id):
        p = self._own(self.photos, photo_id, uid, "photo")
        p["comment"] = form.get("comment", "")
        self.event("photo", "update", p["id"], uid, p)
        return {"photo": p}

    def delete_photo(self, uid, photo_id):
        self._own(self.photos, photo_id, uid, "photo")
        del self.photos[photo_id]
        self.photo_bytes.pop(photo_id, None)
        self.event("photo", "delete", photo_id, uid, None)
        return {"deleted": photo_id}

    def photo_file(self, photo_id, thumb):
        """Seeded photos are solid colour, so a thumbnail is made at the asked size (a square,
        as the app's own thumbnails are); uploaded photos are served as they came."""
        if photo_id not in self.photo_bytes:
            return None
        data, colour = self.photo_bytes[photo_id]
        if colour and thumb.isdigit() and 16 <= int(thumb) <= 2000:
            return png(int(thumb), int(thumb), colour)
        return data

    # -- changes flow -------------------------------------------------------------------------
    def changes(self, since, limit):
        after = [e for e in self.events if e["updatetimestamp"] > since]
        page = after[:max(limit, 0)]
        updatetime = page[-1]["updatetimestamp"] if page else since
        return {"changes": {"list": page, "updatetime": updatetime, "totalcount": len(after)}}

    # -- defaults and maps --------------------------------------------------------------------
    def defaults(self, base):
        return {"branding": {"title": "MyTrekking", "domaintitle": "mytrekking.example"},
                "basehost": base + "/", "language": "en",
                "geoinfo": {"regionarea": REGION, "startLat": START[0], "startLng": START[1],
                            "testlocations": TEST_LOCATIONS},
                "areas": {str(k): v for k, v in AREAS.items()}}

    def offline_maps(self, base):
        maps = []
        for mid, m in self.maps.items():
            maps.append({"id": mid, "title": m["title"], "description": m["description"],
                         "size": f"{(len(m['data']) + 1023) // 1024} KB",
                         "url": f"{base}/maps/{mid}.sqlite", "format": "sqlite",
                         "version": MAP_VERSION})
        return {"maps": maps}


# -- weather --------------------------------------------------------------------------------------
SKY = [("clear sky", "01"), ("few clouds", "02"), ("scattered clouds", "03"),
       ("broken clouds", "04"), ("light rain", "10"), ("thunderstorm", "11")]
WIND = [(1.5, "calm"), (5.5, "light breeze"), (10.8, "moderate breeze"), (17.2, "strong wind"),
        (99, "gale")]


def sun_times(day):
    """Rough sunrise/sunset (local hours) for lat 48 N, lng 24.5 E."""
    doy = day.timetuple().tm_yday
    daylen = 12 + 3.9 * math.sin(2 * math.pi * (doy - 80) / 365)
    offset = datetime.datetime(day.year, day.month, day.day, 12, tzinfo=TZ).utcoffset()
    noon = 12 - 24.5 / 15 + offset.total_seconds() / 3600
    return noon - daylen / 2, noon + daylen / 2


def hhmm(hours):
    return f"{int(hours):02d}:{int(round((hours % 1) * 60)) % 60:02d}"


def weather_state(point_id, moment, base):
    areaid, title, lat, lng, alt = WEATHER_POINTS[point_id]
    rnd = random.Random(f"{point_id}/{moment:%Y%m%d%H}")
    rise, sset = sun_times(moment.date())
    hour = moment.hour + moment.minute / 60
    day = rise <= hour < sset
    seasonal = 10 * math.sin(2 * math.pi * (moment.timetuple().tm_yday - 110) / 365)
    temp = 8 + seasonal - 6.5 * alt / 1000 + 5 * math.sin((hour - 9) / 24 * 2 * math.pi) + rnd.uniform(-2, 2)
    desc, icon = SKY[rnd.randrange(len(SKY))]
    if temp < 0 and icon in ("10", "11"):
        desc, icon = "light snow", "13"
    iconid = icon + ("d" if day else "n")
    wind = round(rnd.uniform(0.5, 4) + alt / 300, 1)
    pressure = round(1013 * math.exp(-alt / 8400) + rnd.uniform(-5, 5), 1)
    return {"temp": round(temp), "temp_min": round(temp - rnd.uniform(0, 2)),
            "temp_max": round(temp + rnd.uniform(0, 2)), "pressure": pressure,
            "pressuremm": round(pressure * 0.750062), "humidity": rnd.randint(45, 98),
            "description": desc, "iconid": iconid, "iconurl": f"{base}/icons/{iconid}.png",
            "windspeed": wind, "winddeg": rnd.randint(0, 359),
            "winddescription": next(name for limit, name in WIND if wind < limit),
            "daylight": "day" if day else "night", "daytime": moment.strftime("%H:%M"),
            "dayofweek": moment.strftime("%A"), "dayofmonth": moment.strftime("%d %B"),
            "sunrisetime": hhmm(rise), "sunsettime": hhmm(sset)}


def weather_view(point_id, base):
    """"current" plus 3-hourly slots keyed yyyyMMdd_HH:mm (service time zone) for today and the
    next four days, as WeatherActivity.showItemState looks them up."""
    if point_id not in WEATHER_POINTS:
        raise ApiError(f"weather point {point_id} not found")
    now = datetime.datetime.now(TZ)
    forecast = {"current": weather_state(point_id, now, base)}
    for d in range(5):
        day = now.date() + datetime.timedelta(days=d)
        for slot in range(8):
            moment = datetime.datetime(day.year, day.month, day.day, slot * 3, tzinfo=TZ)
            forecast[moment.strftime("%Y%m%d_%H:%M")] = weather_state(point_id, moment, base)
    areaid, title = WEATHER_POINTS[point_id][:2]
    return {"data": {"id": point_id, "title": title, "areaid": areaid,
                     "weather": {"forecast": forecast}}}


def weather_dir():
    return {"allareas": [{"areaid": aid, "title": atitle,
                          "items": [{"id": pid, "title": p[1]} for pid, p in WEATHER_POINTS.items()
                                    if p[0] == aid]} for aid, atitle in AREAS.items()]}


ICON_COLOURS = {"01": (250, 200, 40), "02": (200, 200, 120), "03": (170, 170, 170),
                "04": (130, 130, 140), "10": (80, 120, 200), "11": (90, 60, 140), "13": (230, 240, 250)}


# -- HTTP -----------------------------------------------------------------------------------------
def parse_multipart(body, content_type):
    m = re.search(r'boundary="?([^";]+)"?', content_type)
    form, files = {}, {}
    if not m or b"--" + m.group(1).encode() + b"--" not in body:  # unclosed bodies are refused
        return form, files
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        if data.endswith(b"\r\n"):
            data = data[:-2]
        name = re.search(rb'name="([^"]*)"', head)
        if not name:
            continue
        if b"filename=" in head:
            files[name.group(1).decode()] = data
        else:
            form[name.group(1).decode()] = data.decode("utf-8", "replace")
    return form, files


class Handler(BaseHTTPRequestHandler):
    store = None
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            super().log_message(fmt, *args)

    def do_GET(self):
        self.handle_call()

    def do_POST(self):
        self.handle_call()

    def send(self, code, body, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, payload, code=200):
        self.send(code, json.dumps(payload).encode(), "application/json; charset=utf-8")

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/form-data"):
            return parse_multipart(body, ctype)
        return {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace"),
                                             keep_blank_values=True).items()}, {}

    def handle_call(self):
        url = urlsplit(self.path)
        parts = [p for p in url.path.split("/") if p]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        base = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])
        form, files = self.read_body() if self.command == "POST" else ({}, {})
        with self.store.lock:
            try:
                if parts[:1] == ["api"]:
                    return self.api(parts[1:], query, form, files, base)
                return self.files(parts)
            except ApiError as e:
                return self.send_json({"status": e.status, "message": str(e)})
            except Exception as e:  # a bug here should still answer in the envelope
                return self.send_json({"status": "error", "message": f"internal: {e!r}"}, 500)

    def files(self, parts):
        s = self.store
        if len(parts) == 2 and parts[0] == "auth":
            session = s.sessions.get(parts[1])
            if session is None:
                return self.send(404, b"<html><body>Unknown sign-in session</body></html>",
                                 "text/html; charset=utf-8")
            session["user"] = s.demo_user
            name = s.users[s.demo_user]["name"]
            page = (f"<html><head><title>Signed in</title></head><body><h1>Signed in as {name}</h1>"
                    "<p>You can return to the app now.</p></body></html>")
            return self.send(200, page.encode(), "text/html; charset=utf-8")
        m = re.fullmatch(r"(.+)\.sqlite", parts[1]) if len(parts) == 2 and parts[0] == "maps" else None
        if m and m.group(1) in s.maps:
            return self.send(200, s.maps[m.group(1)]["data"], "application/x-sqlite3")
        m = re.fullmatch(r"(\d\d)([dn])\.png", parts[1]) if len(parts) == 2 and parts[0] == "icons" else None
        if m and m.group(1) in ICON_COLOURS:
            rgb = ICON_COLOURS[m.group(1)] if m.group(2) == "d" else tuple(c // 2 for c in ICON_COLOURS[m.group(1)])
            return self.send(200, png(50, 50, rgb), "image/png")
        self.send(404, b"not found", "text/plain")

    def api(self, parts, query, form, files, base):
        s = self.store
        if not parts:
            return self.send_json({"status": "ok", "response": {
                "service": "trekking service stand-in", "time": int(time.time())}})
        ctrl, rest = parts[0], parts[1:]
        name, item_id = "", ""
        if rest[:1] in (["v"], ["d"]) and len(rest) >= 2:
            name, item_id = rest[1], (rest[2] if len(rest) > 2 else "")
        elif rest:
            item_id = rest[0]
        token = self.headers.get("X-API-Auth", "")
        call = (ctrl, name)
        if call == ("map", "photo"):
            data = s.photo_file(item_id, query.get("thumb", ""))
            if data is None:
                return self.send(404, b"photo not found", "text/plain")
            kind = "png" if data.startswith(b"\x89PNG") else "jpeg" if data.startswith(b"\xff\xd8") else ""
            return self.send(200, data, f"image/{kind}" if kind else "application/octet-stream")
        if call == ("profile", ""):
            result = {"user": s.users[s.user_for(token)]}
        elif call == ("login", "getapiauthstart"):
            result = s.auth_start(base)
        elif call == ("login", "exchangeapisessiontoken"):
            result = s.auth_exchange(form.get("token", ""), form.get("secret", ""))
        elif call == ("browse", "changes"):
            try:
                since, limit = int(item_id or 0), int(query.get("limit", 1000))
            except ValueError:
                raise ApiError("since and limit must be integers")
            result = s.changes(since, limit)
        elif call == ("weather", ""):
            result = weather_dir()
        elif call == ("weather", "view"):
            result = weather_view(item_id, base)
        elif call == ("def", "defaults"):
            result = s.defaults(base)
        elif call == ("def", "offlinemaps"):
            result = s.offline_maps(base)
        elif ctrl == "map" and self.command == "POST":
            uid = s.user_for(token)
            actions = {
                "add": lambda: s.save_object(uid, form),
                "update": lambda: s.save_object(uid, form, item_id or "-"),
                "delete": lambda: s.delete_object(uid, item_id),
                "comment": lambda: s.save_comment(uid, form, item_id),
                "uploadphoto": lambda: s.upload_photo(uid, form, files),
                "updatephoto": lambda: s.update_photo(uid, form, item_id),
                "deletephoto": lambda: s.delete_photo(uid, item_id)}
            if name not in actions:
                raise ApiError(f"unknown action map/{name}")
            result = actions[name]()
        else:
            return self.send_json({"status": "error", "message": f"unknown call {'/'.join(parts)}"}, 404)
        self.send_json({"status": "ok", "response": result})


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the trekking service")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8090)
    ap.add_argument("-v", "--verbose", action="store_true", help="log every request")
    args = ap.parse_args()
    Handler.store, Handler.verbose = Store(), args.verbose
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print(f"trekking service stand-in listening on http://{args.host}:{args.port}/api/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
