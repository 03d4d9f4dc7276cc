package com.calnelio.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;

import com.c.b.e.c.ExtendedBlock;
import com.c.b.e.c.InvokeResult;
import com.c.b.e.c.ParcelBlock;
import com.c.b.e.c.SuidHolder;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.ServiceConfig;
import com.calnelio.tee.agentlibrary.TeeConfig;
import com.calnelio.tee.agentlibrary.TeeConfigStore;
import com.cmp.core.engine.model.CmpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallazo.inblue.hosts.PlatformStandIn;
import com.rootpa.client.service.model.RootPaService;
import com.rootpa.client.service.model.SpId;
import com.rootpa.client.service.model.StructureReceiver;
import com.welrotec.tee.trustonic.device.TeeDeviceJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for a phone with a Trustonic TEE and for the trusted-app management service (TSM) that
 * installs trusted apps into it; neither can be had here.
 * <ul>
 * <li>The TEE device behind the native {@link TeeDeviceJNI} (library "trustonic-device-connector"):
 * a Robolectric shadow ({@code @Config(shadows = TrustonicStandIn.class, instrumentedPackages =
 * "com.welrotec.tee.trustonic.device")}) that opens and closes the device.</li>
 * <li>The Root PA provisioning service that the proxy binds ("com.gd.mobicore.pa"): a local binder
 * registered with Robolectric for that intent. It holds the device's SUID and the trusted apps
 * installed in it, and runs CMP commands: 01 || TA id installs the TA, 02 || TA id removes it; the
 * answer to each is 00 (done) or 01 (refused).</li>
 * <li>The TSM: the protocol "tee-remote-admin/1.0" (JSON, byte arrays in Base64) served on loopback
 * under /tee-admin/, whose address is stored as the TEE configuration's TSM URL. It speaks plain
 * HTTP: the agent's pinned HTTPS client cannot start here (its pin table is hidden), so the agent
 * is put in its logging mode ({@link LogConfig#setLogLevel}), the mode in which it accepts plain
 * HTTP; {@link #stop} turns that mode off again. An enrollment or update carrying a consent the platform gave out for
 * this TEE gets the install command, an unenrollment the removal command; the session finishes
 * once the TEE has answered 00, and ends with status 3 otherwise. A consent the platform never gave
 * ends the session with status 4.</li>
 * </ul>
 */
@Implements(TeeDeviceJNI.class)
public class TrustonicStandIn {

    public static final String PATH = "/tee-admin/";
    static final int REFUSED_CONSENT = 4;
    static final int COMMAND_FAILED = 3;

    private static final SecureRandom random = new SecureRandom();
    private static final Set<String> installed = new HashSet<>();
    private static byte[] suid;
    private static int lockOwner;
    private static int openCount;
    private static ServerSocket tsm;
    private static volatile PlatformStandIn platform;

    static {
        reset();
    }

    @Resetter
    public static synchronized void reset() {
        suid = new byte[16];
        random.nextBytes(suid);
        installed.clear();
        lockOwner = 0;
        openCount = 0;
    }

    @Implementation
    protected static synchronized int openDevice(int deviceId) {
        openCount++;
        return 0;
    }

    @Implementation
    protected static synchronized int closeDevice(int deviceId) {
        openCount = Math.max(0, openCount - 1);
        return 0;
    }

    /** Whether the trusted app with this id (hex, any case) is installed in the TEE. */
    public static synchronized boolean isInstalled(String taId) {
        return installed.contains(taId.toUpperCase());
    }

    /**
     * Registers the Root PA service with the application, serves the TSM (once per run) and stores
     * its address, with the configuration's other parameters, as the TEE's.
     */
    public static synchronized void start(Application app, PlatformStandIn platform) throws IOException {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.gd.mobicore.pa.service.PROVISIONING_SERVICE")
                        .setClassName("com.gd.mobicore.pa", "com.gd.mobicore.pa.service.ProvisioningService"),
                new ComponentName("com.gd.mobicore.pa", "com.gd.mobicore.pa.service.ProvisioningService"),
                new RootPa());
        TrustonicStandIn.platform = platform;
        if (tsm == null) {
            ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
            tsm = server;
            Thread serving = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket client = server.accept()) {
                        tsm(client);
                    } catch (IOException | RuntimeException e) {
                        // the next connection is served all the same
                    }
                }
            }, "tsm-stand-in");
            serving.setDaemon(true);
            serving.start();
        }
        LogConfig.setLogLevel((byte) 3);
        java.util.Properties asset = new java.util.Properties();
        try (InputStream in = app.getAssets().open("tee_config.txt")) {
            asset.load(in);
        }
        TeeConfigStore.saveConfig(app, new TeeConfig(new ServiceConfig(
                "http://127.0.0.1:" + tsm.getLocalPort() + PATH,
                asset.getProperty("tt_se_url"), Integer.parseInt(asset.getProperty("tt_service_id")),
                unhex(asset.getProperty("tt_ta_id"))), Integer.parseInt(asset.getProperty("tt_sp_id"))));
    }

    /**
     * Turns the agent's logging mode off. The TSM keeps its port for the whole run, since the agent
     * keeps the address it read first.
     */
    public static synchronized void stop() {
        LogConfig.setLogLevel((byte) 0);
        platform = null;
    }

    /** The Root PA provisioning service, bound in this process. */
    static final class RootPa extends Binder implements RootPaService {

        RootPa() {
            attachInterface(this, com.rootpa.service.ipc.model.RootPaService.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public InvokeResult readSuid(SuidHolder holder) {
            synchronized (TrustonicStandIn.class) {
                holder.setSuid(suid.clone());
            }
            return new InvokeResult(0);
        }

        @Override
        public InvokeResult fetchSuid(SuidHolder holder) {
            return readSuid(holder);
        }

        @Override
        public InvokeResult readParcel(ParcelBlock versions) {
            versions.getBundle().putInt("CMP", 3);
            return new InvokeResult(0);
        }

        @Override
        public InvokeResult acquireLock(int uid) {
            synchronized (TrustonicStandIn.class) {
                if (lockOwner != 0 && lockOwner != uid) {
                    return new InvokeResult(1);
                }
                lockOwner = uid;
                return new InvokeResult(0);
            }
        }

        @Override
        public InvokeResult releaseLock(int uid) {
            synchronized (TrustonicStandIn.class) {
                if (lockOwner == uid) {
                    lockOwner = 0;
                }
            }
            return new InvokeResult(0);
        }

        @SuppressWarnings("unchecked")
        @Override
        public InvokeResult processResponses(int uid, List<ExtendedBlock> commands, List responses) {
            synchronized (TrustonicStandIn.class) {
                if (lockOwner != uid) {
                    return new InvokeResult(1);
                }
                for (ExtendedBlock command : commands) {
                    responses.add(new CmpError(new byte[]{run(command.getContent())}));
                }
            }
            return new InvokeResult(0);
        }

        private static byte run(byte[] command) {
            if (command == null || command.length != 17) {
                return 1;
            }
            String taId = hex(Arrays.copyOfRange(command, 1, 17));
            if (command[0] == 1) {
                installed.add(taId);
                return 0;
            }
            return command[0] == 2 && installed.remove(taId) ? (byte) 0 : (byte) 1;
        }

        @Override
        public InvokeResult requestSpStructure(SpId spId, StructureReceiver receiver) {
            return new InvokeResult(0);
        }

        @Override
        public InvokeResult provisionSp(int uid, SpId spId) {
            return new InvokeResult(0);
        }
    }

    /**
     * One round trip of a TSM session, over one HTTP/1.1 connection (the agent closes each); the
     * response's headers keep their case, since the agent looks them up as written.
     */
    private static void tsm(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String teeId = null;
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            String name = colon < 0 ? "" : line.substring(0, colon).trim();
            if (name.equalsIgnoreCase("X-Admin-From")) {
                teeId = line.substring(colon + 1).trim();
            } else if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        byte[] content = new byte[length];
        for (int read = 0, n; read < length && (n = in.read(content, read, length - read)) > 0; read += n) {
            // reads the body
        }
        JsonObject request = JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject tsmResponse = request.getAsJsonObject("tsmResponse");
        String type = request.get("reqType").getAsString();
        byte[] taId = configuredTaId();
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 0);
        if (type.equals("CONTINUE")) {
            JsonArray answers = tsmResponse.getAsJsonArray("cmpRsps");
            boolean done = tsmResponse.get("tsmRsp").getAsInt() == 0 && answers != null && answers.size() == 1
                    && Arrays.equals(new byte[]{0}, Base64.decode(
                    answers.get(0).getAsJsonObject().get("content").getAsString(), Base64.NO_WRAP));
            reply.addProperty("status", done ? 0 : COMMAND_FAILED);
            reply.add("tsmRequest", command("FINISHED", null));
        } else if (type.equals("UNENROLLMENT")) {
            reply.add("tsmRequest", command("CMP_CMD", cmp(2, taId)));
        } else {
            String consent = tsmResponse.has("authConsent")
                    ? hex(Base64.decode(tsmResponse.get("authConsent").getAsString(), Base64.NO_WRAP)) : "";
            PlatformStandIn platform = TrustonicStandIn.platform;
            if (teeId != null && platform != null && platform.gaveConsent(teeId, consent)) {
                reply.add("tsmRequest", command("CMP_CMD", cmp(1, taId)));
            } else {
                reply.addProperty("status", REFUSED_CONSENT);
                reply.add("tsmRequest", command("FINISHED", null));
            }
        }
        reply.addProperty("sir", random.nextInt(Integer.MAX_VALUE));
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nX-Admin-Protocol: tee-remote-admin/1.0\r\nX-Admin-Next-URI: " + PATH
                + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static byte[] configuredTaId() throws IOException {
        java.util.Properties asset = new java.util.Properties();
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("tee_config.txt")) {
            asset.load(in);
        }
        return unhex(asset.getProperty("tt_ta_id"));
    }

    private static JsonObject command(String name, JsonObject cmp) {
        JsonObject command = new JsonObject();
        command.addProperty("tsmCmd", name);
        command.addProperty("spID", 1);
        command.addProperty("nextRetry", 0);
        if (cmp != null) {
            JsonArray commands = new JsonArray();
            commands.add(cmp);
            command.add("cmpCmds", commands);
        }
        return command;
    }

    private static JsonObject cmp(int operation, byte[] taId) {
        byte[] content = new byte[17];
        content[0] = (byte) operation;
        System.arraycopy(taId, 0, content, 1, 16);
        JsonObject cmp = new JsonObject();
        cmp.addProperty("id", operation);
        cmp.addProperty("ignoreError", false);
        cmp.addProperty("content", Base64.encodeToString(content, Base64.NO_WRAP));
        return cmp;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
