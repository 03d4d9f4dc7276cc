package com.jallazo.inblue.hosts;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vehicle platform server, on loopback over HTTPS (TLS 1.2, a self-signed
 * certificate made with the JDK's keytool at start, which this JVM is then told to trust).
 * It serves the endpoints of the SDK's PlatformApi from the requests it gets: a registration
 * (provideGtoData) with a deployment token it gave out returns the TA consent for that TEE and TA;
 * the deployment's finalization returns the first TA operation, which personalizes the keyring
 * with an access id and its signing key; once that is acknowledged, each virtual key granted to the device is
 * queued as a TA operation for the SDK's next FIFO request (the keys it asks for when its TA is ready), served
 * from the FIFO and acknowledged by PATCH with the operation's etag. Signed
 * requests are matched to their device by the access id in the Credential of their Authorization
 * header. Synchronization answers the TA's SSync with a value computed from it and the key's
 * secret; remote diagnostics are kept.
 * <p>
 * TA operations (DGI messages, hex) understood by {@link KeyringStandIn}:
 * 01 || access id (32) || signing key (32) || PUK (8 ASCII digits): personalization;
 * 02 || CIDPU (32) || TSR (4) || start (4) || end (4) || rights (1) || secret (32): a virtual key;
 * 03 || CIDPU (32): removal of a virtual key. Dates are seconds since the epoch, big-endian.
 */
public final class PlatformStandIn {

    /** Base URL property read by SecurePlatformManager. */
    public static final String BASE_URL_PROPERTY = "inblue.platform.url";

    private static final Pattern CREDENTIAL = Pattern.compile(
            "^INBLUE-HMAC-SHA256 Credential=([0-9a-f-]{36})0{32}/(\\d{8})/smartphone/request, SignedHeaders=\\S+, Signature=[0-9A-Fa-f]{64}$");

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final File trustStore;

    private final List<String> deploymentTokens = new ArrayList<>();
    private final Map<String, Device> devicesByToken = new HashMap<>();
    private final Map<String, Device> devicesByCredential = new HashMap<>();
    private final Map<String, Operation> operations = new HashMap<>();
    private final List<Grant> grants = new ArrayList<>();
    private final List<JsonObject> diagnostics = new ArrayList<>();

    /** One TEE registered through provideGtoData. */
    private static final class Device {
        final String teeId;
        final String taId;
        final String token;
        final byte[] accessId = new byte[32];
        final byte[] signingKey = new byte[32];
        final String puk;
        final Deque<Operation> fifo = new ArrayDeque<>();
        boolean finalized;
        boolean personalized;

        Device(String teeId, String taId, String token, String puk) {
            this.teeId = teeId;
            this.taId = taId;
            this.token = token;
            this.puk = puk;
        }
    }

    private static final class Operation {
        final String id = UUID.randomUUID().toString();
        final String etag = "\"" + UUID.randomUUID() + "\"";
        final String dgiMessage;
        final Device device;

        Operation(Device device, byte[] dgi) {
            this.device = device;
            this.dgiMessage = hex(dgi);
        }
    }

    /** A virtual key the platform grants to every device. */
    private static final class Grant {
        final String cidpu;
        final byte[] secret;
        final Date start;
        final Date end;
        final byte rights;

        Grant(String cidpu, byte[] secret, Date start, Date end, byte rights) {
            this.cidpu = cidpu;
            this.secret = secret;
            this.start = start;
            this.end = end;
            this.rights = rights;
        }
    }

    public PlatformStandIn() throws Exception {
        File dir = Files.createTempDirectory("platform-stand-in").toFile();
        File keyStore = new File(dir, "server.p12");
        trustStore = new File(dir, "trust.p12");
        String password = hex(bytes(12));
        Process keytool = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "platform", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", password)
                .redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("platform", keys.getCertificate("platform"));
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();

        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(BASE_URL_PROPERTY, getBaseUrl());
    }

    public String getBaseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Whether this platform gave out this consent for the TEE teeId (hex, any case). */
    public synchronized boolean gaveConsent(String teeId, String consent) {
        for (Device device : devicesByToken.values()) {
            if (device.teeId.equalsIgnoreCase(teeId)
                    && consent(device.teeId, device.taId, device.token).equalsIgnoreCase(consent)) {
                return true;
            }
        }
        return false;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(BASE_URL_PROPERTY);
    }

    /**
     * A token for a new deployment, as the service provider's backend hands it to the app.
     */
    public synchronized String newDeploymentToken() {
        String token = hex(bytes(16));
        deploymentTokens.add(token);
        return token;
    }

    /**
     * Grants a virtual key (its CIDPU, 64 hex digits, and the 32-byte secret the vehicle checks it with) to
     * every device: queued now for the personalized ones, and for the others once their
     * personalization is acknowledged. Rights are KeyMetaData's flag bits.
     */
    public synchronized void grantKey(String cidpu, byte[] secret, Date start, Date end, int rights) {
        if (cidpu.length() != 64 || secret.length != 32) {
            throw new IllegalArgumentException("a CIDPU of 32 bytes and a secret of 32 bytes");
        }
        Grant grant = new Grant(cidpu, secret.clone(), start, end, (byte) rights);
        grants.add(grant);
        for (Device device : devicesByToken.values()) {
            if (device.personalized) {
                device.fifo.add(new Operation(device, keyOperation(grant)));
            }
        }
    }

    /** The remote diagnostics received, as JSON. */
    public synchronized List<JsonObject> getDiagnostics() {
        return new ArrayList<>(diagnostics);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try {
            String[] parts = path.substring(1).split("/");
            if (method.equals("POST") && path.equals("/v1/apps/provideGtoData")) {
                register(exchange, gson.fromJson(body, JsonObject.class));
            } else if (method.equals("POST") && path.equals("/v2/apps/finalizeDeployment")) {
                finalizeDeployment(exchange, gson.fromJson(body, JsonObject.class));
            } else {
                Device device = authenticate(exchange);
                if (device == null) {
                    reply(exchange, 401, null);
                } else if (method.equals("GET") && path.equals("/v1/taOperations/fifo")) {
                    replyOperation(exchange, device.fifo.poll());
                } else if (method.equals("PATCH") && parts.length == 3 && parts[1].equals("taOperations")) {
                    patchOperation(exchange, device, parts[2], gson.fromJson(body, JsonObject.class));
                } else if (method.equals("POST") && parts.length == 4 && parts[3].equals("finalizeUpdate")) {
                    replyOperation(exchange, device.fifo.poll());
                } else if (method.equals("GET") && parts.length == 4 && parts[3].equals("newConsent")) {
                    JsonObject sdkData = new JsonObject();
                    sdkData.addProperty("taConsent", consent(device.teeId, device.taId, device.token));
                    JsonObject reply = new JsonObject();
                    reply.add("sdkData", sdkData);
                    reply(exchange, 200, reply);
                } else if (method.equals("POST") && parts.length == 4 && parts[2].equals("remoteDiag")) {
                    diagnostics.add(gson.fromJson(body, JsonObject.class));
                    reply(exchange, 200, null);
                } else if (method.equals("POST") && path.equals("/v1/ecus/synchronize")) {
                    synchronize(exchange, gson.fromJson(body, JsonObject.class));
                } else {
                    reply(exchange, 404, null);
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, null);
        }
    }

    private void register(HttpExchange exchange, JsonObject request) throws IOException {
        String token = string(request, "token");
        String teeId = string(request, "teeId");
        String taId = string(request, "taId");
        if (token == null || !deploymentTokens.remove(token) || teeId == null || taId == null) {
            reply(exchange, 403, null);
            return;
        }
        String deploymentToken = hex(bytes(16));
        String puk = String.format("%08d", random.nextInt(100_000_000));
        devicesByToken.put(deploymentToken, new Device(teeId, taId, deploymentToken, puk));
        JsonObject reply = new JsonObject();
        reply.addProperty("taConsent", consent(teeId, taId, deploymentToken));
        reply.addProperty("token", deploymentToken);
        reply(exchange, 200, reply);
    }

    private void finalizeDeployment(HttpExchange exchange, JsonObject request) throws IOException {
        Device device = devicesByToken.get(string(request, "token"));
        if (device == null) {
            reply(exchange, 403, null);
            return;
        }
        if (!device.finalized) {
            device.finalized = true;
            random.nextBytes(device.accessId);
            random.nextBytes(device.signingKey);
            ByteBuffer id = ByteBuffer.wrap(device.accessId);
            devicesByCredential.put(new UUID(id.getLong(), id.getLong()).toString(), device);
            device.fifo.add(new Operation(device, ByteBuffer.allocate(73).put((byte) 0x01).put(device.accessId)
                    .put(device.signingKey).put(device.puk.getBytes(StandardCharsets.US_ASCII)).array()));
        }
        replyOperation(exchange, device.fifo.poll());
    }

    private void patchOperation(HttpExchange exchange, Device device, String id, JsonObject request) throws IOException {
        Operation operation = operations.get(id);
        if (operation == null || operation.device != device) {
            reply(exchange, 404, null);
        } else if (!operation.etag.equals(exchange.getRequestHeaders().getFirst("If-Match"))) {
            reply(exchange, 412, null);
        } else if (request == null || !request.has("result")) {
            reply(exchange, 400, null);
        } else {
            operations.remove(id);
            JsonObject reply = new JsonObject();
            reply.addProperty("hasNext", !device.fifo.isEmpty());
            if (!device.personalized) {
                device.personalized = true;
                for (Grant grant : grants) {
                    device.fifo.add(new Operation(device, keyOperation(grant)));
                }
            }
            reply(exchange, 200, reply);
        }
    }

    /**
     * The TA's SSync is the TRX's 16-byte sync request followed by its MAC with the key's secret;
     * the sync value is the MAC of that SSync, with the same secret.
     */
    private void synchronize(HttpExchange exchange, JsonObject request) throws IOException {
        byte[] ssync = unhex(string(request, "ssync"));
        for (Grant grant : grants) {
            byte[] mac = hmac(grant.secret, Arrays.copyOf(ssync, 16));
            if (MessageDigest.isEqual(mac, Arrays.copyOfRange(ssync, 16, 48))) {
                JsonObject reply = new JsonObject();
                reply.addProperty("syncVal", hex(Arrays.copyOf(hmac(grant.secret, ssync), 16)));
                reply(exchange, 200, reply);
                return;
            }
        }
        reply(exchange, 404, null);
    }

    /** The signed request's device, from the access id in its Credential; null if unsigned. */
    private Device authenticate(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("X-Inblue-Date");
        if (authorization == null || date == null) {
            return null;
        }
        Matcher matcher = CREDENTIAL.matcher(authorization);
        if (!matcher.matches() || !date.startsWith(matcher.group(2))) {
            return null;
        }
        return devicesByCredential.get(matcher.group(1));
    }

    private void replyOperation(HttpExchange exchange, Operation operation) throws IOException {
        if (operation == null) {
            reply(exchange, 204, null);
            return;
        }
        operations.put(operation.id, operation);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", operation.id);
        reply.addProperty("dgiMessage", operation.dgiMessage);
        reply.addProperty("etag", operation.etag);
        reply(exchange, 200, reply);
    }

    private void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        exchange.getResponseHeaders().add("x-api-version", "1.0");
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static byte[] keyOperation(Grant grant) {
        return ByteBuffer.allocate(110).put((byte) 0x02).put(unhex(grant.cidpu))
                .putInt((int) (System.currentTimeMillis() / 1000)).putInt((int) (grant.start.getTime() / 1000))
                .putInt((int) (grant.end.getTime() / 1000)).put(grant.rights).put(grant.secret).array();
    }

    /**
     * The consent that authorizes the install of this TA on this TEE for this deployment.
     */
    public static String consent(String teeId, String taId, String token) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest((teeId + "|" + taId + "|" + token).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String string(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
