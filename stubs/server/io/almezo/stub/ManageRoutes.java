// Part of the stand-in for the market's server, which can't be reached here (see MarketServer).
package io.almezo.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import io.almezo.stub.MarketServer.Fail;
import io.almezo.stub.MarketServer.Req;
import io.almezo.stub.MarketServer.Router;

/**
 * The seller's manage extras of the market server stand-in: members (fans) and their spending,
 * recharge tiers, coupons, "满X减Y" discounts, money flows, group messages and their SMS price,
 * conversations and bee scans, posts.
 * A fan is a user who ordered at the shop or became its member: {_shop, _user, amount (spending), remain (prepaid)}.
 * Any signed-in user may list a shop's fans (its buyer-side page links them); spending is the owner's or the user's own.
 */
public class ManageRoutes {
    static void register(Router r) {
        r.post("/shop/{id}/posts", q -> {
            AccountRoutes.ownShop(q, q.pathParam("id"));
            JsonObject b = q.body();
            if (Json.text(b, "content") == null) throw new Fail(400, "请输入动态内容");
            return Json.pub(q.store.add("posts", "/post", Json.of("content", Json.str(b, "content"),
                    "assets", Json.of("items", AccountRoutes.assets(q.store, Json.items(b, "assets"))),
                    "creationTime", Json.now(), "_shop", q.pathParam("id"))));
        });
        r.get("/shop/{id}/fans", q -> {
            q.store.need("shops", q.pathParam("id"), "店铺");
            List<JsonObject> rows = q.store.all("fans", f -> q.pathParam("id").equals(Json.str(f, "_shop")));
            for (int i = 0; i < rows.size(); i++) {
                JsonObject v = Json.pub(rows.get(i));
                v.add("user", AccountRoutes.userView(q.store, Json.str(rows.get(i), "_user"), false));
                rows.set(i, v);
            }
            return Json.page(q, rows, 10);
        });
        r.get("/shop/consumes", q -> {
            final String shopId = q.queryParam("shopId"), username = q.queryParam("username");
            if (!q.username().equals(username)) AccountRoutes.ownShop(q, shopId);
            JsonObject page = Json.page(q, OrderRoutes.views(q, ProductRoutes.newestFirst(q.store.all("orders",
                    o -> shopId.equals(Json.str(o, "_shop")) && Json.str(o, "_user").equals(username)))), 10);
            List<JsonObject> fans = q.store.all("fans", f -> shopId.equals(Json.str(f, "_shop")) && Json.str(f, "_user").equals(username));
            JsonObject fan = fans.isEmpty() ? new JsonObject() : fans.get(0);
            return Json.of("orders", page.get("items"), "total", page.get("total"), "limit", page.get("limit"),
                    "amount", Json.num(fan, "amount", 0), "remain", Json.num(fan, "remain", 0));
        });
        r.post("/shop/{id}/userAmount", q -> {
            AccountRoutes.ownShop(q, q.pathParam("id"));
            String username = q.queryParam("username");
            if (username == null || !q.store.users.containsKey(username)) throw new Fail(400, "会员不存在");
            double amount = q.queryDouble("amount", -1);
            if (amount < 0) throw new Fail(400, "请输入正确的金额");
            fan(q.store, q.pathParam("id"), username).addProperty("amount", Json.round2(amount));
            return Json.of("result", 1, "message", "修改成功");
        });
        r.get("/sys/prepaid", q -> q.store.data.getAsJsonObject("recharge").deepCopy());
        r.post("/shop/{id}/useDiscount", q -> {
            JsonObject shop = AccountRoutes.ownShop(q, q.pathParam("id"));
            shop.addProperty("isUseDiscount", Json.bool(q.body(), "isUseDiscount", false));
            return Json.of("isUseDiscount", shop.get("isUseDiscount"));
        });
        r.get("/shop/{id}/prepaids", q -> {
            q.store.need("shops", q.pathParam("id"), "店铺");
            return Json.page(q, ProductRoutes.pubs(q.store.all("prepaids", p -> q.pathParam("id").equals(Json.str(p, "_shop")))), 10);
        });
        r.post("/shop/{id}/prepaids", q -> {
            JsonObject shop = AccountRoutes.ownShop(q, q.pathParam("id"));
            int price = (int) Json.num(q.body(), "price", 0), append = (int) Json.num(q.body(), "appendPrice", 0);
            int cap = q.store.data.getAsJsonObject("recharge").get("price").getAsInt();
            if (price <= 0 || append <= 0) throw new Fail(400, "请输入充值金额和赠送金额");
            if (price + append > cap) throw new Fail(400, "充值金额与赠送金额之和不能超过" + cap + "元");
            JsonObject p = Json.of("price", price, "appendPrice", append,
                    "shop", Json.of("id", shop.get("id"), "name", shop.get("name")), "_shop", Json.str(shop, "id"));
            return Json.pub(q.store.add("prepaids", "/prepaid", p));
        });
        r.delete("/prepaid/{id}", q -> {
            JsonObject p = q.store.need("prepaids", q.pathParam("id"), "充值档位");
            AccountRoutes.ownShop(q, Json.str(p, "_shop"));
            return Json.pub(q.store.remove("prepaids", q.pathParam("id")));
        });
        r.post("/shop/{id}/prepaid", q -> {
            JsonObject shop = AccountRoutes.ownShop(q, q.pathParam("id"));
            JsonObject license = AccountRoutes.asset(q.store, Json.obj(q.body(), "licenseAsset"));
            JsonObject idCard = AccountRoutes.asset(q.store, Json.obj(q.body(), "idAsset"));
            if (license == null || idCard == null) throw new Fail(400, "请上传营业执照和身份证照片");
            JsonObject apply = Json.of("licenseAsset", license, "idAsset", idCard, "_shop", Json.str(shop, "id"));
            q.store.add("prepaidApplies", "/prepaidApply", apply);
            return Json.pub(apply);
        });
        r.get("/shop/{id}/coupons", q -> {
            q.store.need("shops", q.pathParam("id"), "店铺");
            List<JsonObject> rows = ProductRoutes.newestFirst(q.store.all("coupons", c -> q.pathParam("id").equals(Json.str(c, "_shop"))));
            for (int i = 0; i < rows.size(); i++) rows.set(i, couponView(rows.get(i)));
            return Json.page(q, rows, 10);
        });
        r.post("/shop/{id}/coupons", q -> {
            JsonObject shop = AccountRoutes.ownShop(q, q.pathParam("id"));
            JsonObject b = q.body();
            double price = Json.num(b, "price", 0), minPrice = Json.num(b, "minPrice", 0);
            if (price <= 0 || minPrice <= price) throw new Fail(400, "优惠金额须大于0且小于使用门槛");
            if (Json.parseDate(Json.str(b, "expiredTime")) == null) throw new Fail(400, "请选择有效期");
            JsonObject c = Json.of("price", price, "minPrice", minPrice, "expiredTime", Json.str(b, "expiredTime"),
                    "creationTime", Json.now(), "_shop", Json.str(shop, "id"));
            return couponView(q.store.add("coupons", "/coupon", c));
        });
        r.delete("/coupon/{id}", q -> {
            JsonObject c = q.store.need("coupons", q.pathParam("id"), "优惠券");
            AccountRoutes.ownShop(q, Json.str(c, "_shop"));
            return couponView(q.store.remove("coupons", q.pathParam("id")));
        });
        r.get("/sys/groupSendNum", q -> Json.list(q.store.dataList(q.store.data.get("groupSendNums"))));
        r.get("/shop/{id}/groupPrice", q -> {
            q.store.need("shops", q.pathParam("id"), "店铺");
            int n = q.queryInt("sendNum", 0);
            double price = smsPrice(q.store, n);
            return Json.of("price", price, "description", "发送" + n + "条短信共需" + Json.fmt(price) + "元");
        });
        r.post("/shop/{id}/groupMessageNew", ManageRoutes::groupMessage);
        r.get("/sys/withdraw", q -> q.store.data.getAsJsonObject("withdraw").deepCopy());
        r.get("/shop/{id}/flows", ManageRoutes::flows);
        r.get("/shop/{id}/discounts", q -> {
            q.store.need("shops", q.pathParam("id"), "店铺");
            return Json.list(ProductRoutes.pubs(q.store.all("discounts", d -> q.pathParam("id").equals(Json.str(d, "_shop")))));
        });
        r.post("/shop/{id}/discounts", q -> {
            JsonObject shop = AccountRoutes.ownShop(q, q.pathParam("id"));
            double minPrice = Json.num(q.body(), "minPrice", 0), discount = Json.num(q.body(), "discount", 0);
            if (discount <= 0 || minPrice <= discount) throw new Fail(400, "优惠金额须大于0且小于使用门槛");
            return Json.pub(q.store.add("discounts", "/discount",
                    Json.of("minPrice", minPrice, "discount", discount, "_shop", Json.str(shop, "id"))));
        });
        r.delete("/discount/{id}", q -> {
            JsonObject d = q.store.need("discounts", q.pathParam("id"), "满减");
            AccountRoutes.ownShop(q, Json.str(d, "_shop"));
            return Json.pub(q.store.remove("discounts", q.pathParam("id")));
        });
        r.post("/conversation", q -> {
            final String username = q.username();
            final String shopId = Json.idOf(q.body(), "shop");
            q.store.need("shops", shopId, "店铺");
            List<JsonObject> found = q.store.all("conversations",
                    c -> shopId.equals(Json.str(c, "_shop")) && username.equals(Json.str(c, "_user")));
            JsonObject c = found.isEmpty() ? q.store.add("conversations", "/conversation",
                    Json.of("lastUpdateTime", Json.now(), "_shop", shopId, "_user", username)) : found.get(0);
            return conversationView(q, c);
        });
        // The conversations the signed-in user started or has with buyers of the user's shop, changed at or
        // after lastUpdate (milliseconds; times have whole seconds), newest first.
        r.get("/conversation/new/latest", q -> {
            final String username = q.username();
            final long since = q.queryParam("lastUpdate") == null ? 0 : Long.parseLong(q.queryParam("lastUpdate"));
            List<JsonObject> rows = q.store.all("conversations", c -> party(q.store, username, c)
                    && Json.parseDate(Json.str(c, "lastUpdateTime")).getTime() >= since);
            Collections.sort(rows, (a, b) -> Json.str(b, "lastUpdateTime").compareTo(Json.str(a, "lastUpdateTime")));
            List<JsonObject> views = new ArrayList<>();
            for (JsonObject c : rows) {
                views.add(conversationView(q, c));
            }
            return Json.page(q, views, 9999);
        });
        r.get("/conversation/{id}/messages", q -> {
            final String id = q.pathParam("id");
            JsonObject c = q.store.need("conversations", id, "会话");
            if (!party(q.store, q.username(), c)) throw new Fail(403, "无权查看该会话");
            return Json.page(q, q.store.all("messages", m -> id.equals(Json.str(m, "_conversation"))), 99999);
        });
        r.get("/bee/scan", q -> {
            String key = q.queryParam("code") + "|" + q.queryParam("device") + "|" + q.username();
            if (q.queryParam("code") == null) throw new Fail(400, "无效的二维码");
            if (q.store.get("beeScans", key) != null) return Json.of("result", 0, "description", "您已经领取过了");
            q.store.table("beeScans").put(key, Json.of("time", Json.now()));
            return Json.of("result", 1, "description", "领取成功");
        });
    }

