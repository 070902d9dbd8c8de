// Part of the stand-in for the market's server, which can't be reached here (see MarketServer).
package io.almezo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The market server stand-in's data, in memory: tables of JSON objects by id (users by username),
 * tokens, SMS codes, uploaded files, and the fixed lists of data.json. Fields whose name starts
 * with "_" are the store's own (owner, links, password) and never answered (Json.pub).
 */
public class Store {
    public final String base;
    /** data.json: markets, newCategories, expireHours, groupSendNums, recharge, smsPrice, withdraw, productCategories, skus. */
    public final JsonObject data;
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    /** The last SMS code sent to each phone (the SMS service's outbox). */
    public final Map<String, String> smsCodes = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> mTables = new HashMap<>();
    private long mNextId = 1000;

    Store(String base) throws IOException {
        this.base = base;
        this.data = Json.parse(loadData()).getAsJsonObject();
    }

    public synchronized String newId() {
        return String.valueOf(++mNextId);
    }

    public synchronized Map<String, JsonObject> table(String name) {
        Map<String, JsonObject> t = mTables.get(name);
        if (t == null) {
            t = new LinkedHashMap<>();
            mTables.put(name, t);
        }
        return t;
    }

    /** Stores a new object with a fresh id and the absolute href base + path + "/" + id. */
    public JsonObject add(String table, String path, JsonObject o) {
        String id = newId();
        o.addProperty("id", id);
        o.addProperty("href", base + path + "/" + id);
        table(table).put(id, o);
        return o;
    }

    public JsonObject get(String table, String id) {
        return id == null ? null : table(table).get(id);
    }

    /** The stored object, or a 404 refusal naming what is missing. */
    public JsonObject need(String table, String id, String what) {
        JsonObject o = get(table, id);
        if (o == null) throw new MarketServer.Fail(404, what + "不存在");
        return o;
    }

    public JsonObject remove(String table, String id) {
        return table(table).remove(id);
    }

    /** The rows matching, oldest first. */
    public List<JsonObject> all(String table, Predicate<JsonObject> filter) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : table(table).values()) {
            if (filter.test(o)) rows.add(o);
        }
        return rows;
    }

    /** A fixed list of data.json as list items (each object copied). */
    public List<JsonObject> dataList(JsonElement array) {
        List<JsonObject> rows = new ArrayList<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement e : (JsonArray) array) rows.add(e.getAsJsonObject().deepCopy());
        }
        return rows;
    }

    /** data.json beside this file: found from the working directory (project root or stubs/server) or from the compiled classes. */
    private static String loadData() throws IOException {
        List<File> places = new ArrayList<>();
        places.add(new File("stubs/server/data.json"));
        places.add(new File("data.json"));
        try {
            File classes = new File(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            places.add(new File(classes, "../../stubs/server/data.json"));
        } catch (Exception e) {
            // no code source: the other places stand
        }
        for (File f : places) {
            if (f.isFile()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        InputStream in = Store.class.getResourceAsStream("/data.json");
        if (in != null) return new String(MarketServer.readAll(in), StandardCharsets.UTF_8);
        throw new IOException("stubs/server/data.json not found");
    }
}
