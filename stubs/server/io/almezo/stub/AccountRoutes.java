// Part of the stand-in for the market's server, which can't be reached here (see MarketServer).
package io.almezo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import io.almezo.stub.MarketServer.Fail;
import io.almezo.stub.MarketServer.Raw;
import io.almezo.stub.MarketServer.Req;
import io.almezo.stub.MarketServer.Router;

/** Accounts, users, shops, markets and uploads of the market server stand-in. */
public class AccountRoutes {
    private static final Random RANDOM = new Random();

    static void register(Router r) {
        r.get("/acc/code", AccountRoutes::sendCode);
        r.post("/acc/reg", AccountRoutes::registerUser);
        r.post("/acc/login", AccountRoutes::login);
        r.get("/user", q -> userView(q.store, q.username(), true));
        r.post("/user/shop", AccountRoutes::createShop);
        r.get("/user/{username}/defaultAddress", AccountRoutes::defaultAddress);
        r.get("/market/area", AccountRoutes::markets);
        r.get("/shop/{id}", q -> {
            JsonObject shop = q.store.need("shops", q.pathParam("id"), "店铺");
            JsonObject viewer = q.userOrNull();
            if (viewer == null || !q.pathParam("id").equals(Json.str(viewer, "_shop"))) {
                shop.addProperty("browseCount", (int) Json.num(shop, "browseCount", 0) + 1);
            }
            return shopView(q, shop);
        });
        r.post("/shop/{id}", q -> {
            JsonObject shop = ownShop(q, q.pathParam("id"));
            JsonObject b = q.body();
            for (String k : Arrays.asList("name", "address", "telephone", "alipayAccount", "alipayName", "introduction", "almeZoNumber")) {
                if (Json.text(b, k) != null) shop.addProperty(k, Json.str(b, k));
            }
            for (String k : Arrays.asList("logoAsset", "coverAsset")) {
                JsonObject a = asset(q.store, Json.obj(b, k));
                if (a != null) shop.add(k, a);
            }
            return shopView(q, shop);
        });
        r.post("/shop/{id}/visit", q -> {
            JsonObject shop = ownShop(q, q.pathParam("id"));
            shop.addProperty("isVisit", Json.bool(q.body(), "isVisit", false));
            return shopView(q, shop);
        });
        r.get("/shop/{id}/money", q -> {
            JsonObject shop = ownShop(q, q.pathParam("id"));
            return Json.of("remain", Json.num(shop, "_remain", 0), "total", Json.num(shop, "_total", 0));
        });
        r.get("/shop/random", AccountRoutes::shopsInBox);
        r.post("/upload", AccountRoutes::upload);
        r.get("/files/{id}", q -> {
            JsonObject a = q.store.need("assets", q.pathParam("id"), "图片");
            return new Raw(q.store.files.get(q.pathParam("id")), Json.str(a, "_type"));
        });
    }

    // ---- views shared by the other areas ----

    /** The user as answered: no password; with withShop, the user's shop embedded. */
    public static JsonObject userView(Store s, String username, boolean withShop) {
        JsonObject u = s.users.get(username);
        if (u == null) return null;
        JsonObject v = Json.pub(u);
        JsonObject shop = s.get("shops", Json.str(u, "_shop"));
        if (withShop && shop != null) {
            JsonObject sv = Json.pub(shop);
            sv.add("owner", Json.pub(u));
            v.add("shop", sv);
        }
        return v;
    }

    /** The shop as answered: owner embedded, isFav for the token user, counts computed. */
    public static JsonObject shopView(Req q, JsonObject shop) {
        JsonObject v = Json.pub(shop);
        final String id = Json.str(shop, "id");
        v.add("owner", userView(q.store, Json.str(shop, "_owner"), false));
        JsonObject viewer = q.userOrNull();
        final String me = viewer == null ? null : Json.str(viewer, "username");
        List<JsonObject> favs = q.store.all("favs", f -> id.equals(Json.str(f, "_shop")));
        boolean isFav = false;
        for (JsonObject f : favs) isFav |= Json.str(f, "_user").equals(me);
        v.addProperty("isFav", isFav);
        v.addProperty("favCount", favs.size());
        v.addProperty("orderCount", q.store.all("orders", o -> id.equals(Json.str(o, "_shop"))).size());
        v.addProperty("reviewCount", q.store.all("reviews", o -> id.equals(Json.str(o, "_shop"))).size());
        return v;
    }

