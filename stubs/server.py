#!/usr/bin/env python3
"""Stand-in for Aqua's PHP back end (the endpoints of network/ApiService.kt) and for its OSRM-style
routing server, so that the app can be tried on this machine. Not the real server: a small working
replacement that keeps its state in memory while it runs, seeded from seed.json beside it.

    python3 stubs/server.py [--port 8080]

Listens on 127.0.0.1 only. Photos sent with readings and closures are kept in memory and served
under /photos/.
"""
import argparse
import copy
import json
import math
import os
from datetime import date
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
SPEED_KMH = 30.0  # assumed driving speed in town, for the route's duration

with open(SEED, encoding="utf-8") as f:
    STATE = copy.deepcopy(json.load(f))
PHOTOS = {}
CLOSURES = []


def closed_error_id():
    return next(e["idErrore"] for e in STATE["errori"] if "chius" in e["descrizioneErrore"].lower())


def find_meter(id_contatore):
    for comune in STATE["comuni"]:
        for meter in comune["contatori"]:
            if str(meter["idContatore"]) == str(id_contatore):
                return comune, meter
    return None, None


def find_comune(id_comune):
    return next((c for c in STATE["comuni"] if str(c["idComune"]) == str(id_comune)), None)


def with_comune(comune, meter):
    return dict(meter, idComune=comune["idComune"], nomeComune=comune["nomeComune"])


def fail(message):
    return {"success": False, "message": message}


