/*
 * Plain stand-in for a tenant's servers (they can't be had here), on loopback: so far the OAuth token endpoint
 * that moauth calls, POST {authServer}/oauth/token with grant_type=client_credentials, HTTP Basic client
 * credentials and the "tenant" header. It answers from the request and the clients registered with it.
 */
package com.caltelix.mia.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TenantServer implements AutoCloseable {

    private final HttpServer server;
    /** "tenant:clientId" -> client secret */
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final AtomicInteger tokensIssued = new AtomicInteger();
    private volatile int tokenLifetimeSeconds = 3600;

    public TenantServer() throws IOException {
        this(0);
    }

    /** On the given loopback port (0: any free one). */
    public TenantServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth/token", this::token);
        server.start();
    }

    /** The base URL, e.g. for the authorizationServerUrl of an invitation link. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addClient(String tenant, String clientId, String secret) {
        clients.put(tenant + ":" + clientId, secret);
    }

    public void setTokenLifetimeSeconds(int seconds) {
        tokenLifetimeSeconds = seconds;
    }

    public int tokensIssued() {
        return tokensIssued.get();
    }

    private void token(HttpExchange exchange) throws IOException {
        String form = read(exchange.getRequestBody());
        String tenant = exchange.getRequestHeaders().getFirst("tenant");
        if (!"POST".equals(exchange.getRequestMethod()) || !form.contains("grant_type=client_credentials")) {
            respond(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        String secret = credentials == null || tenant == null ? null : clients.get(tenant + ":" + credentials[0]);
        if (secret == null || !secret.equals(credentials[1])) {
            respond(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        tokensIssued.incrementAndGet();
        respond(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":" + tokenLifetimeSeconds + ",\"tenant\":\"" + tenant + "\"}");
    }

    private static String[] basicCredentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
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
