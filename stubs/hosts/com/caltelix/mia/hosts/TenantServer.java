/*
 * Plain stand-in for a tenant's servers (they can't be had here), on loopback: the resource server the app's Retrofit
 * APIs and raw OkHttp calls reach (onboarding challengeAndPin, sendClientCredentials, onboarding/successful, idcard,
 * resources, resources/{id}, the command endpoints, QR code validation, problemreports) and the OAuth token endpoint
 * that moauth calls. It answers from the requests it gets and from the data file tenant.json beside it (ID cards,
 * invitations, resources). Client credentials are decrypted with the project's own onboarding crypto
 * (com.caltelix.key4iot.crypto), the server's side of the same PIN/challenge key derivation and AES-GCM. Each answer
 * comes after the round trip of a mobile network (-Dtenant.latency, default 150 ms), as from a remote server.
 */
package com.caltelix.mia.hosts;

import com.caltelix.key4iot.crypto.OnboardingUtils;
import com.caltelix.key4iot.crypto.bc.BcCryptoProvider;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class TenantServer implements AutoCloseable {

    /** The data file, relative to the project's root (where Maven runs). */
    public static final String DATA = "stubs/hosts/com/caltelix/mia/hosts/tenant.json";

    private static final Pattern ONBOARDING = Pattern.compile("/onboarding/([^/]+)/(challengeAndPin|sendClientCredentials)");
    private static final Pattern RESOURCE = Pattern.compile("/resources/([^/]+)(?:/(.+))?");
    private static final long MINUTE = 60_000L;
    /** The round trip of the network between phone and servers, -Dtenant.latency milliseconds (default 150). */
    private static final long LATENCY_MS = Long.getLong("tenant.latency", 150);

    /** An invitation's onboarding under way: the PIN and challenge the session key comes from. */
    private static final class Session {
        final String tenant;
        final JsonObject invitation;
        final String challenge;
        String clientId;

        Session(String tenant, JsonObject invitation, String challenge) {
            this.tenant = tenant;
            this.invitation = invitation;
            this.challenge = challenge;
        }
    }

    private static final class Token {
        final String tenant;
        final String clientId;
        final long expiresAt;

        Token(String tenant, String clientId, long expiresAt) {
            this.tenant = tenant;
            this.clientId = clientId;
            this.expiresAt = expiresAt;
        }
    }

    /** The user a client belongs to and until when. */
    private static final class Member {
        final String email;
        final long until;

        Member(String email, long until) {
            this.email = email;
            this.until = until;
        }
    }

    private final HttpServer server;
    private final Map<String, JsonObject> tenants = new LinkedHashMap<>();
    /** "tenant:clientId" -> client secret */
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** by hashed onboarding id (Base64), then by onboarding id once the credentials came */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** "tenant:resourceId" -> device state or approval state set by commands */
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final List<JsonObject> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger tokensIssued = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private volatile int tokenLifetimeSeconds = 3600;

    public TenantServer() throws IOException {
        this(0);
    }

    /** On the given loopback port (0: any free one). */
    public TenantServer(int port) throws IOException {
        for (JsonElement tenant : JsonParser.parseString(Files.readString(new File(DATA).toPath())).getAsJsonObject()
                .getAsJsonArray("tenants")) {
            tenants.put(tenant.getAsJsonObject().get("tenantId").getAsString(), tenant.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL of the resource server and the authorization server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addClient(String tenant, String clientId, String secret) {
        clients.put(tenant + ":" + clientId, secret);
        members.put(tenant + ":" + clientId, new Member(null, Long.MAX_VALUE));
    }

    /** Ends the access of every user of the tenant now, as its administrator would. */
    public void endMemberships(String tenant) {
        members.replaceAll((key, member) -> key.startsWith(tenant + ":") ? new Member(member.email, System.currentTimeMillis() - 1) : member);
    }

    public void setTokenLifetimeSeconds(int seconds) {
        tokenLifetimeSeconds = seconds;
    }

    public int tokensIssued() {
        return tokensIssued.get();
    }

    /** The commands received, each with the resourceId and the tenant. */
    public List<JsonObject> commands() {
        return new ArrayList<>(commands);
    }

    public List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The invitation link of the tenant's invitation with that onboarding id, as the tenant sends it. */
    public String invitationLink(String tenant, String onboardingId) {
        JsonObject invitation = invitation(tenant, onboardingId);
        return "https://invite.example/?resourceServerUrl=" + url() + "&authorizationServerUrl=" + url()
                + "&tenantId=" + tenant + "&onboardingId=" + doubleHash(onboardingId)
                + "&email=" + URLEncoder.encode(invitation.get("email").getAsString(), StandardCharsets.UTF_8)
                + "&externalUserId=" + invitation.get("externalUserId").getAsString();
    }

    /** The text of the same invitation's QR code. */
    public String invitationQrCode(String tenant, String onboardingId) {
        JsonObject invitation = invitation(tenant, onboardingId);
        JsonObject qr = new JsonObject();
        qr.addProperty("resourceServerUrl", url());
        qr.addProperty("authServerUrl", url());
        qr.addProperty("tenantId", tenant);
        qr.addProperty("doubleHashedOnboardingId", doubleHash(onboardingId));
        qr.addProperty("email", invitation.get("email").getAsString());
        qr.addProperty("externalUserId", invitation.get("externalUserId").getAsString());
        return qr.toString();
    }

    /** Every invitation of the data file as "tenant onboardingId". */
    public List<String[]> invitations() {
        List<String[]> all = new ArrayList<>();
        tenants.forEach((id, tenant) -> tenant.getAsJsonArray("invitations").forEach(
                i -> all.add(new String[]{id, i.getAsJsonObject().get("onboardingId").getAsString()})));
        return all;
    }

    /** Each vehicle of the data with the key user (externalUserId) of each invitation of its tenant: cidpu, key user. */
    public List<String[]> vehicleKeys() {
        List<String[]> all = new ArrayList<>();
        for (JsonObject tenant : tenants.values()) {
            for (JsonElement resource : tenant.getAsJsonArray("resources")) {
                String cidpu = string(resource.getAsJsonObject(), "cidpu");
                for (JsonElement invitation : cidpu == null ? new JsonArray() : tenant.getAsJsonArray("invitations")) {
                    all.add(new String[]{cidpu, invitation.getAsJsonObject().get("externalUserId").getAsString()});
                }
            }
        }
        return all;
    }

    private JsonObject invitation(String tenant, String onboardingId) {
        for (JsonElement invitation : tenants.get(tenant).getAsJsonArray("invitations")) {
            if (invitation.getAsJsonObject().get("onboardingId").getAsString().equals(onboardingId)) {
                return invitation.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("no invitation " + onboardingId + " of " + tenant);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // the mobile network between the phone and the tenant's servers
            Thread.sleep(LATENCY_MS);
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher onboarding = ONBOARDING.matcher(path);
            Matcher resource = RESOURCE.matcher(path);
            if ("/oauth/token".equals(path)) {
                token(exchange, body);
            } else if (onboarding.matches()) {
                if (onboarding.group(2).equals("challengeAndPin")) {
                    challengeAndPin(exchange, onboarding.group(1), json(body));
                } else {
                    clientCredentials(exchange, onboarding.group(1), json(body));
                }
            } else if ("/onboarding/successful".equals(path)) {
                onboardingSuccessful(exchange, json(body));
            } else {
                Token token = authorized(exchange);
                if (token == null) {
                    return;
                }
                if ("/idcard".equals(path)) {
                    JsonObject card = tenants.get(token.tenant).getAsJsonObject("idcard").deepCopy();
                    card.addProperty("ownerUsername", members.get(token.tenant + ":" + token.clientId).email);
                    respond(exchange, 200, card.toString());
                } else if ("/resources".equals(path)) {
                    JsonArray list = new JsonArray();
                    tenants.get(token.tenant).getAsJsonArray("resources").forEach(r -> list.add(answer(token.tenant, r.getAsJsonObject())));
                    respond(exchange, 200, list.toString());
                } else if ("/problemreports".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                    problemReport(exchange, token, json(body));
                } else if (resource.matches()) {
                    resource(exchange, token, resource.group(1), resource.group(2), body);
                } else {
                    error(exchange, 404, -1, "No such endpoint");
                }
            }
        } catch (RuntimeException | GeneralSecurityException | InterruptedException e) {
            e.printStackTrace();
            error(exchange, 500, -1, String.valueOf(e));
        } finally {
            System.out.println("[tenant] " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> "
                    + exchange.getResponseCode());
            exchange.close();
        }
    }

    // --- OAuth -------------------------------------------------------------------------------------------------------

    private void token(HttpExchange exchange, String form) throws IOException {
        String tenant = exchange.getRequestHeaders().getFirst("tenant");
        if (!"POST".equals(exchange.getRequestMethod()) || !form.contains("grant_type=client_credentials")) {
            respond(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        String secret = credentials == null || tenant == null ? null : clients.get(tenant + ":" + credentials[0]);
        Member member = secret == null ? null : members.get(tenant + ":" + credentials[0]);
        if (secret == null || !secret.equals(credentials[1]) || member != null && member.until < System.currentTimeMillis()) {
            respond(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        tokensIssued.incrementAndGet();
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Token(tenant, credentials[0], System.currentTimeMillis() + tokenLifetimeSeconds * 1000L));
        respond(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\","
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

    /**
     * The token of the request's Authorization header, for the tenant of its tenant header and a client still a
     * member; else answers 401 with the OAuth error code (5001 expired, 5002 client no longer valid, 5004 invalid).
     */
    private Token authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String tenant = exchange.getRequestHeaders().getFirst("tenant");
        Token token = header == null || header.indexOf(' ') < 0 ? null : tokens.get(header.substring(header.indexOf(' ') + 1));
        if (token == null || !token.tenant.equals(tenant)) {
            error(exchange, 401, 5004, "Invalid token");
            return null;
        }
        if (token.expiresAt < System.currentTimeMillis()) {
            error(exchange, 401, 5001, "Access token expired");
            return null;
        }
        Member member = members.get(token.tenant + ":" + token.clientId);
        if (member == null || member.until < System.currentTimeMillis()) {
            error(exchange, 401, 5002, "Client is no longer valid");
            return null;
        }
        return token;
    }

    // --- onboarding --------------------------------------------------------------------------------------------------

    private void challengeAndPin(HttpExchange exchange, String tenant, JsonObject request) throws IOException {
        String doubleHashed = string(request, "doubleHashedOnboardingId");
        JsonObject invitation = null;
        if (tenants.containsKey(tenant)) {
            for (JsonElement candidate : tenants.get(tenant).getAsJsonArray("invitations")) {
                if (doubleHash(candidate.getAsJsonObject().get("onboardingId").getAsString()).equals(doubleHashed)) {
                    invitation = candidate.getAsJsonObject();
                }
            }
        }
        if (invitation == null) {
            error(exchange, 404, 3000, "Onboarding session not found");
            return;
        }
        String hashed = Base64.getEncoder().encodeToString(hash(invitation.get("onboardingId").getAsString()
                .getBytes(StandardCharsets.UTF_8)));
        Session done = sessions.get(hashed);
        if (done != null && done.clientId != null) {
            error(exchange, 410, 3001, "Onboarding session expired");
            return;
        }
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        Session session = new Session(tenant, invitation, hex(challenge));
        sessions.put(hashed, session);
        String pin = invitation.get("pin").getAsString();
        System.out.println("[tenant] text message to " + invitation.get("email").getAsString()
                + ": the rest of your PIN is " + pin.substring(pin.length() / 2));
        JsonObject answer = new JsonObject();
        answer.addProperty("challenge", session.challenge);
        answer.addProperty("pin", pin.substring(0, pin.length() / 2));
        answer.addProperty("hashedOnboardingID", hashed);
        respond(exchange, 200, answer.toString());
    }

    private void clientCredentials(HttpExchange exchange, String tenant, JsonObject request)
            throws IOException, GeneralSecurityException {
        String hashed = string(request, "hashedOnboardingId");
        Session session = hashed == null ? null : sessions.get(hashed);
        if (session == null || !session.tenant.equals(tenant) || session.clientId != null) {
            error(exchange, 404, 3000, "Onboarding session not found");
            return;
        }
        String plain;
        try {
            OnboardingUtils crypto = new OnboardingUtils(new BcCryptoProvider());
            SecretKey key = crypto.calculateSessionKey(session.invitation.get("pin").getAsString(), session.challenge,
                    Base64.getDecoder().decode(hashed));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", BcCryptoProvider.NAME);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.getDecoder().decode(string(request, "nonce"))));
            byte[] aad = Base64.getDecoder().decode(string(request, "aad"));
            if (aad.length > 0) {
                cipher.updateAAD(aad);
            }
            plain = new String(cipher.doFinal(Base64.getDecoder().decode(string(request, "encryptedData"))), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            error(exchange, 400, 3004, "Unable to decrypt the client credentials");
            return;
        }
        int colon = plain.lastIndexOf(':');
        if (colon <= 0) {
            error(exchange, 400, 3004, "Unable to decrypt the client credentials");
            return;
        }
        session.clientId = plain.substring(0, colon);
        clients.put(tenant + ":" + session.clientId, plain.substring(colon + 1));
        String onboardingId = UUID.randomUUID().toString();
        sessions.put(onboardingId, session);
        respond(exchange, 200, "{\"onboardingID\":\"" + onboardingId + "\"}");
    }

    private void onboardingSuccessful(HttpExchange exchange, JsonObject request) throws IOException {
        Session session = sessions.get(String.valueOf(string(request, "onboardingId")));
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Token token = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
        if (session == null || session.clientId == null) {
            error(exchange, 404, 3000, "Onboarding session not found");
        } else if (token == null || !token.tenant.equals(session.tenant) || !token.clientId.equals(session.clientId)
                || !session.tenant.equals(exchange.getRequestHeaders().getFirst("tenant"))) {
            error(exchange, 401, 5004, "Invalid token");
        } else {
            long seconds = session.invitation.has("membershipSeconds") ? session.invitation.get("membershipSeconds").getAsLong() : -1;
            members.put(session.tenant + ":" + session.clientId, new Member(session.invitation.get("email").getAsString(),
                    seconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000));
            respond(exchange, 204, null);
        }
    }

    // --- resources ---------------------------------------------------------------------------------------------------

    private JsonObject resource(String tenant, String id) {
        for (JsonElement resource : tenants.get(tenant).getAsJsonArray("resources")) {
            if (resource.getAsJsonObject().get("resourceId").getAsString().equals(id)) {
                return resource.getAsJsonObject();
            }
        }
        return null;
    }

    /** The resource as the server sends it: times from now, the state commands left, no QR codes. */
    private JsonObject answer(String tenant, JsonObject data) {
        JsonObject resource = data.deepCopy();
        long now = System.currentTimeMillis();
        resource.remove("qrCodes");
        JsonObject fence = resource.getAsJsonObject("timeFence");
        if (fence != null) {
            fence.addProperty("startDateTime", now + fence.remove("startMinutes").getAsLong() * MINUTE);
            fence.addProperty("endDateTime", now + fence.remove("endMinutes").getAsLong() * MINUTE);
        }
        String state = states.get(tenant + ":" + string(resource, "resourceId"));
        JsonObject approval = resource.getAsJsonObject("approval");
        if (approval != null) {
            approval.addProperty("approvedUntil", now + approval.remove("approvedUntilMinutes").getAsLong() * MINUTE);
            if ("APPROVED".equals(state) || "REVOKED".equals(state)) {
                approval.addProperty("approvalState", state);
            }
        } else if (state != null) {
            resource.addProperty("deviceState", state);
        }
        return resource;
    }

    private void resource(HttpExchange exchange, Token token, String id, String rest, String body) throws IOException {
        JsonObject data = resource(token.tenant, id);
        if (data == null) {
            error(exchange, 404, 1000, "Resource not found");
            return;
        }
        JsonObject resource = answer(token.tenant, data);
        JsonObject fence = resource.getAsJsonObject("timeFence");
        long now = System.currentTimeMillis();
        boolean active = fence == null || fence.get("startDateTime").getAsLong() <= now && now <= fence.get("endDateTime").getAsLong();
        if (rest == null) {
            respond(exchange, 200, resource.toString());
        } else if (rest.startsWith("qrcode/")) {
            qrCode(exchange, data, rest.substring("qrcode/".length()), active);
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 405, -1, "Method not allowed");
        } else if (rest.equals("command")) {
            JsonObject command = json(body);
            if ("logging".equals(string(command, "provider"))) {
                record(token, id, command);
                respond(exchange, 204, null);
            } else {
                command(exchange, token, resource, channel(resource, string(command, "provider"), string(command, "value")), active, command);
            }
        } else {
            // the command as a path segment: resources/{id}/command/{value}, or the legacy resources/{id}/{physicalIO}
            String value = rest.startsWith("command/") ? rest.substring("command/".length()) : rest;
            JsonObject command = new JsonObject();
            command.addProperty("value", value);
            command(exchange, token, resource, channel(resource, rest.startsWith("command/") ? null : "legacy", value), active, command);
        }
    }

    /** The resource's channel that carries that command (provider null: any). */
    private static JsonObject channel(JsonObject resource, String provider, String value) {
        for (JsonElement element : resource.getAsJsonArray("channels")) {
            JsonObject channel = element.getAsJsonObject();
            JsonObject command = channel.getAsJsonObject("command");
            if (command == null && channel.has("physicalIO")) {
                command = new JsonObject();
                command.addProperty("provider", "legacy");
                command.addProperty("online", true);
                command.addProperty("value", channel.get("physicalIO").getAsString());
            }
            if (command != null && command.get("value").getAsString().equals(value)
                    && (provider == null || provider.equals(string(command, "provider")))) {
                return command;
            }
        }
        return null;
    }

    private void command(HttpExchange exchange, Token token, JsonObject resource, JsonObject channel, boolean active,
            JsonObject received) throws IOException {
        String id = string(resource, "resourceId");
        if (channel == null || !channel.get("online").getAsBoolean()) {
            error(exchange, 400, 1002, "The resource can't be accessed with this command");
            return;
        }
        if (!active) {
            error(exchange, 403, 1001, "The resource is not active now");
            return;
        }
        String value = channel.get("value").getAsString();
        JsonObject approval = resource.getAsJsonObject("approval");
        if (approval != null && (value.equals("approve") || value.equals("revoke"))) {
            String state = value.equals("approve") ? "APPROVED" : "REVOKED";
            if (state.equals(string(approval, "approvalState"))) {
                error(exchange, 409, 1004, "Vehicle already " + state);
                return;
            }
            states.put(token.tenant + ":" + id, state);
        } else if ("STATE_SENSOR".equals(string(resource, "deviceType")) && (value.equals("open") || value.equals("close"))) {
            states.put(token.tenant + ":" + id, value.equals("open") ? "OPENED" : "CLOSED");
        }
        record(token, id, received);
        respond(exchange, 204, null);
    }

    private void record(Token token, String resourceId, JsonObject command) {
        command.addProperty("resourceId", resourceId);
        command.addProperty("tenant", token.tenant);
        commands.add(command);
        System.out.println("[tenant] " + token.tenant + " command " + command);
    }

    /** 200 valid; 404 unknown code; 400 deactivated; 403 the resource is not open to the user now. */
    private void qrCode(HttpExchange exchange, JsonObject data, String qrId, boolean active) throws IOException {
        JsonArray codes = data.getAsJsonArray("qrCodes");
        JsonObject code = null;
        for (int i = 0; codes != null && i < codes.size(); i++) {
            if (qrId.equals(string(codes.get(i).getAsJsonObject(), "qrId"))) {
                code = codes.get(i).getAsJsonObject();
            }
        }
        if (code == null) {
            error(exchange, 404, 1531, "QR Not Found");
        } else if (!code.get("active").getAsBoolean()) {
            error(exchange, 400, 1530, "QR Deactivated");
        } else if (!active) {
            error(exchange, 403, 1533, "Access denied");
        } else {
            respond(exchange, 200, null);
        }
    }

    private void problemReport(HttpExchange exchange, Token token, JsonObject report) throws IOException {
        if (string(report, "message") == null) {
            error(exchange, 400, -1, "Validation of body fails");
            return;
        }
        report.addProperty("tenant", token.tenant);
        reports.add(report);
        System.out.println("[tenant] " + token.tenant + " problem report: " + string(report, "message"));
        respond(exchange, 204, null);
    }

    // --- helpers -----------------------------------------------------------------------------------------------------

    private static String doubleHash(String onboardingId) {
        return hex(hash(hash(onboardingId.getBytes(StandardCharsets.UTF_8))));
    }

    private static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JsonObject json(String body) {
        JsonElement parsed = body.isEmpty() ? null : JsonParser.parseString(body);
        return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("errorMessage", message);
        if (code != -1) {
            error.addProperty("detailedErrorCode", String.valueOf(code));
        }
        respond(exchange, status, new Gson().toJson(error));
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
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