def haversine_m(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lng2 - lng1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    # ── plumbing ─────────────────────────────────────────────────────────────

    def send_json(self, payload, status=200):
        body = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_body(self):
        """The request's fields (JSON, form or multipart) and its uploaded files."""
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("application/json"):
            return json.loads(raw or b"{}"), {}
        if ctype.startswith("application/x-www-form-urlencoded"):
            return {k: v[0] for k, v in parse_qs(raw.decode("utf-8")).items()}, {}
        if ctype.startswith("multipart/form-data"):
            message = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
            fields, files = {}, {}
            for part in message.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if part.get_filename():
                    files[name] = (part.get_filename(), part.get_payload(decode=True))
                else:
                    fields[name] = part.get_payload(decode=True).decode("utf-8")
            return fields, files
        return {}, {}

    def store_photo(self, files, prefix):
        filename, data = files["image"]
        name = f"{prefix}_{len(PHOTOS) + 1}_{os.path.basename(filename)}"
        PHOTOS[name] = data
        return f"http://{self.headers.get('Host')}/photos/{name}"

    # ── GET ──────────────────────────────────────────────────────────────────

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/contatori.php":
            return self.send_json(self.get_contatori(query))
        if url.path.startswith("/route/v1/driving/"):
            return self.send_json(*self.route(url.path.rsplit("/", 1)[1]))
        if url.path.startswith("/photos/") and url.path[len("/photos/"):] in PHOTOS:
            data = PHOTOS[url.path[len("/photos/"):]]
            self.send_response(200)
            self.send_header("Content-Type", "image/jpeg")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            return self.wfile.write(data)
        self.send_json(fail("Risorsa non trovata"), 404)

    def get_contatori(self, query):
        if query.get("errori") == "1":
            return {"success": True, "message": "ok", "totale": len(STATE["errori"]), "errori": STATE["errori"]}
        if "idContatore" in query:
            comune, meter = find_meter(query["idContatore"])
            if meter is None:
                return fail("Contatore non trovato")
            return {"success": True, "message": "ok", "contatore": with_comune(comune, meter)}
        comune = find_comune(query.get("idComune"))
        if comune is None:
            return fail("Comune non trovato")
        return {"success": True, "message": "ok", "idComune": comune["idComune"], "nomeComune": comune["nomeComune"],
                "totale": len(comune["contatori"]), "contatori": [with_comune(comune, m) for m in comune["contatori"]]}

    def route(self, coords):
        try:
            (lng1, lat1), (lng2, lat2) = [tuple(map(float, p.split(","))) for p in coords.split(";")]
        except ValueError:
            return {"code": "InvalidQuery", "message": "Coordinate non valide"}, 400
        distance = haversine_m(lat1, lng1, lat2, lng2)
        return {"code": "Ok", "routes": [{
            "distance": round(distance, 1),
            "duration": round(distance / (SPEED_KMH / 3.6), 1),
            "geometry": {"type": "LineString", "coordinates": [[lng1, lat1], [lng2, lat2]]},
        }]}, 200

    # ── POST ─────────────────────────────────────────────────────────────────

    def do_POST(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        fields, files = self.read_body()
        handler = {
            "/login.php": self.login,
            "/change_password.php": self.change_password,
            "/contatori.php": self.post_contatori,
            "/comune.php": self.comune,
            "/chiusura_utenza.php": self.chiusura,
            "/contatore_matricola.php": self.matricola,
        }.get(url.path)
        if handler is None:
            return self.send_json(fail("Risorsa non trovata"), 404)
        try:
            self.send_json(handler(query, fields, files))
        except KeyError as missing:
            self.send_json(fail(f"Campo mancante: {missing.args[0]}"))

    def login(self, _query, fields, _files):
        user = next((u for u in STATE["users"] if u["username"] == fields.get("username")), None)
        if user is None or user["password"] != fields.get("password"):
            return fail("Username o password non validi")
        return dict({k: v for k, v in user.items() if k != "password"}, success=True, message="Accesso eseguito")

    def change_password(self, _query, fields, _files):
        user = next((u for u in STATE["users"] if u["user_id"] == fields["user_id"]), None)
        if user is None:
            return fail("Utente non trovato")
        if not fields["new_password"]:
            return fail("La password non può essere vuota")
        user["password"], user["isFirstLog"] = fields["new_password"], 0
        return {"success": True, "message": "Password aggiornata", "user_id": user["user_id"]}

    def post_contatori(self, _query, fields, files):
        _, meter = find_meter(fields["idContatore"])
        if meter is None:
            return fail("Contatore non trovato")
        if "idErrore" in fields:
            if not any(str(e["idErrore"]) == fields["idErrore"] for e in STATE["errori"]):
                return fail("Errore sconosciuto")
            meter["idErrore"] = int(fields["idErrore"])
            return {"success": True, "message": "Errore segnalato"}
        if "image" not in files:
            return fail("Foto mancante")
        meter["mcAttuali"] = fields["mcAttuali"]
        meter["dataLetturaAttuale"] = fields["dataLetturaAttuale"]
        meter["img"] = self.store_photo(files, f"lettura_{meter['idContatore']}")
        return {"success": True, "message": "Lettura registrata"}

    def comune(self, query, fields, _files):
        comune = find_comune(query.get("id"))
        if comune is None:
            return fail("Comune non trovato")
        if query.get("add_contatore") == "1":
            meter = {k: fields[k] for k in ("nrUtenza", "indirizzoUtenza", "codPiva", "utente", "matricola")}
            if not all(meter.values()):
                return fail("Campi obbligatori mancanti")
            new_id = 1 + max(m["idContatore"] for c in STATE["comuni"] for m in c["contatori"])
            meter.update(idContatore=new_id, lat=float(fields.get("lat") or 0), lng=float(fields.get("lng") or 0),
                         dataLetturaPrec=fields.get("dataLetturaPrec") or "", mcLetturaPrec=fields.get("mcLetturaPrec") or "",
                         mcAttuali="", dataLetturaAttuale="", img="", idErrore=None)
            comune["contatori"].append(meter)
            return {"success": True, "message": "Contatore aggiunto", "idContatore": new_id}
        meter = next((m for m in comune["contatori"] if m["idContatore"] == fields["idContatore"]), None)
        if meter is None:
            return fail("Contatore non trovato")
        if query.get("update_contatore") == "1":
            for k in ("nrUtenza", "indirizzoUtenza", "codPiva", "utente", "matricola", "mcAttuali"):
                meter[k] = fields[k]
            if fields.get("lat") and fields.get("lng"):
                meter["lat"], meter["lng"] = float(fields["lat"]), float(fields["lng"])
            meter["idErrore"] = int(fields["idErrore"]) if fields.get("idErrore") else None
            return {"success": True, "message": "Contatore aggiornato", "idContatore": meter["idContatore"]}
        if query.get("voltura") == "1":
            if not fields["utente"] or not fields["codPiva"]:
                return fail("Nuovo intestatario mancante")
            meter["utente"], meter["codPiva"] = fields["utente"], fields["codPiva"]
            return {"success": True, "message": "Voltura registrata"}
        return fail("Operazione non riconosciuta")

    def chiusura(self, _query, fields, files):
        _, meter = find_meter(fields["idContatore"])
        if meter is None:
            return fail("Contatore non trovato")
        if fields["tipo"] not in ("presente", "sigillato", "nonPresente"):
            return fail("Tipo di chiusura non valido")
        record = {"idContatore": meter["idContatore"], "tipo": fields["tipo"], "data": fields.get("dataChiusura") or str(date.today())}
        if fields["tipo"] == "presente":
            if "image" not in files:
                return fail("Foto mancante")
            record["mc"] = fields["mcLetturaChiusura"]
            meter["img"] = self.store_photo(files, f"chiusura_{meter['idContatore']}")
        CLOSURES.append(record)
        meter["idErrore"] = closed_error_id()
        return {"success": True, "message": "Utenza chiusa"}

    def matricola(self, _query, fields, _files):
        _, meter = find_meter(fields["idContatore"])
        if meter is None:
            return fail("Contatore non trovato")
        if not fields["matricola"]:
            return fail("Matricola mancante")
        meter["matricola"] = fields["matricola"]
        return {"success": True, "message": "Matricola aggiornata"}


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    print(f"Aqua stand-in server on http://127.0.0.1:{args.port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
