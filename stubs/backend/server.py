#!/usr/bin/env python3
"""Stand-in for the app's backend (shared/backend-api.md): one HTTPS server for the four host names
the app calls, python3's standard library only. It keeps its state (tokens, assignments, journeys,
student statuses, passwords, positions, panics, messages) across requests, starting from data.json
beside it. Two control paths serve runs and tests: POST /__stub/reset loads data.json again, and
GET /__stub/state answers the whole state.

    python3 server.py --cert CERT.pem --key KEY.pem [--port 443]
"""
import argparse, copy, json, os, secrets, ssl, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl

PREFIX = "/index.php/api/api_rest/"
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
COOKIE = "ci_session=%s; expires=Wed, 01-Jan-2031 00:00:00 GMT; path=/"
SESSION_COOKIE = "ci_session=%s; path=/"  # is_alive renews the session as a session cookie

lock = threading.Lock()
state = {}


def reset():
    with open(DATA, encoding="utf-8") as f:
        data = json.load(f)
    state.clear()
    state.update(data)
    state.update(tokens={}, journeys=[], statusUpdates=[], positions=[], panics=[], messages=[], enterRadius=[])


class Reply(Exception):
    def __init__(self, code, body):
        self.code, self.body = code, body


def fail(code, message):
    raise Reply(code, {"message": message})


def find(items, key, value):
    return next((i for i in items if str(i[key]) == str(value)), None)


def blank(value):
    return "" if value is None else value


def school_of(user):
    return find(state["schools"], "idschool", user["idschool"])


def login_json(user, token):
    school = school_of(user)
    route = find(state["routes"], "idroute", user["idroute"]) if user["idroute"] else None
    return {
        "iduserapp": user["iduserapp"],
        "schools": [{k: school[k] for k in ("idschool", "school", "logo", "address", "latitude", "longitude")}],
        "idpermission": user["idpermission"], "permission": user["permission"], "token": token,
        "idbus": blank(user["idbus"]), "idroute": blank(user["idroute"]), "school_type": school["type"],
        "idbusauto": blank(user["idbusauto"]), "idrouteauto": blank(user["idrouteauto"]),
        "route_type": route["type"] if route else "",
    }


def journey(idbus, idroute):
    """The open journey of a bus on a route, opened with the route's students as they start."""
    idbus, idroute = str(idbus), str(idroute)
    open_one = next((j for j in state["journeys"] if j["idbus"] == idbus and j["idroute"] == idroute and not j["ended"]), None)
    if open_one is None:
        students = [s for s in state["students"] if int(idroute) in s["routes"]]
        open_one = {"idjourney": str(len(state["journeys"]) + 1), "idbus": idbus, "idroute": idroute, "ended": False,
                    "idstop_last_verified": "", "status": {str(s["idstudent"]): s["status_bus"] for s in students}}
        state["journeys"].append(open_one)
    return open_one


def student_json(student, status_bus, route):
    stops = {s["idstop"]: s["stop"] for s in route["stops"]} if route else {}
    out = {k: student[k] for k in ("idstudent", "name", "surname1", "surname2", "nfc", "idStopUp", "idStopDown", "status")}
    school = find(state["schools"], "idschool", student["idschool"])
    out.update(idschool=student["idschool"], school=school["school"], status_bus=status_bus,
               stop_up=stops.get(str(student["idStopUp"]), ""), stop_down=stops.get(str(student["idStopDown"]), ""),
               finger=student["finger"])
    return out


KNOWN = {"__stub", "login", "is_alive", "logout", "change_password", "send_message", "new_routes_buses_list",
         "notifications", "new_assign_supervisor_bus", "unassign_supervisor_bus", "panic", "position", "enterRadius",
         "new_route_students", "set_student_status", "register_student_journey_exception"}


