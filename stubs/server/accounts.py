# Stand-in for the sign-in, account, token and cloud-file hosts: users from data/users.json; sessions, balances, premium states, coin purchases, tokens and cloud files kept in memory.
import base64, json, os, secrets, threading, time
from market import png

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "users.json")) as f:
    USERS = {user["username"]: user for user in json.load(f)}
BALANCES = {name: int(user["balance"]) for name, user in USERS.items()}
SESSIONS = {}   # (sida, sidb) -> username
PREMIUM = {}    # (username, market id) -> {platform: "0" or "1"}
PURCHASES = {}  # (username, market id) -> coin purchases
TOKENS = {}     # token -> username
FILES = {}      # (username, cloud app name) -> {file name: (base64 content, saved time in ms)}
LOCK = threading.Lock()


def decode(text):
    try:
        return base64.b64decode(text, validate=True).decode("utf-8")
    except ValueError:
        return None


def sign_in(req):
    user = USERS.get(decode(req.form.get("r", "")))
    if req.form.get("f") != "3" or not user or user["password"] != decode(req.form.get("x", "")):
        return json.dumps({"success": False, "reason": "The username or password you entered is incorrect."})
    sida, sidb = secrets.token_hex(8), secrets.token_hex(16)
    with LOCK:
        SESSIONS[(sida, sidb)] = user["username"]
    return json.dumps({"success": True, "sida": sida, "sidb": sidb})


def refuse(reason):
    return json.dumps({"success": False, "reason": reason})


def account(req):
    form, function = req.form, req.form.get("f")
    with LOCK:
        name = SESSIONS.get((form.get("s1"), form.get("s2")))
        key = (name, form.get("am"))
        if function == "1":
            if not name:
                return "-1"
            user = USERS[name]
            premium = "1" if "1" in PREMIUM.get(key, {}).values() else "0"
            return json.dumps([{"un": name, "em": user["email"], "bd": user["birthday"], "pre": premium,
                                "pp": user["picture"], "dt": user["theme"], "bl": user["blacklist"],
                                "bal": str(BALANCES[name])}])
        if function == "4":
            if not name or form.get("lp") not in ("1", "2", "3") or form.get("ls") not in ("0", "1"):
                return "-1"
            PREMIUM.setdefault(key, {})[form["lp"]] = form["ls"]
            return "1"
        if function == "19":
            return json.dumps(PURCHASES.get(key, []) if name else [])
        if function == "21":
            return str(BALANCES[name]) if name else ""
        if function in ("18", "20"):
            if not name:
                return refuse("You are not signed in.")
            amount = int(form["amt"]) if form.get("amt", "").isdigit() else 0
            if amount < 1 or amount > BALANCES[name]:
                return refuse("Not enough coins.")
            if function == "20":
                recipient = form.get("un")
                if recipient not in USERS or recipient == name:
                    return refuse("No such recipient.")
                BALANCES[recipient] += amount
            else:
                PURCHASES.setdefault(key, []).append({"item": form.get("item"), "amt": amount, "time": int(time.time())})
            BALANCES[name] -= amount
            return json.dumps({"success": True, "balance": str(BALANCES[name])})
    return 400, "text/plain", "unknown function"


def avatar(req):
    return 200, "image/png", png(48, 48, (0x4c, 0xaf, 0x50))


def token(req):
    if req.query.get("f") != "3" or req.query.get("un") not in USERS:
        return "[]"
    value = secrets.token_hex(12)
    with LOCK:
        TOKENS[value] = req.query["un"]
    return json.dumps([{"token": value}])


def token_image(req):
    if req.query.get("p") not in TOKENS:
        return 404, "text/plain", "unknown token"
    size = max(1, min(int(req.query["s"]) if req.query.get("s", "").isdigit() else 48, 256))
    return 200, "image/png", png(size, size, (0x4c, 0xaf, 0x50))


def cloud_answer(data, saved):
    return json.dumps({"result": "success", "data": data, "time": saved})


def cloud(req):
    form = req.form
    fail = lambda reason: json.dumps({"result": "fail", "reason": reason})
    try:
        request = json.loads(decode(form.get("r", "")))
    except (TypeError, ValueError):
        return fail("Bad request!")
    method, filename, now = request.get("m"), request.get("n", ""), int(time.time() * 1000)
    with LOCK:
        name = SESSIONS.get((form.get("a"), form.get("b")))
        if not name:
            return fail("You are not signed in!")
        files = FILES.setdefault((name, form.get("n")), {})
        if method == "l":
            return cloud_answer(sorted(files), now)
        if not filename:
            return fail("No file name!")
        if method == "s":
            files[filename] = (request.get("c", ""), now)
            return cloud_answer(filename, now)
        if filename not in files:
            return fail("File not found!")
        if method == "o":
            content, saved = files[filename]
            opened = json.dumps({"n": filename, "c": content}).encode("utf-8")
            return cloud_answer(base64.b64encode(opened).decode("ascii"), saved)
        if method == "d":
            del files[filename]
            return cloud_answer(filename, now)
    return fail("Unknown method!")


ROUTES = {
    ("accounts.samplestudio.example", "/api.php"): sign_in,
    ("accounts.studio.example", "/api.php"): account,
    ("tokens.studio.example", "/api.php"): token,
    ("tokens.studio.example", "/gettoken.php"): token_image,
    ("cloud.studio.example", "/"): cloud,
}
for user in USERS.values():
    if user["picture"] != "0":
        ROUTES[("accounts.studio.example", "/images/" + user["picture"])] = avatar
