# Stand-in handlers for the market, stats, feedback, analytics and licence hosts (see standin.py).
# Dispatch is on the path only; the answers come from data/catalogue.json and data/adpolicy.txt.
import json, os, struct, zlib

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
with open(os.path.join(DATA, "catalogue.json")) as f:
    CATALOGUE = json.load(f)
LISTED = ("appid", "app_name", "description", "icon", "website", "androidmarket", "amazon_market",
          "android_slideme_package", "apk_file", "feature")


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def app(appid):
    return next((a for a in CATALOGUE if str(a["appid"]) == str(appid)), None)


def listing(a):
    return {key: a[key] for key in LISTED}


def version(text):
    return [int(part) if part.isdigit() else 0 for part in text.split(".")]


def store_link(a, platform, host):
    stores = {"2": ("androidmarket", "market://details?id="), "3": ("amazon_market", "amzn://apps/android?p="),
              "7": ("android_slideme_package", "sam://details?id=")}
    if platform not in stores:
        return "https://%s/download.php?app=%s&plat=1" % (host, a["appid"])
    key, prefix = stores[platform]
    return prefix + a[key] if a[key] else None


def fields(form, *names):
    missing = [name for name in names if not form.get(name, "").strip()]
    return (400, "text/plain", "missing " + ",".join(missing)) if missing else "ok"


def category(req):
    cat = req.form.get("cat")
    if cat is None:
        apps = sorted(CATALOGUE, key=lambda a: a["updated"], reverse=True)
    else:
        apps = [a for a in CATALOGUE if a["category"].lower() == cat.lower()]
    return json.dumps([listing(a) for a in apps])


def admob_units(req):
    a = app(req.query.get("app"))
    return json.dumps({"app": a["admob_app"] if a else "0", "unit": a["admob_unit"] if a else "0"})


def ad_policy(req):
    with open(os.path.join(DATA, "adpolicy.txt")) as f:
        return f.read()


def native_banner(req):
    platform, own = req.query.get("p", "1"), req.query.get("a")
    promoted = [(a, store_link(a, platform, req.host)) for a in CATALOGUE if str(a["appid"]) != own]
    promoted = [(a, link) for a, link in promoted if link]
    text = "#000000" if req.query.get("dt") == "1" else "#ffffff"
    body = "<a href='%s' style='color:%s'>%s</a>" % (promoted[0][1], text, promoted[0][0]["app_name"]) if promoted else ""
    return "<html><body style='margin:0;background:#%s'>%s</body></html>" % (req.query.get("bc", "ffffff"), body)


def update_check(req):
    a = app(req.query.get("a"))
    if not a:
        return 404, "text/plain", "unknown app"
    if version(req.query.get("v", "0")) >= version(a["version"]):
        return "current"
    return "https://%s/download.php?app=%s&plat=%s" % (req.host, a["appid"], req.query.get("p", "1"))


def tv_ad(req):
    platform, own = req.form.get("p", "1"), req.form.get("a")
    for a in CATALOGUE:
        if a["tv"] and str(a["appid"]) != own and (platform not in ("2", "3") or store_link(a, platform, req.host)):
            return json.dumps([listing(a)])
    return "[]"


def image(req):
    return 200, "image/png", png(2, 2, (0, 150, 136))


ROUTES = {
    "/app_resources/get-category.php": category,
    "/app_resources/get_admob_units.php": admob_units,
    "/adpolicy.txt": ad_policy,
    "/app_resources/native_banner_display.php": native_banner,
    "/app_resources/new_check_for_updates.php": update_check,
    "/app_resources/tv_ad_native.php": tv_ad,
    "/app_resources/feedback.php": lambda req: fields(req.form, "a", "p", "c"),
    "/logstat.php": lambda req: fields(req.form, "a", "p", "i", "v"),
    "/logsale.php": lambda req: fields(req.form, "a", "p", "pr"),
    "/logerror.php": lambda req: fields(req.form, "a", "p", "v", "ms"),
    "/collect": lambda req: fields(req.form, "v", "tid", "cid", "t"),
    # The licence server always refuses; PremiumHelper shows any answer but "success" as the error.
    "/app_resources/activate_product.php": lambda req: "This license key could not be activated.",
    "/app_resources/volume_activation.php": lambda req: "This license key could not be activated.",
    # Coin orders are never found paid.
    "/verifyorder.php": lambda req: json.dumps({"success": False, "balance": 0}),
}
for a in CATALOGUE:
    ROUTES["/app_icons/" + a["icon"]] = ROUTES["/features/" + a["feature"]] = image