def handle(method, path, params, token):
    if path.split("/")[0] not in KNOWN:
        fail(404, "Unknown path " + path)
    if path == "__stub/reset":
        reset()
        return {"success": "true"}
    if path == "__stub/state":
        return state
    if path == "login":
        user = find(state["users"], "username", params.get("username"))
        if user is None or user["password"] != params.get("password"):
            fail(400, "Wrong username or password")
        token = secrets.token_hex(16)
        state["tokens"][token] = user["iduserapp"]
        return login_json(user, token)

    user = find(state["users"], "iduserapp", state["tokens"].get(token or ""))
    if user is None:
        fail(401, "Your session has expired")

    if path == "is_alive":
        return login_json(user, token)
    if path == "logout":
        del state["tokens"][token]
        return {"success": "true", "message": "Logged out"}
    if path == "change_password":
        if params.get("id") != user["iduserapp"]:
            fail(403, "You can only change your own password")
        if params.get("old_password") != user["password"]:
            fail(400, "The current password is not correct")
        user["password"] = params["new_password"]
        return {"success": "true", "message": "Password changed"}
    if path == "send_message":
        if params.get("id") != user["iduserapp"] or not params.get("message"):
            fail(400, "A message needs its sender and a text")
        state["messages"].append({"iduserapp": user["iduserapp"], "idbus": user["idbus"], "message": params["message"]})
        return {"success": "true", "message": "Message sent"}
    if path.startswith("new_routes_buses_list/idschool/") or path.startswith("notifications/device/android/idschool/"):
        idschool = path.split("/")[-1]
        if idschool != user["idschool"]:
            fail(403, "This school is not yours")
        if path.startswith("notifications"):
            return [n for n in state["notifications"] if n["idschool"] == idschool]
        routes = [{k: r[k] for k in ("idroute", "route", "type", "color", "first_stop_name", "first_stop_time")}
                  for r in state["routes"] if r["idschool"] == idschool]
        buses = [{k: b[k] for k in ("idbus", "bus", "latitude", "longitude", "idroute_now", "idstop_last_verified", "seats", "iduserapp", "iddriver")}
                 for b in state["buses"] if b["idschool"] == idschool]
        return {"routes": routes, "buses": buses}

    bus = find(state["buses"], "idbus", params.get("idbus", params.get("idBus", user["idbus"])))
    if path == "new_assign_supervisor_bus":
        route = find(state["routes"], "idroute", params.get("idroute"))
        if bus is None or route is None or bus["idschool"] != user["idschool"] or route["idschool"] != user["idschool"]:
            fail(400, "Unknown bus or route")
        if bus["iduserapp"] not in ("", user["iduserapp"]):
            return {"success": "false", "message": "This bus already has a supervisor"}
        user["idbus"], user["idroute"] = bus["idbus"], str(route["idroute"])
        bus["iduserapp"], bus["idroute_now"] = user["iduserapp"], str(route["idroute"])
        return {"success": "true", "message": "Bus assigned"}
    if bus is None:
        fail(400, "Unknown bus")
    if path == "unassign_supervisor_bus":
        if "finalStop" in params and bus["idroute_now"]:
            journey(bus["idbus"], bus["idroute_now"])["ended"] = True
        user["idbus"] = user["idroute"] = ""
        bus["iduserapp"] = bus["idroute_now"] = ""
        return {"success": "true", "message": "Bus unassigned"}
    if path == "panic":
        state["panics"].append({"idbus": bus["idbus"], "idsupervisor": params.get("idSupervisor"),
                                "latitude": params.get("latitude"), "longitude": params.get("longitude")})
        return {"success": "true", "message": "Panic sent"}

    route = find(state["routes"], "idroute", params.get("idroute"))
    if route is None:
        fail(400, "Unknown route")
    if path == "position":
        bus["latitude"], bus["longitude"] = params.get("latitude"), params.get("longitude")
        state["positions"].append({"idbus": bus["idbus"], "idroute": route["idroute"], "latitude": params.get("latitude"),
                                   "longitude": params.get("longitude"), "speed": params.get("speed")})
        return {"success": "true"}
    if path == "enterRadius":
        state["enterRadius"].append({"idroute": route["idroute"], "idstop": params.get("idstop")})
        return {"success": "true"}

    trip = journey(bus["idbus"], route["idroute"])
    if path == "new_route_students":
        students = [student_json(find(state["students"], "idstudent", i), s, route) for i, s in trip["status"].items()]
        return {"route": {k: route[k] for k in ("idroute", "route", "type", "color", "stops")},
                "bus": {"idbus": bus["idbus"], "bus": bus["bus"]},
                "idstop_last_verified": trip["idstop_last_verified"], "idjourney": trip["idjourney"], "students": students}
    if params.get("idjourney") != trip["idjourney"]:
        fail(400, "This journey is closed")
    if path == "set_student_status":
        changes = json.loads(params.get("students", "[]"))
        for change in changes:
            trip["status"][str(change["idstudent"])] = change["status"]
        trip["idstop_last_verified"] = bus["idstop_last_verified"] = params.get("idstop")
        state["statusUpdates"].append({"idjourney": trip["idjourney"], "idstop": params.get("idstop"),
                                       "type": params.get("type"), "students": changes})
        return {"success": "true", "message": "Statuses saved"}
    if path == "register_student_journey_exception":
        student = find(state["students"], "nfc", params.get("nfc"))
        if student is None:
            fail(400, "No student has this card")
        # on the journey as it stands before boarding; the app records the boarding at the stop
        trip["status"][str(student["idstudent"])] = "down"
        return student_json(student, "down", route)


class Handler(BaseHTTPRequestHandler):
    def serve(self, method):
        path = self.path.split("?")[0]
        if path.startswith(PREFIX):
            path = path[len(PREFIX):]
        path = path.strip("/")
        length = int(self.headers.get("Content-Length") or 0)
        params = dict(parse_qsl(self.rfile.read(length).decode("utf-8"), keep_blank_values=True)) if length else {}
        cookie = None
        with lock:
            try:
                code, body = 200, handle(method, path, params, self.headers.get("token"))
                if path in ("login", "is_alive"):
                    cookie = (COOKIE if path == "login" else SESSION_COOKIE) % secrets.token_hex(16)
            except Reply as reply:
                code, body = reply.code, reply.body
            data = json.dumps(body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def log_message(self, fmt, *args):
        print("backend:", fmt % args, flush=True)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    reset()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("backend: listening on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