    /** The user's member record at the shop, made on first use. */
    public static JsonObject fan(Store s, final String shopId, final String username) {
        List<JsonObject> found = s.all("fans", f -> shopId.equals(Json.str(f, "_shop")) && username.equals(Json.str(f, "_user")));
        if (!found.isEmpty()) return found.get(0);
        return s.add("fans", "/fans", Json.of("amount", 0, "remain", 0, "time", Json.now(), "_shop", shopId, "_user", username));
    }

    static double smsPrice(Store s, int n) {
        return Json.round2(n * s.data.get("smsPrice").getAsDouble());
    }

    /** A coupon with isExpired (after its expiredTime day) and isAvailable. */
    static JsonObject couponView(JsonObject c) {
        JsonObject v = Json.pub(c);
        Date day = Json.parseDate(Json.str(c, "expiredTime"));
        boolean expired = day != null && System.currentTimeMillis() >= day.getTime() + 24 * 3600000L;
        v.addProperty("isExpired", expired);
        v.addProperty("isAvailable", !expired);
        return v;
    }

    /**
     * GET /shop/{id}/flows: the shop's money flows, newest first, made from what moved its
     * money: paid orders (income) and group messages sent by SMS (expense).
     */
    private static Object flows(Req q) {
        final String shopId = AccountRoutes.ownShop(q, q.pathParam("id")).get("id").getAsString();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : q.store.all("orders", o -> shopId.equals(Json.str(o, "_shop")) && Json.has(o, "payTime"))) {
            rows.add(Json.of("total", Json.num(o, "price", 0), "remark", Json.str(o, "title"), "order", OrderRoutes.orderView(q, o),
                    "flowType", "Order", "typeName", "订单收入", "typeColor", "#21AA8E", "time", Json.str(o, "payTime")));
        }
        for (JsonObject m : q.store.all("groupMessages", m -> shopId.equals(Json.str(m, "_shop")) && Json.num(m, "price", 0) > 0)) {
            rows.add(Json.of("total", -Json.num(m, "price", 0), "remark", "短信群发" + Json.str(m, "sendNum") + "条",
                    "flowType", "GroupMessage", "typeName", "群发支出", "typeColor", "#E64340", "time", Json.str(m, "creationTime")));
        }
        Collections.sort(rows, (a, b) -> Json.str(b, "time").compareTo(Json.str(a, "time")));
        return Json.page(q, rows, 10);
    }

    /** POST /shop/{id}/groupMessageNew: by SMS the shop's balance pays sendNum x the SMS price. */
    private static Object groupMessage(Req q) {
        JsonObject shop = AccountRoutes.ownShop(q, q.pathParam("id"));
        JsonObject b = q.body();
        JsonObject asset = AccountRoutes.asset(q.store, Json.obj(b, "asset"));
        if (Json.text(b, "content") == null && asset == null) throw new Fail(400, "请输入群发内容");
        int n = (int) Json.num(b, "sendNum", 0);
        boolean sms = Json.bool(b, "isSendBySms", false);
        double price = sms ? smsPrice(q.store, n) : 0;
        if (price > Json.num(shop, "_remain", 0)) throw new Fail(400, "余额不足");
        AccountRoutes.credit(shop, -price);
        JsonObject m = Json.of("sendNum", n, "isSendBySms", sms, "content", Json.str(b, "content"), "asset", asset,
                "price", price, "creationTime", Json.now(), "_shop", Json.str(shop, "id"));
        q.store.add("groupMessages", "/groupMessage", m);
        // Nothing is delivered here, by SMS or otherwise: the group message is only stored and
        // logged, though an SMS send still takes its price from the shop's balance above.
        MarketServer.log("group message of shop " + Json.str(shop, "id") + " to " + n + (sms ? " members by SMS" : " members"));
        return Json.pub(m);
    }

    /** Whether the user started the conversation or owns its shop. */
    private static boolean party(Store s, String username, JsonObject c) {
        return username.equals(Json.str(c, "_user")) || username.equals(Json.str(s.get("shops", Json.str(c, "_shop")), "_owner"));
    }

    private static JsonObject conversationView(Req q, JsonObject c) {
        JsonObject v = Json.pub(c);
        v.add("shop", AccountRoutes.shopView(q, q.store.get("shops", Json.str(c, "_shop"))));
        v.add("initiatedBy", AccountRoutes.userView(q.store, Json.str(c, "_user"), false));
        return v;
    }
}
