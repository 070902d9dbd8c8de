// Part of the stand-in for the market's server, which can't be reached here (see MarketServer).
package io.almezo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import io.almezo.stub.MarketServer.Fail;
import io.almezo.stub.MarketServer.Req;
import io.almezo.stub.MarketServer.Router;

/**
 * The buyer's side of shops in the market server stand-in: a shop's offers and sections, becoming
 * a member (favourite, table "favs": {_shop, _user, order, time}), the member's shop list, reviews
 * ({_shop, _user, content, score, time}), shops of a category near a point and the product search.
 */
public class ShopRoutes {
    static void register(Router r) {
        r.get("/shop/{id}/showDiscount", ShopRoutes::showDiscount);
        r.get("/shop/{id}/timeProducts", q -> {
            q.store.need("shops", q.pathParam("id"), "店铺");
            List<JsonObject> rows = q.store.all("products", p -> q.pathParam("id").equals(Json.str(p, "_shop"))
                    && Json.bool(p, "state", false) && !"GroupBuy".equals(Json.str(p, "productType")) && ending(p) > now());
            // The offers that end soonest come first.
            Collections.sort(rows, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Long.compare(ending(a), ending(b));
                }
            });
            return Json.list(ProductRoutes.views(q, rows));
        });
        r.get("/shop/{id}/recommendProducts", q -> {
            q.store.need("shops", q.pathParam("id"), "店铺");
            return Json.list(ProductRoutes.views(q, ProductRoutes.newestFirst(q.store.all("products", p -> q.pathParam("id").equals(Json.str(p, "_shop"))
                    && Json.bool(p, "state", false) && Json.bool(p, "isRecommend", false)))));
        });
        r.get("/shop/{id}/provider/typeProduct", q -> {
            q.store.need("shops", q.pathParam("id"), "店铺");
            final String type = q.queryParam("productType");
            // On sale: group buys while open, the other kinds while their state is on.
            return Json.page(q, ProductRoutes.views(q, ProductRoutes.newestFirst(q.store.all("products", p -> q.pathParam("id").equals(Json.str(p, "_shop"))
                    && (type == null || type.equals(Json.str(p, "productType")))
                    && ("GroupBuy".equals(Json.str(p, "productType")) ? "3".equals(ProductRoutes.providerType(p)) : Json.bool(p, "state", false))))), 10);
        });
        r.post("/shop/fav", ShopRoutes::fav);
        r.get("/shop/newFav", ShopRoutes::myFavs);
        r.post("/shop/fav/top", q -> {
            final String me = q.username();
            JsonObject f = q.store.need("favs", Json.text(q.body(), "id"), "会员店");
            if (!me.equals(Json.str(f, "_user"))) throw new Fail(403, "这不是您的会员店");
            int top = 0;
            for (JsonObject o : q.store.all("favs", o -> me.equals(Json.str(o, "_user")))) {
                top = Math.max(top, (int) Json.num(o, "order", 0));
            }
            f.addProperty("order", top + 1);
            return prefView(q, f);
        });
        r.get("/shop/{id}/reviews", q -> {
            q.store.need("shops", q.pathParam("id"), "店铺");
            List<JsonObject> rows = ProductRoutes.newestFirst(q.store.all("reviews", v -> q.pathParam("id").equals(Json.str(v, "_shop"))));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject v : rows) {
                JsonObject o = Json.pub(v);
                o.add("user", AccountRoutes.userView(q.store, Json.str(v, "_user"), false));
                out.add(o);
            }
            return Json.page(q, out, 10);
        });
        r.get("/shop/latLng", ShopRoutes::shopsNear);
        r.get("/product/searchLatLng", ShopRoutes::searchProducts);
    }

    /** The token user's offers at the shop: the shop's "from minPrice on, price off" rules, and the user's spending there. */
    private static Object showDiscount(Req q) {
        final String shopId = Json.str(q.store.need("shops", q.pathParam("id"), "店铺"), "id");
        JsonObject viewer = q.userOrNull();
        JsonObject v = Json.of("shopDiscounts", discounts(q.store, shopId), "amount", 0);
        if (viewer != null) {
            final String me = Json.str(viewer, "username");
            for (JsonObject f : q.store.all("fans", f -> shopId.equals(Json.str(f, "_shop")) && me.equals(Json.str(f, "_user")))) {
                v.addProperty("amount", Json.num(f, "amount", 0));
            }
        }
        return v;
    }

    /** The shop's discount rules as Privilege {minPrice, discount}, smallest minimum first. */
    static JsonArray discounts(Store s, final String shopId) {
        List<JsonObject> rules = s.all("discounts", d -> shopId.equals(Json.str(d, "_shop")));
        Collections.sort(rules, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(Json.num(a, "minPrice", 0), Json.num(b, "minPrice", 0));
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject d : rules) {
            out.add(Json.of("minPrice", Json.num(d, "minPrice", 0), "discount", Json.num(d, "discount", 0)));
        }
        return out;
    }

    /** Becoming a member of the shop: the favourite (made once) and the member record. */
    private static Object fav(Req q) {
        final String me = q.username();
        final String shopId = Json.idOf(q.body(), "shop");
        q.store.need("shops", shopId, "店铺");
        List<JsonObject> found = q.store.all("favs", f -> shopId.equals(Json.str(f, "_shop")) && me.equals(Json.str(f, "_user")));
        JsonObject f = !found.isEmpty() ? found.get(0)
                : q.store.add("favs", "/fav", Json.of("order", 0, "time", Json.now(), "_shop", shopId, "_user", me));
        ManageRoutes.fan(q.store, shopId, me);
        return prefView(q, f);
    }

    /** ShopPreference: the favourite with its shop and the user's spending there. */
    static JsonObject prefView(Req q, JsonObject f) {
        JsonObject v = Json.pub(f);
        v.add("shop", AccountRoutes.shopView(q, q.store.get("shops", Json.str(f, "_shop"))));
        v.addProperty("amount", Json.num(ManageRoutes.fan(q.store, Json.str(f, "_shop"), Json.str(f, "_user")), "amount", 0));
        return v;
    }

    /** The token user's member shops as ShopPreferenceNew, topped ones first, then the newest. */
    private static Object myFavs(Req q) {
        final String me = q.username();
        List<JsonObject> favs = ProductRoutes.newestFirst(q.store.all("favs", f -> me.equals(Json.str(f, "_user"))));
        Collections.sort(favs, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(Json.num(b, "order", 0), Json.num(a, "order", 0));
            }
        });
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : favs) {
            rows.add(Json.of("shopPreference", prefView(q, f),
                    "shopDiscounts", discounts(q.store, Json.str(f, "_shop"))));
        }
        return Json.page(q, rows, 10);
    }

    /** Shops with a product of a category, nearest first. */
    private static Object shopsNear(final Req q) {
        final String category = q.queryParam("category");
        List<JsonObject> rows = new ArrayList<>();
        for (final JsonObject s : q.store.all("shops", x -> true)) {
            final String id = Json.str(s, "id");
            if (category == null || !q.store.all("products", p -> id.equals(Json.str(p, "_shop"))
                    && (category.equals(Json.idOf(p, "newCategory")) || category.equals(Json.idOf(p, "productCategory")))).isEmpty()) {
                JsonObject v = AccountRoutes.shopView(q, s);
                v.addProperty("distance", distance(q, Json.num(s, "lat", 0), Json.num(s, "lng", 0)));
                rows.add(v);
            }
        }
        if (q.queryParam("lat") != null && q.queryParam("lng") != null) sortByDistance(rows);
        return Json.page(q, rows, 10);
    }

    /** On-sale products whose name or description holds the key, nearest shop first when a point is given. */
    private static Object searchProducts(Req q) {
        final String key = q.queryParam("key");
        List<JsonObject> rows = new ArrayList<>();
        if (key != null) {
            for (JsonObject p : ProductRoutes.newestFirst(q.store.all("products", p -> Json.bool(p, "state", false)
                    && (contains(Json.str(p, "name"), key) || contains(Json.str(p, "description"), key))))) {
                JsonObject v = ProductRoutes.productView(q, p);
                JsonObject shop = q.store.get("shops", Json.str(p, "_shop"));
                v.addProperty("distance", distance(q, Json.num(shop, "lat", 0), Json.num(shop, "lng", 0)));
                rows.add(v);
            }
        }
        if (q.queryParam("lat") != null && q.queryParam("lng") != null) sortByDistance(rows);
        return Json.page(q, rows, 10);
    }

    private static boolean contains(String text, String key) {
        return text != null && text.toLowerCase().contains(key.toLowerCase());
    }

    private static void sortByDistance(List<JsonObject> rows) {
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(Json.num(a, "distance", 0), Json.num(b, "distance", 0));
            }
        });
    }

    /** Metres from the query's lat/lng to the point (0 without a point). */
    static int distance(Req q, double lat, double lng) {
        if (q.queryParam("lat") == null || q.queryParam("lng") == null) return 0;
        double lat0 = Math.toRadians(q.queryDouble("lat", 0)), lat1 = Math.toRadians(lat);
        double dLat = lat1 - lat0, dLng = Math.toRadians(lng - q.queryDouble("lng", 0));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat0) * Math.cos(lat1) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    private static long ending(JsonObject p) {
        Date d = Json.parseDate(Json.str(p, "expireTime"));
        return d == null ? 0 : d.getTime();
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
