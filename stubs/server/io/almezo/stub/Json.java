// Part of the stand-in for the market's server, which can't be reached here (see MarketServer).
package io.almezo.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** JSON helpers of the market server stand-in: field access, lists, errors, dates. */
public final class Json {
    public static final Gson GSON = new GsonBuilder().serializeNulls().create();
    public static final String DATE = "yyyy-MM-dd HH:mm:ss";

    private Json() {
    }

    /** Any body text as JSON; `null`, empty or unparsable text gives JsonNull. */
    public static JsonElement parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e == null ? JsonNull.INSTANCE : e;
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    public static JsonObject error(String message) {
        JsonArray errors = new JsonArray();
        errors.add(message);
        JsonObject state = new JsonObject();
        state.add("error", errors);
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.add("modelState", state);
        return o;
    }

    /** {k1: v1, k2: v2, ...}; values are JsonElements, strings, numbers or booleans. */
    public static JsonObject of(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], el(kv[i + 1]));
        }
        return o;
    }

    public static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    public static boolean has(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull();
    }

    /** A string field (numbers as text), or null. */
    public static String str(JsonObject o, String k) {
        return has(o, k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    /** A non-empty string field, or null. */
    public static String text(JsonObject o, String k) {
        String s = str(o, k);
        return s == null || s.trim().isEmpty() ? null : s;
    }

    public static double num(JsonObject o, String k, double def) {
        try {
            return has(o, k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean bool(JsonObject o, String k, boolean def) {
        return has(o, k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : def;
    }

    public static JsonObject obj(JsonObject o, String k) {
        return has(o, k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    /** The id of a nested object ({k: {id: ...}}), or null. */
    public static String idOf(JsonObject o, String k) {
        return text(obj(o, k), "id");
    }

    /** The items array of a nested list ({k: {items: [...]}}), never null. */
    public static JsonArray items(JsonObject o, String k) {
        JsonObject list = obj(o, k);
        return list != null && list.has("items") && list.get("items").isJsonArray() ? list.getAsJsonArray("items") : new JsonArray();
    }

    /** A copy without the store's own "_" fields, as answered to clients. */
    public static JsonObject pub(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("_")) c.add(e.getKey(), e.getValue().deepCopy());
        }
        return c;
    }

    /** Copies the named fields that the body carries (non-null) onto the target. */
    public static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            if (has(from, k)) to.add(k, from.get(k).deepCopy());
        }
    }

    public static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows) a.add(r);
        return a;
    }

    /** {items, count, total, limit} for the page given by the `offset` and `limit` query (limit defaults to defLimit). */
    public static JsonObject page(MarketServer.Req q, List<JsonObject> all, int defLimit) {
        int offset = Math.max(0, q.queryInt("offset", 0));
        int limit = Math.max(1, q.queryInt("limit", defLimit));
        List<JsonObject> rows = new ArrayList<>();
        for (int i = offset; i < all.size() && rows.size() < limit; i++) rows.add(all.get(i));
        return list(rows, all.size(), limit);
    }

    /** The whole list as one page. */
    public static JsonObject list(List<JsonObject> rows) {
        return list(rows, rows.size(), rows.size());
    }

    public static JsonObject list(List<JsonObject> rows, int total, int limit) {
        return of("items", array(rows), "count", rows.size(), "total", total, "limit", limit);
    }

    public static String date(Date d) {
        return new SimpleDateFormat(DATE).format(d);
    }

    public static String now() {
        return date(new Date());
    }

    /** Parses "y-M-d", "y-M-d H:m" or "y-M-d H:m:s"; null when it is none of these. */
    public static Date parseDate(String s) {
        if (s == null) return null;
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s.trim());
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    /** A number as text without a trailing ".0" (100.0 -> "100"). */
    public static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    public static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