    /** The shop, when the token user owns it; else a refusal. */
    public static JsonObject ownShop(Req q, String shopId) {
        JsonObject shop = q.store.need("shops", shopId, "店铺");
        if (!q.username().equals(Json.str(shop, "_owner"))) throw new Fail(403, "这不是您的店铺");
        return shop;
    }

    /** A stored asset named by a nested {id}, as answered; null when none is named. */
    public static JsonObject asset(Store s, JsonObject ref) {
        String id = Json.text(ref, "id");
        if (id == null) return null;
        JsonObject a = s.get("assets", id);
        if (a == null) throw new Fail(400, "图片不存在: " + id);
        return Json.pub(a);
    }

    /** Adds to a shop's money (paid orders) or takes from it (negative: paid services). */
    public static void credit(JsonObject shop, double amount) {
        shop.addProperty("_remain", Json.round2(Json.num(shop, "_remain", 0) + amount));
        if (amount > 0) shop.addProperty("_total", Json.round2(Json.num(shop, "_total", 0) + amount));
    }

    // ---- accounts ----

    private static Object sendCode(Req q) {
        String phone = q.queryParam("phone");
        if (phone == null) throw new Fail(400, "请输入手机号");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        q.store.smsCodes.put(phone, code);
        MarketServer.log("SMS to " + phone + ": 验证码 " + code);
        return Json.of("message", "验证码已发送");
    }

    private static void checkCode(Req q, String phone, String code) {
        String sent = q.store.smsCodes.get(phone);
        if (sent == null) throw new Fail(400, "请先获取验证码");
        if (!sent.equals(code)) throw new Fail(400, "验证码错误");
        q.store.smsCodes.remove(phone);
    }

    private static Object registerUser(Req q) {
        JsonObject b = q.body();
        String username = Json.text(b, "username");
        String password = Json.text(b, "password");
        if (username == null || password == null) throw new Fail(400, "请输入手机号和密码");
        if (Json.text(b, "confirmPassword") != null && !password.equals(Json.str(b, "confirmPassword"))) {
            throw new Fail(400, "两次输入的密码不一致");
        }
        if (q.store.users.containsKey(username)) throw new Fail(400, "该手机号已注册");
        checkCode(q, username, Json.str(b, "code"));
        JsonObject u = Json.of("id", q.store.newId(), "username", username, "telephone", username, "gender", "Unknown",
                "isProvider", Json.bool(b, "isProvider", false), "type", Json.str(b, "userRole"), "_password", password);
        q.store.users.put(username, u);
        return Json.of("username", username, "isProvider", Json.bool(b, "isProvider", false),
                "userRole", Json.str(b, "userRole"), "message", "注册成功");
    }

