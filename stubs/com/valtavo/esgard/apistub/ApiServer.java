// Stand-in for the app's API server and its ip API: a small working server on 127.0.0.1 (the JDK's
// HTTP server) that answers from stubs/api-data.json.
// GET {base}/sub (any path) by its "Type" header: "data" -> update notice, "import" -> config response,
// "submit_referral" -> success/duplicate/invalid, "invalid_configs" -> records header "Server".
// GET {base}/ip -> {"country_code": ...} for the caller's address; {base}/generate_204 -> 204;
// "files" of the data -> their bytes. A "reply" entry {"Type": {"code": 500, "body": "..."}} overrides a Type.
package com.valtavo.esgard.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    /** The live data (placeholders already replaced); tests may change it, e.g. ApiServer.data.getAsJsonObject("update").addProperty("type", "maintenance"). */
    public static volatile JsonObject data;
    /** "Server" headers of the invalid_configs reports, and every request as "Type path". */
    public static final List<String> reported = new ArrayList<>(), requests = new ArrayList<>();
    /** Referral state: referral id and accepted referrer of each Device-ID. */
    public static final Map<String, Long> ids = new HashMap<>(), referrerOf = new HashMap<>();
    private static HttpServer server;
    private static String base;
    private static ExecutorService executor;

    /** (Re)starts on 127.0.0.1 (port 0 = any free port) with fresh data and state, and returns the base URL http://127.0.0.1:PORT. */
    public static synchronized String start(int port) throws IOException {
        stop();
        reported.clear(); requests.clear(); ids.clear(); referrerOf.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        setData(new String(Files.readAllBytes(Paths.get("stubs/api-data.json")), StandardCharsets.UTF_8));
        server.createContext("/", ApiServer::handle);
        server.setExecutor(executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "api-stub"); t.setDaemon(true); return t; }));
        server.start();
        return base;
    }

    public static synchronized void stop() {
        if (server != null) { server.stop(0); executor.shutdownNow(); }
        server = null;
    }

    /** Replaces the data with this JSON text, filling in {base} and {port}. */
    public static void setData(String json) {
        String port = base.substring(base.lastIndexOf(':') + 1);
        data = JsonParser.parseString(json.replace("{base}", base).replace("\"{port}\"", port).replace("{port}", port)).getAsJsonObject();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = ex.getRequestHeaders().getFirst("Type");
        synchronized (ApiServer.class) { requests.add(type + " " + path); }
        JsonObject d = data, files = d.getAsJsonObject("files");
        if (path.equals("/generate_204")) { send(ex, 204, null); return; }
        if (path.equals("/ip")) {
            JsonObject c = d.getAsJsonObject("country"), o = new JsonObject();
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            o.add("country_code", c.has(ip) ? c.get(ip) : c.get("*"));
            send(ex, 200, o.toString());
            return;
        }
        if (files != null && files.has(path)) { send(ex, 200, Base64.getDecoder().decode(files.get(path).getAsString())); return; }
        JsonObject reply = d.getAsJsonObject("reply");
        if (type != null && reply != null && reply.has(type)) {
            JsonObject r = reply.getAsJsonObject(type);
            send(ex, r.has("code") ? r.get("code").getAsInt() : 200, r.has("body") ? r.get("body").getAsString() : "");
            return;
        }
        String device = String.valueOf(ex.getRequestHeaders().getFirst("Device-ID"));
        if ("data".equals(type)) {
            JsonObject u = d.getAsJsonObject("update");
            send(ex, 200, u == null || u.get("type").getAsString().isEmpty() ? "" : u.toString());
        } else if ("import".equals(type)) {
            send(ex, 200, configResponse(d, device).toString());
        } else if ("submit_referral".equals(type)) {
            JsonObject o = new JsonObject();
            o.addProperty("status", submitReferral(d, device, ex.getRequestHeaders().getFirst("referral-id")));
            o.addProperty("message", "");
            send(ex, 200, o.toString());
        } else if ("invalid_configs".equals(type)) {
            synchronized (ApiServer.class) { reported.add(ex.getRequestHeaders().getFirst("Server")); }
            send(ex, 200, "{\"status\":\"success\"}");
        } else send(ex, 404, "");
    }

    private static synchronized long idOf(JsonObject d, String device) {
        return ids.computeIfAbsent(device, k -> {
            JsonObject r = d.getAsJsonObject("referral");
            long id = r.get("nextId").getAsLong();
            r.addProperty("nextId", id + 1);
            return id;
        });
    }

    private static synchronized String submitReferral(JsonObject d, String device, String code) {
        long id;
        try { id = Long.parseLong(code.trim()); } catch (Exception e) { return "invalid"; }
        boolean known = ids.containsValue(id);
        for (JsonElement k : d.getAsJsonObject("referral").getAsJsonArray("knownIds")) known |= k.getAsLong() == id;
        if (!known || id == idOf(d, device)) return "invalid";
        if (referrerOf.containsKey(device)) return "duplicate";
        referrerOf.put(device, id);
        return "success";
    }

    private static synchronized JsonObject configResponse(JsonObject d, String device) {
        JsonObject in = d.getAsJsonObject("import"), o = in.deepCopy(), s = o.getAsJsonObject("settings"), r = d.getAsJsonObject("referral");
        o.addProperty("config", links(in.getAsJsonArray("config")));
        o.addProperty("adsNormalConfig", b64(links(in.getAsJsonArray("adsNormalConfig"))));
        for (String k : new String[]{"customConfig", "adsCustomConfig"}) if (!in.get(k).isJsonPrimitive()) o.addProperty(k, b64(in.get(k).toString()));
        for (String k : new String[]{"banners", "globalSettings"}) if (!s.get(k).isJsonPrimitive()) s.addProperty(k, b64(s.get(k).toString()));
        long id = idOf(d, device);
        int mine = 0;
        for (long v : referrerOf.values()) if (v == id) mine++;
        o.addProperty("referralId", id);
        o.add("referrer", referrerOf.containsKey(device) ? new JsonPrimitive(referrerOf.get(device)) : JsonNull.INSTANCE);
        o.addProperty("totalReferrals", r.get("total").getAsInt() + mine);
        o.addProperty("activeReferrals", r.get("active").getAsInt());
        return o;
    }

    /** One share link a line; an object is a vmess link (base64 of its JSON). */
    private static String links(JsonArray a) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : a) sb.append(e.isJsonObject() ? "vmess://" + b64(e.toString()) : e.getAsString()).append('\n');
        return sb.toString().trim();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] b = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/png" : "application/json");
        ex.sendResponseHeaders(code, code == 204 || b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { if (b.length > 0 && code != 204) os.write(b); }
    }
}
