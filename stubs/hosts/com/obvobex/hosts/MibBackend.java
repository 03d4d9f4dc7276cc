/*
 * Plain stand-in for the MIB backend and its log ingestion server (they can't be had here), on loopback. It answers
 * the MIB SDK's requests from what they carry and from the applications and keys registered with it:
 *   GET  /getenv                the configuration of the application whose SDK token is in "Authorization: Bearer",
 *                               with this server as env URL;
 *   POST /v2/apps/initialize    with that application's client id and secret and its app push name: records the key
 *                               user and hands out an InBlue deployment token (sdkData.token);
 *   GET  /v2/keys               the keys of the keyUser (and vehicle) of the query, filtered by status;
 *   POST /logs/ingest           a batch of log lines with HTTP Basic authentication: kept for reading back.
 * The SDK reaches it through the system properties mib.getenv.url.<environment> and mib.logs.url.
 */
package com.obvobex.hosts;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Supplier;

public final class MibBackend implements AutoCloseable {

    /** One application registered with the backend. */
    private static final class App {
        final String clientId = UUID.randomUUID().toString();
        final String clientSecret = UUID.randomUUID().toString();
        final String spCode;
        final String platformId;
        final String appPushName;

        App(String spCode, String platformId, String appPushName) {
            this.spCode = spCode;
            this.platformId = platformId;
            this.appPushName = appPushName;
        }
    }

    /** One key of a key user. */
    private static final class Key {
        final String id = UUID.randomUUID().toString();
        final String keyUser;
        final String cidpu;
        final Date start;
        final Date end;
        final String vehicle;
        final String status;

        Key(String keyUser, String cidpu, Date start, Date end, String vehicle, String status) {
            this.keyUser = keyUser;
            this.cidpu = cidpu;
            this.start = start;
            this.end = end;
            this.vehicle = vehicle;
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, App> appsByToken = new HashMap<>();
    private final List<Key> keys = new ArrayList<>();
    private final List<String> initializedKeyUsers = new ArrayList<>();
    private final List<JsonObject> logLines = new ArrayList<>();
    private Supplier<String> deploymentTokens = () -> Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
    private int failures;

    public MibBackend() throws IOException {
        this(0);
    }

    public MibBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getenv", this::getenv);
        server.createContext("/v2/apps/initialize", this::initialize);
        server.createContext("/v2/keys", this::keys);
        server.createContext("/logs/ingest", this::ingest);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the SDK's getenv (every environment) and log ingestion at this server. */
    public MibBackend pointSdkHere() {
        System.setProperty("mib.getenv.url.integ", url());
        System.setProperty("mib.getenv.url.prod", url());
        System.setProperty("mib.logs.url", url());
        return this;
    }

    public synchronized void addApp(String sdkToken, String spCode, String platformId, String appPushName) {
        appsByToken.put(sdkToken, new App(spCode, platformId, appPushName));
    }

    public synchronized void addKey(String keyUser, String cidpu, Date start, Date end, String vehicle, String status) {
        keys.add(new Key(keyUser, cidpu, start, end, vehicle, status));
    }

    /** Where the InBlue deployment tokens of user initializations come from, e.g. the platform stand-in. */
    public synchronized void setDeploymentTokens(Supplier<String> source) {
        deploymentTokens = source;
    }

    /** The next n user initializations fail with HTTP 500. */
    public synchronized void failUserInitializations(int n) {
        failures = n;
    }

    public synchronized List<String> initializedKeyUsers() {
        return new ArrayList<>(initializedKeyUsers);
    }

    public synchronized List<JsonObject> logLines() {
        return new ArrayList<>(logLines);
    }

    private synchronized void getenv(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        App app = auth != null && auth.startsWith("Bearer ") ? appsByToken.get(auth.substring(7)) : null;
        if (app == null) {
            error(exchange, 401, "Unknown SDK token");
            return;
        }
        JsonObject env = new JsonObject();
        env.addProperty("clientId", app.clientId);
        env.addProperty("clientSecret", app.clientSecret);
        env.addProperty("envUrl", url());
        env.addProperty("spCode", app.spCode);
        env.addProperty("platformId", app.platformId);
        env.addProperty("appPushName", app.appPushName);
        respond(exchange, 200, env);
    }

    private synchronized void initialize(HttpExchange exchange) throws IOException {
        App app = client(exchange);
        if (app == null) {
            error(exchange, 401, "Unknown client");
            return;
        }
        JsonObject body = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        if (body == null || !body.has("keyUser") || !app.appPushName.equals(str(body.get("appName")))) {
            error(exchange, 400, "keyUser and the app push name are required");
            return;
        }
        if (failures > 0) {
            failures--;
            error(exchange, 500, "Internal error");
            return;
        }
        initializedKeyUsers.add(body.get("keyUser").getAsString());
        JsonObject sdkData = new JsonObject();
        sdkData.addProperty("token", deploymentTokens.get());
        JsonObject answer = new JsonObject();
        answer.add("sdkData", sdkData);
        answer.addProperty("keyUser", body.get("keyUser").getAsString());
        respond(exchange, 200, answer);
    }

    private synchronized void keys(HttpExchange exchange) throws IOException {
        if (client(exchange) == null) {
            error(exchange, 401, "Unknown client");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray data = new JsonArray();
        for (Key key : keys) {
            if ((query.containsKey("keyUser") && !query.get("keyUser").equals(key.keyUser))
                    || (query.containsKey("vehicle") && !query.get("vehicle").equals(key.vehicle))
                    || (query.containsKey("status") && !query.get("status").equals(key.status))) {
                continue;
            }
            JsonObject k = new JsonObject();
            k.addProperty("id", key.id);
            k.addProperty("cidpu", key.cidpu);
            k.addProperty("startDate", utc.format(key.start));
            k.addProperty("endDate", utc.format(key.end));
            k.addProperty("status", key.status);
            k.addProperty("vehicle", key.vehicle);
            data.add(k);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        respond(exchange, 200, answer);
    }

    private synchronized void ingest(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ") || auth.length() == 6) {
            error(exchange, 401, "Ingestion key required");
            return;
        }
        JsonObject body = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        if (body == null || !body.has("lines")) {
            error(exchange, 400, "lines required");
            return;
        }
        for (JsonElement line : body.getAsJsonArray("lines")) {
            logLines.add(line.getAsJsonObject());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        answer.addProperty("batchID", UUID.randomUUID().toString());
        respond(exchange, 200, answer);
    }

    /** The application whose client id and secret the request carries, or null. */
    private App client(HttpExchange exchange) {
        String id = exchange.getRequestHeaders().getFirst("X-IBM-Client-Id");
        String secret = exchange.getRequestHeaders().getFirst("X-IBM-Client-Secret");
        for (App app : appsByToken.values()) {
            if (app.clientId.equals(id) && app.clientSecret.equals(secret)) {
                return app;
            }
        }
        return null;
    }

    private static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject inner = new JsonObject();
        inner.addProperty("statusCode", status);
        inner.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", inner);
        respond(exchange, status, answer);
    }

    private void respond(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
