// Part of the stand-in for the market's server, which can't be reached here (see MarketServer).
package io.almezo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import io.almezo.stub.MarketServer.Fail;
import io.almezo.stub.MarketServer.Req;
import io.almezo.stub.MarketServer.Router;

/**
 * Products, categories and shelves of the market server stand-in. `state` = on sale;
 * productType "GroupBuy", "LadderPrice" or "Normal"; a group buy's stage is kept in `_group`
 * (open, confirmed, cancelled). Provider list types: 1 on sale, 2 taken down, 3 group buys open,
 * 4 confirmed, 5 cancelled.
 */
public class ProductRoutes {
    private static final String[] OWNED = {"name", "price", "originPrice", "subsidyPrice", "maxPrice", "num", "unit",
            "description", "productPlace", "expireHour", "deliveryTime", "endTime", "isSend", "isProvider", "isService",
            "isTime", "limitNum", "productType"};

    static void register(Router r) {
        r.get("/newCategory", q -> {
            JsonObject all = q.store.data.getAsJsonObject("newCategories");
            List<JsonObject> rows = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : all.entrySet()) {
                if (q.queryParam("marketId") == null || e.getKey().equals(q.queryParam("marketId"))) rows.addAll(q.store.dataList(e.getValue()));
            }
            return Json.page(q, rows, 10);
        });
        r.get("/sys/expireHour", q -> Json.list(q.store.dataList(q.store.data.get("expireHours"))));
        r.post("/shop/{id}/products", ProductRoutes::publish);
        r.get("/product/{id}", q -> productView(q, q.store.need("products", q.pathParam("id"), "商品")));
        r.get("/product/{id}/prices", q -> {
            JsonObject p = q.store.need("products", q.pathParam("id"), "商品");
            return Json.list(rows(Json.items(p, "prices")));
        });
        r.get("/shop/{id}/provider/products", q -> {
            q.store.need("shops", q.pathParam("id"), "店铺");
            final String type = q.queryParam("type") == null ? "1" : q.queryParam("type");
            return Json.page(q, views(q, newestFirst(q.store.all("products",
                    p -> q.pathParam("id").equals(Json.str(p, "_shop")) && type.equals(providerType(p))))), 10);
        });
        r.post("/product/{id}/state", q -> {
            JsonObject p = ownProduct(q);
            p.addProperty("state", Json.bool(q.body(), "state", false));
            return productView(q, p);
        });
        r.post("/product/{id}/recommend", q -> {
            JsonObject p = ownProduct(q);
            p.addProperty("isRecommend", Json.bool(q.body(), "isRecommend", false));
            return productView(q, p);
        });
        r.post("/product/{id}/confirm", q -> groupStage(q, "confirmed"));
        r.post("/product/{id}/cancel", q -> groupStage(q, "cancelled"));
        r.get("/shop/{id}/products", q -> {
            final String state = q.queryParam("state") == null ? "true" : q.queryParam("state");  // the catalogue: on sale unless asked
            return Json.page(q, views(q, newestFirst(q.store.all("products", p -> q.pathParam("id").equals(Json.str(p, "_shop"))
                    && state.equals(String.valueOf(Json.bool(p, "state", false)))))), 10);
        });
        r.get("/shop/{id}/shelfs", q -> Json.page(q, pubs(q.store.all("shelfs",
                s -> q.pathParam("id").equals(Json.str(s, "_shop")))), 10));
        r.get("/shelf/{id}/products", q -> {
            final String state = q.queryParam("state");
            return Json.page(q, views(q, q.store.all("products", p -> q.pathParam("id").equals(Json.idOf(p, "shelf"))
                    && (state == null || state.equals(String.valueOf(Json.bool(p, "state", false)))))), 10);
        });
    }

    /** The product as answered, with its shop embedded. */
    public static JsonObject productView(Req q, JsonObject p) {
        JsonObject v = Json.pub(p);
        v.add("shop", AccountRoutes.shopView(q, q.store.get("shops", Json.str(p, "_shop"))));
        return v;
    }

    /** Which provider tab ("1".."5") the product is in. */
    public static String providerType(JsonObject p) {
        if ("GroupBuy".equals(Json.str(p, "productType"))) {
            String stage = Json.str(p, "_group");
            return "confirmed".equals(stage) ? "4" : "cancelled".equals(stage) ? "5" : "3";
        }
        return Json.bool(p, "state", false) ? "1" : "2";
    }

    /** POST /shop/{id}/products always creates (the editors re-post to republish). */
    private static Object publish(Req q) {
        JsonObject shop = AccountRoutes.ownShop(q, q.pathParam("id"));
        JsonObject b = q.body();
        if (Json.text(b, "name") == null) throw new Fail(400, "请输入商品名称");
        JsonObject p = new JsonObject();
        Json.copy(b, p, OWNED);
        if (Json.text(p, "productType") == null) p.addProperty("productType", "Normal");
        p.add("asset", Json.el(AccountRoutes.asset(q.store, Json.obj(b, "asset"))));
        p.add("assets", Json.of("items", AccountRoutes.assets(q.store, Json.items(b, "assets"))));
        String categoryId = Json.idOf(b, "newCategory");
        if (categoryId != null) p.add("newCategory", category(q.store, categoryId));
        JsonArray prices = new JsonArray();
        for (JsonObject t : rows(Json.items(b, "prices"))) {
            prices.add(Json.of("num", (int) Json.num(t, "num", 0), "price", Json.num(t, "price", 0)));
        }
        p.add("prices", Json.of("items", prices));
        p.addProperty("state", true);
        p.addProperty("sellNum", 0);
        p.addProperty("isRecommend", false);
        p.addProperty("creationTime", Json.now());
        p.addProperty("expireTime", Json.date(expireTime(p)));
        p.addProperty("_shop", Json.str(shop, "id"));
        ShelfRoutes.shelfAndCategory(q, b, p);
        if ("GroupBuy".equals(Json.str(p, "productType"))) p.addProperty("_group", "open");
        q.store.add("products", "/product", p);
        return productView(q, p);
    }

    /** Publish time + expireHour hours; without expireHour, the end time sent; else a day. */
    private static Date expireTime(JsonObject p) {
        long now = System.currentTimeMillis();
        int hours = (int) Json.num(p, "expireHour", 0);
        if (hours > 0) return new Date(now + hours * 3600000L);
        Date end = Json.parseDate(Json.str(p, "endTime"));
        return end != null ? end : new Date(now + 24 * 3600000L);
    }

    private static JsonObject category(Store s, String id) {
        for (Map.Entry<String, JsonElement> e : s.data.getAsJsonObject("newCategories").entrySet()) {
            for (JsonObject c : s.dataList(e.getValue())) {
                if (id.equals(Json.str(c, "id"))) return c;
            }
        }
        throw new Fail(400, "分类不存在");
    }

    /** The product named by the path, when the token user's shop sells it. */
    public static JsonObject ownProduct(Req q) {
        JsonObject p = q.store.need("products", q.pathParam("id"), "商品");
        AccountRoutes.ownShop(q, Json.str(p, "_shop"));
        return p;
    }

    private static Object groupStage(Req q, String stage) {
        JsonObject p = ownProduct(q);
        if (!"open".equals(Json.str(p, "_group"))) throw new Fail(400, "该拼团已结束");
        p.addProperty("_group", stage);
        if ("cancelled".equals(stage)) p.addProperty("state", false);
        return productView(q, p);
    }

    static List<JsonObject> rows(JsonArray a) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : a) {
            if (e.isJsonObject()) rows.add(e.getAsJsonObject());
        }
        return rows;
    }

    static List<JsonObject> newestFirst(List<JsonObject> rows) {
        Collections.reverse(rows);
        return rows;
    }

    static List<JsonObject> pubs(List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows) out.add(Json.pub(o));
        return out;
    }

    static List<JsonObject> views(Req q, List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows) out.add(productView(q, o));
        return out;
    }
}
