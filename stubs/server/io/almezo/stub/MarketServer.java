// Part of the stand-in for the market's server, which can't be reached here (see MarketServer).
package io.almezo.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the market's server, which can't be reached here: one HTTP server on 127.0.0.1
 * that answers every path both app clients (AlmezoVolleyClient, AlmezoClient) and the picture
 * upload use, with the data kept in memory (Store) and the server's fixed lists from data.json.
 * Routes live in the area files (AccountRoutes, ProductRoutes, OrderRoutes, ManageRoutes, ShopRoutes,
 * ShelfRoutes); each
 * registers its paths in register(Router).
 *
 * In a test: {@code MarketServer.shared()} (started once, almezo.server set to it) before the
 * clients or AppState are first used; {@code start(0)} gives a separate one. By hand: {@code main [port]}.
 */
public class MarketServer {
    private final HttpServer mHttp;
    private final Router mRouter = new Router();
    private final String mBaseUrl;
    public final Store store;

    private MarketServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mBaseUrl = "http://127.0.0.1:" + mHttp.getAddress().getPort();
        store = new Store(mBaseUrl);
        AccountRoutes.register(mRouter);
        ProductRoutes.register(mRouter);
        OrderRoutes.register(mRouter);
        ManageRoutes.register(mRouter);
        ShopRoutes.register(mRouter);
        ShelfRoutes.register(mRouter);
        mHttp.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 = a free one) and returns it. */
    public static MarketServer start(int port) throws IOException {
        MarketServer server = new MarketServer(port);
        server.mHttp.start();
        log("listening on " + server.mBaseUrl);
        return server;
    }

    private static MarketServer sShared;

    /**
     * The one server of a test run (per class loader), started on a free port on first use, with
     * almezo.server set to it: call it before the client classes or AppState are first used.
     */
    public static synchronized MarketServer shared() throws IOException {
        if (sShared == null) {
            sShared = start(0);
            System.setProperty("almezo.server", sShared.baseUrl());
        }
        return sShared;
    }

    /** e.g. http://127.0.0.1:8686, the value for the almezo.server setting. */
    public String baseUrl() {
        return mBaseUrl;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8686);
    }

    static void log(String line) {
        System.out.println("[market-server] " + line);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        try {
            Req q = new Req(this, ex);
            Route route = mRouter.match(q.method, path, q.params);
            if (route == null) {
                throw new Fail(404, "没有这个接口: " + q.method + " " + path);
            }
            answer = route.handler.handle(q);
            if (answer == null) {
                answer = new JsonObject();
            }
        } catch (Fail f) {
            status = f.status;
            answer = Json.error(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = Json.error("服务器错误: " + e);
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes;
        String type;
        if (answer instanceof Raw) {
            bytes = ((Raw) answer).bytes;
            type = ((Raw) answer).type;
        } else {
            bytes = Json.GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** One route's work: returns the JSON to answer with 200 (or a Raw), or throws Fail. */
    public interface Handler {
        Object handle(Req q) throws Exception;
    }

    /** A refusal: answered with the status and {"modelState":{"error":[message]}}. */
    public static class Fail extends RuntimeException {
        final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A non-JSON answer (a stored file). */
    public static class Raw {
        final byte[] bytes;
        final String type;

        public Raw(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    static class Route {
        final String verb;
        final String[] segs;
        final int literals;
        final Handler handler;

        Route(String verb, String pattern, Handler handler) {
            this.verb = verb;
            this.segs = split(pattern);
            int n = 0;
            for (String s : segs) {
                if (!s.startsWith("{")) n++;
            }
            this.literals = n;
            this.handler = handler;
        }
    }

    /** Routes by verb and path pattern ("/shop/{id}/orders"); the most literal match wins. */
    public static class Router {
        private final List<Route> mRoutes = new ArrayList<>();

        public void get(String pattern, Handler h) {
            mRoutes.add(new Route("GET", pattern, h));
        }

        public void post(String pattern, Handler h) {
            mRoutes.add(new Route("POST", pattern, h));
        }

        public void delete(String pattern, Handler h) {
            mRoutes.add(new Route("DELETE", pattern, h));
        }

        Route match(String verb, String path, Map<String, String> params) {
            String[] segs = split(path);
            Route best = null;
            for (Route r : mRoutes) {
                if (!r.verb.equals(verb) || r.segs.length != segs.length) continue;
                if (best != null && best.literals >= r.literals) continue;
                boolean ok = true;
                for (int i = 0; i < segs.length && ok; i++) {
                    ok = r.segs[i].startsWith("{") || r.segs[i].equals(segs[i]);
                }
                if (ok) best = r;
            }
            if (best != null) {
                for (int i = 0; i < segs.length; i++) {
                    String s = best.segs[i];
                    if (s.startsWith("{")) params.put(s.substring(1, s.length() - 1), decode(segs[i]));
                }
            }
            return best;
        }
    }

    static String[] split(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** One request: path params, query, the body as JSON (whatever the Content-Type), the token user. */
    public static class Req {
        public final Store store;
        public final String method;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public final Headers headers;
        public final byte[] raw;
        public final JsonElement body;

        Req(MarketServer server, HttpExchange ex) throws IOException {
            this.store = server.store;
            this.method = ex.getRequestMethod().toUpperCase();
            this.headers = ex.getRequestHeaders();
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) {
                for (String kv : rq.split("&")) {
                    if (kv.isEmpty()) continue;
                    int i = kv.indexOf('=');
                    String k = decode(i < 0 ? kv : kv.substring(0, i)).trim();
                    query.put(k, i < 0 ? "" : decode(kv.substring(i + 1)).trim());
                }
            }
            raw = readAll(ex.getRequestBody());
            String type = headers.getFirst("Content-Type");
            body = type != null && type.startsWith("multipart/") ? JsonNull.INSTANCE
                    : Json.parse(new String(raw, StandardCharsets.UTF_8));
        }

        public String pathParam(String name) {
            return params.get(name);
        }

        /** A query value, or null when absent or empty. */
        public String queryParam(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        public int queryInt(String name, int def) {
            try {
                return queryParam(name) == null ? def : (int) Double.parseDouble(queryParam(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public double queryDouble(String name, double def) {
            try {
                return queryParam(name) == null ? def : Double.parseDouble(queryParam(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The body as an object; an empty one for `null` or no body. */
        public JsonObject body() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        /** The user named by the `token` header, or null. */
        public JsonObject userOrNull() {
            String token = headers.getFirst("token");
            String username = token == null ? null : store.tokens.get(token);
            return username == null ? null : store.users.get(username);
        }

        /** The user named by the `token` header; refuses with 401 without one. */
        public JsonObject user() {
            JsonObject u = userOrNull();
            if (u == null) throw new Fail(401, "请先登录");
            return u;
        }

        public String username() {
            return Json.str(user(), "username");
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
