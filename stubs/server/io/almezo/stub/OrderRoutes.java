// Part of the stand-in for the market's server, which can't be reached here (see MarketServer).
package io.almezo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import io.almezo.stub.MarketServer.Fail;
import io.almezo.stub.MarketServer.Req;
import io.almezo.stub.MarketServer.Router;

/**
 * Orders and discounts of the market server stand-in. Status: Create, Pay, Ship, Confirm, Review,
 * Cancel, Refunding, RefundApplication, RefundFinish. The seller list's `state`: "1" Pay (paid,
 * to deliver or pick up), else all. `price` is stored as the amount to pay, after discounts.
 */
public class OrderRoutes {
    private static final Random RANDOM = new Random();

    static void register(Router r) {
        r.post("/shop/{id}/orders", OrderRoutes::create);
        r.get("/order/{id}", q -> orderView(q, q.store.need("orders", q.pathParam("id"), "订单")));
        r.get("/shop/{id}/orders", q -> {
            AccountRoutes.ownShop(q, q.pathParam("id"));
            final String status = "1".equals(q.queryParam("state")) ? "Pay" : null;
            return Json.page(q, views(q, ProductRoutes.newestFirst(q.store.all("orders", o -> q.pathParam("id").equals(Json.str(o, "_shop"))
                    && (status == null || status.equals(Json.str(o, "status")))))), 10);
        });
        r.get("/order/{id}/products", q -> Json.list(ProductRoutes.rows(Json.items(q.store.need("orders", q.pathParam("id"), "订单"), "orderProducts"))));
        r.post("/order/{id}/checkCode", OrderRoutes::checkCode);
        r.post("/order/{id}/pay", q -> {
            JsonObject o = q.store.need("orders", q.pathParam("id"), "订单");
            if (!q.username().equals(Json.str(o, "_user"))) throw new Fail(403, "这不是您的订单");
            if (!"Create".equals(Json.str(o, "status"))) throw new Fail(400, "该订单不能付款");
            o.addProperty("status", "Pay");
            o.addProperty("payTime", Json.now());
            double price = Json.num(o, "price", 0);
            AccountRoutes.credit(q.store.get("shops", Json.str(o, "_shop")), price);
            JsonObject fan = ManageRoutes.fan(q.store, Json.str(o, "_shop"), Json.str(o, "_user"));
            fan.addProperty("amount", Json.round2(Json.num(fan, "amount", 0) + price));
            return orderView(q, o);
        });
        r.get("/product/{id}/orders", q -> {
            final String id = q.pathParam("id");
            q.store.need("products", id, "商品");
            return Json.page(q, views(q, ProductRoutes.newestFirst(q.store.all("orders", o -> {
                for (JsonObject line : ProductRoutes.rows(Json.items(o, "orderProducts"))) {
                    if (id.equals(Json.idOf(line, "product"))) return true;
                }
                return false;
            }))), 10);
        });
        r.get("/shop/{id}/maxDiscount", q -> discount(q.store, q.store.need("shops", q.pathParam("id"), "店铺"),
                q.queryDouble("price", 0), q.queryDouble("invalidPrice", 0)));
    }

    /** The order as answered, with shop, user (and the user's shop) embedded. */
    public static JsonObject orderView(Req q, JsonObject o) {
        JsonObject v = Json.pub(o);
        v.add("shop", AccountRoutes.shopView(q, q.store.get("shops", Json.str(o, "_shop"))));
        v.add("user", AccountRoutes.userView(q.store, Json.str(o, "_user"), true));
        return v;
    }

