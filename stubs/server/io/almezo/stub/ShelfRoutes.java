// Part of the stand-in for the market's server, which can't be reached here (see MarketServer).
package io.almezo.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.almezo.stub.MarketServer.Fail;
import io.almezo.stub.MarketServer.Req;
import io.almezo.stub.MarketServer.Router;

/**
 * Shelves (add, rename, to top), editing a product in place, and the product catalogue the UPC
 * host serves (its categories and SKUs, the fixed lists "productCategories" and "skus" of data.json).
 */
public class ShelfRoutes {
    private static final String[] EDITABLE = {"name", "price", "unit", "num", "description", "isService", "state"};

    static void register(Router r) {
        r.post("/shop/{id}/shelfs", q -> {
            JsonObject shop = AccountRoutes.ownShop(q, q.pathParam("id"));
            JsonObject s = Json.of("name", name(q), "_shop", Json.str(shop, "id"));
            return Json.pub(q.store.add("shelfs", "/shelf", s));
        });
        r.post("/shelf/{id}", q -> {
            JsonObject s = ownShelf(q);
            s.addProperty("name", name(q));
            return Json.pub(s);
        });
        r.get("/shelf/{id}/top", q -> {
            JsonObject s = ownShelf(q);
            synchronized (q.store) {
                Map<String, JsonObject> table = q.store.table("shelfs");
                Map<String, JsonObject> rest = new LinkedHashMap<>(table);
                rest.remove(q.pathParam("id"));
                table.clear();
                table.put(q.pathParam("id"), s);
                table.putAll(rest);
            }
            return Json.pub(s);
        });
        r.post("/product/{id}", q -> {
            JsonObject p = ProductRoutes.ownProduct(q);
            JsonObject b = q.body();
            if (Json.has(b, "name") && Json.text(b, "name") == null) throw new Fail(400, "请输入商品名称");
            Json.copy(b, p, EDITABLE);
            if (Json.obj(b, "asset") != null) p.add("asset", Json.el(AccountRoutes.asset(q.store, Json.obj(b, "asset"))));
            shelfAndCategory(q, b, p);
            return ProductRoutes.productView(q, p);
        });
        r.get("/category", q -> Json.list(q.store.dataList(q.store.data.get("productCategories"))));
        r.get("/category/{id}/subCategories", q -> {
            JsonObject c = findCategory(q.store.dataList(q.store.data.get("productCategories")), q.pathParam("id"));
            if (c == null) throw new Fail(404, "分类不存在");
            return Json.list(ProductRoutes.rows(Json.items(c, "subCategories")));
        });
        r.get("/sku/search/{query}", q -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject sku : skus(q)) {
                if (Json.str(sku, "name").contains(q.pathParam("query")) || Json.str(sku, "upc").equals(q.pathParam("query"))) rows.add(sku);
            }
            return Json.page(q, rows, 10);
        });
        r.get("/sku/upc/{upc}", q -> {
            for (JsonObject sku : skus(q)) {
                if (Json.str(sku, "upc").equals(q.pathParam("upc"))) return sku;
            }
            throw new Fail(404, "未找到该商品");
        });
    }

    /** Stores the shelf (one of the shop's) and the catalogue category a product body names. */
    static void shelfAndCategory(Req q, JsonObject b, JsonObject p) {
        String shelfId = Json.idOf(b, "shelf");
        if (shelfId != null) {
            JsonObject s = q.store.need("shelfs", shelfId, "货架");
            if (!Json.str(s, "_shop").equals(Json.str(p, "_shop"))) throw new Fail(400, "货架不属于该店铺");
            p.add("shelf", Json.pub(s));
        }
        String categoryId = Json.idOf(b, "productCategory");
        if (categoryId != null) {
            JsonObject c = findCategory(q.store.dataList(q.store.data.get("productCategories")), categoryId);
            if (c == null) throw new Fail(400, "分类不存在");
            p.add("productCategory", Json.of("id", categoryId, "name", Json.str(c, "name")));
        }
    }

    private static String name(Req q) {
        String name = Json.text(q.body(), "name");
        if (name == null) throw new Fail(400, "请输入货架名称");
        return name.trim();
    }

    private static JsonObject ownShelf(Req q) {
        JsonObject s = q.store.need("shelfs", q.pathParam("id"), "货架");
        AccountRoutes.ownShop(q, Json.str(s, "_shop"));
        return s;
    }

    private static JsonObject findCategory(List<JsonObject> level, String id) {
        for (JsonObject c : level) {
            if (id.equals(Json.str(c, "id"))) return c;
            JsonObject found = findCategory(ProductRoutes.rows(Json.items(c, "subCategories")), id);
            if (found != null) return found;
        }
        return null;
    }

    /** The catalogue's SKUs, each with its category embedded. */
    private static List<JsonObject> skus(Req q) {
        List<JsonObject> rows = new ArrayList<>();
        List<JsonObject> categories = q.store.dataList(q.store.data.get("productCategories"));
        for (JsonObject sku : q.store.dataList(q.store.data.get("skus"))) {
            JsonObject c = findCategory(categories, Json.str(sku, "category"));
            sku.add("category", c == null ? null : Json.of("id", Json.str(c, "id"), "name", Json.str(c, "name")));
            rows.add(sku);
        }
        return rows;
    }
}