    private static Object login(Req q) {
        JsonObject b = q.body();
        String username = Json.text(b, "username");
        JsonObject u = username == null ? null : q.store.users.get(username);
        if (u == null || !Json.str(u, "_password").equals(Json.str(b, "password"))) {
            throw new Fail(400, "用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        q.store.tokens.put(token, username);
        return Json.of("username", username, "token", token);
    }

    // ---- user and shop ----

    private static Object createShop(Req q) {
        JsonObject u = q.user();
        if (q.store.get("shops", Json.str(u, "_shop")) != null) throw new Fail(400, "您已经开过店铺了");
        JsonObject b = q.body();
        String name = Json.text(b, "name");
        String address = Json.text(b, "address");
        String telephone = Json.text(b, "telephone");
        if (name == null || address == null || telephone == null) throw new Fail(400, "请填写店铺名称、地址和电话");
        JsonObject market = null;
        for (JsonObject m : q.store.dataList(q.store.data.get("markets"))) {
            if (m.get("id").getAsString().equals(Json.idOf(b, "market"))) market = m;
        }
        if (market == null) throw new Fail(400, "请选择市场");
        JsonObject area = null;
        for (JsonObject a : q.store.dataList(market.get("areas"))) {
            if (a.get("id").getAsString().equals(Json.idOf(b, "marketArea"))) area = a;
        }
        if (area == null) throw new Fail(400, "请选择商圈");
        JsonObject shop = Json.of("name", name, "address", address, "telephone", telephone,
                "market", Json.of("id", market.get("id"), "name", market.get("name")), "marketArea", area,
                "lat", 0, "lng", 0, "isVisit", true, "isUseDiscount", false, "browseCount", 0, "_owner", Json.str(u, "username"));
        q.store.add("shops", "/shop", shop);
        u.addProperty("_shop", Json.str(shop, "id"));
        return shopView(q, shop);
    }

    private static Object defaultAddress(Req q) {
        String username = q.pathParam("username");
        for (JsonObject a : q.store.all("addresses", a -> username.equals(Json.str(a, "_user")))) {
            if (Json.bool(a, "isDefault", false) && !Json.bool(a, "isDelete", false)) return Json.pub(a);
        }
        throw new Fail(404, "没有默认地址");
    }

    private static Object markets(Req q) {
        List<JsonObject> markets = q.store.dataList(q.store.data.get("markets"));
        for (JsonObject m : markets) {
            m.add("areas", Json.list(q.store.dataList(m.get("areas"))));
        }
        return Json.list(markets);
    }

    private static Object shopsInBox(Req q) {
        double lat1 = q.queryDouble("lowLat", 0), lat2 = q.queryDouble("upLat", 0), lng1 = q.queryDouble("lowLng", 0), lng2 = q.queryDouble("upLng", 0);
        double minLat = Math.min(lat1, lat2), maxLat = Math.max(lat1, lat2);
        double minLng = Math.min(lng1, lng2), maxLng = Math.max(lng1, lng2);
        List<JsonObject> rows = new java.util.ArrayList<>();
        for (JsonObject s : q.store.all("shops", s -> true)) {
            double lat = Json.num(s, "lat", 0), lng = Json.num(s, "lng", 0);
            if (lat >= minLat && lat <= maxLat && lng >= minLng && lng <= maxLng) rows.add(shopView(q, s));
        }
        return Json.list(rows);
    }

    // ---- uploads ----

    /** POST /upload?fileType=Picture: a multipart/form-data file (or the raw body); answers Asset{id,href,remoteUrl}. */
    private static Object upload(Req q) {
        q.user();
        String type = q.headers.getFirst("Content-Type");
        byte[] file = q.raw;
        String fileType = "image/jpeg";
        String name = "upload";
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b >= 0) {
            String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            String all = new String(q.raw, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0 || !part.contains("filename=")) continue;
                String headers = part.substring(0, head);
                String body = part.substring(head + 4);
                if (body.endsWith("\r\n")) body = body.substring(0, body.length() - 2);
                file = body.getBytes(StandardCharsets.ISO_8859_1);
                for (String h : headers.split("\r\n")) {
                    if (h.toLowerCase().startsWith("content-type:")) fileType = h.substring(13).trim();
                    int f = h.indexOf("filename=\"");
                    if (f >= 0) name = h.substring(f + 10, h.indexOf('"', f + 10));
                }
                break;
            }
        }
        if (file.length == 0) throw new Fail(400, "没有收到图片");
        JsonObject a = Json.of("fileType", q.queryParam("fileType"), "name", name, "_type", fileType);
        q.store.add("assets", "/asset", a);
        a.addProperty("remoteUrl", q.store.base + "/files/" + Json.str(a, "id"));
        q.store.files.put(Json.str(a, "id"), file);
        return Json.pub(a);
    }

    static JsonArray assets(Store s, JsonArray refs) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < refs.size(); i++) {
            JsonObject a = refs.get(i).isJsonObject() ? asset(s, refs.get(i).getAsJsonObject()) : null;
            if (a != null) out.add(a);
        }
        return out;
    }
}