    static List<JsonObject> views(Req q, List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows) out.add(orderView(q, o));
        return out;
    }

    /**
     * The best discount of the shop's rules (table "discounts": {_shop, minPrice, discount}, i.e.
     * "from minPrice on, discount off") on price - invalidPrice: {truePrice, discount, discountDescription}.
     */
    public static JsonObject discount(Store s, JsonObject shop, double price, double invalidPrice) {
        final String shopId = Json.str(shop, "id");
        double base = Math.max(0, price - invalidPrice);
        double best = 0;
        String description = null;
        for (JsonObject rule : s.all("discounts", d -> shopId.equals(Json.str(d, "_shop")))) {
            double min = Json.num(rule, "minPrice", 0), off = Json.num(rule, "discount", 0);
            if (base >= min && off > best) {
                best = Math.min(off, base);
                description = "满" + Json.fmt(min) + "减" + Json.fmt(off);
            }
        }
        return Json.of("truePrice", Json.round2(price - best), "discount", best, "discountDescription", description);
    }

    /** POST /shop/{id}/orders: the token user's order; answers it with status "Create". */
    private static Object create(Req q) {
        JsonObject shop = q.store.need("shops", q.pathParam("id"), "店铺");
        String username = q.username();
        JsonObject b = q.body();
        JsonObject o = new JsonObject();
        Json.copy(b, o, "receiver", "telephone", "address", "orderType", "isSelfTake");
        o.addProperty("remark", Json.text(b, "remark") == null ? "" : Json.str(b, "remark"));
        double price = Json.num(b, "price", 0);
        double invalidPrice = Json.num(b, "invalidPrice", 0);
        JsonArray lines = new JsonArray();
        List<String> names = new ArrayList<>();
        Date delivery = null, end = null;
        for (JsonObject line : ProductRoutes.rows(Json.items(b, "orderProducts"))) {
            JsonObject p = q.store.need("products", Json.idOf(line, "product"), "商品");
            int num = (int) Json.num(line, "num", 1);
            if (!Json.bool(p, "state", false) || Json.num(p, "num", 0) < num) throw new Fail(400, Json.str(p, "name") + "库存不足");
            p.addProperty("num", (int) Json.num(p, "num", 0) - num);
            p.addProperty("sellNum", (int) Json.num(p, "sellNum", 0) + num);
            double unitPrice = Json.num(p, "maxPrice", 0) > 0 ? Json.num(p, "maxPrice", 0) : Json.num(p, "price", 0);
            lines.add(Json.of("productName", Json.str(p, "name"), "unit", Json.str(p, "unit"),
                    "price", unitPrice, "num", num, "product", Json.of("id", Json.str(p, "id"), "name", Json.str(p, "name"))));
            names.add(Json.str(p, "name"));
            price = (names.size() == 1 ? 0 : price) + unitPrice * num;
            delivery = Json.parseDate(Json.str(p, "deliveryTime"));
            end = Json.parseDate(Json.str(p, "endTime"));
        }
        if (price <= 0) throw new Fail(400, "请输入消费金额");
        if (invalidPrice > price) throw new Fail(400, "不参与优惠金额不能大于总金额");
        JsonObject d = discount(q.store, shop, price, invalidPrice);
        Date now = new Date();
        o.addProperty("price", Json.num(d, "truePrice", price));
        o.addProperty("invalidPrice", invalidPrice);
        o.addProperty("discount", Json.num(d, "discount", 0));
        o.add("orderProducts", Json.of("items", lines));
        o.addProperty("title", "购买了" + (names.isEmpty() ? "当面付" : String.join("、", names)));
        o.addProperty("status", "Create");
        o.addProperty("creationTime", Json.date(now));
        o.addProperty("createTime", Json.date(now));
        o.addProperty("deliveryTime", Json.date(delivery != null ? delivery : now));
        o.addProperty("endTime", Json.date(end != null ? end : now));
        o.addProperty("code", newCode(q.store, Json.str(shop, "id")));
        o.addProperty("_shop", Json.str(shop, "id"));
        o.addProperty("_user", username);
        q.store.add("orders", "/order", o);
        ManageRoutes.fan(q.store, Json.str(shop, "id"), username);
        return orderView(q, o);
    }

    private static String newCode(Store s, final String shopId) {
        while (true) {
            final String code = String.format("%06d", RANDOM.nextInt(1000000));
            if (s.all("orders", o -> shopId.equals(Json.str(o, "_shop")) && code.equals(Json.str(o, "code"))).isEmpty()) return code;
        }
    }

    /** POST /order/{shopId}/checkCode?code=: the shop's paid order with that pick-up code becomes picked up (Confirm). */
    private static Object checkCode(Req q) {
        final String shopId = q.pathParam("id");
        AccountRoutes.ownShop(q, shopId);
        final String code = q.queryParam("code");
        List<JsonObject> found = q.store.all("orders", o -> shopId.equals(Json.str(o, "_shop")) && code != null && code.equals(Json.str(o, "code")));
        if (found.isEmpty()) throw new Fail(400, "提货码无效");
        JsonObject o = found.get(0);
        String status = Json.str(o, "status");
        if ("Create".equals(status)) throw new Fail(400, "该订单尚未付款");
        if (!"Pay".equals(status)) throw new Fail(400, "该提货码已使用");
        o.addProperty("status", "Confirm");
        return orderView(q, o);
    }
}
