package com.jallazo.inblue.hosts;

import com.jallazo.inblue.keyring.gto.sdk.connector.Connector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the keyring trusted application behind the native {@link Connector} (the
 * "softtee-inblue" library, which is not part of this code). It is a Robolectric shadow: a test
 * that runs the keyring declares it in {@code @Config(shadows = KeyringStandIn.class,
 * instrumentedPackages = "com.jallazo.inblue.keyring.gto.sdk")}, which also turns the keyring's
 * System.loadLibrary calls into no-ops. Arguments are read by position, as InblueSoftTEEService
 * passes them.
 * <p>
 * It holds what the TA holds: the SIDPU, the PIN (3 tries) and the PUK (10 tries), the access id
 * and signing key set by the personalization operation, and the virtual keys installed by the
 * platform's TA operations (formats in {@link PlatformStandIn}). A challenge is answered with the
 * key's secret as {@link VirtualKey#respond} does, over the derivation parameters last drawn for
 * that key.
 */
@Implements(Connector.class)
public class KeyringStandIn {

    private static final int MAX_KEYS = 8;
    private static final int PIN_TRIES = 3;
    private static final int PUK_TRIES = 10;
    private static final byte NO_ERROR = 0;
    private static final byte WRONG_PIN = 1;
    private static final byte PIN_BLOCKED = 2;
    private static final byte PIN_NOT_SET = 4;

    private static final SecureRandom random = new SecureRandom();
    private static byte[] sidpu;
    private static byte[] accessId;
    private static byte[] signingKey;
    private static byte[] pin;
    private static byte[] puk;
    private static int pinTries;
    private static int pukTries;
    private static final Map<String, byte[]> records = new LinkedHashMap<>();
    private static final Map<String, byte[]> secrets = new LinkedHashMap<>();
    private static final Map<String, byte[]> derivations = new LinkedHashMap<>();
    private static boolean open;

    static {
        reset();
    }

    @Resetter
    public static synchronized void reset() {
        sidpu = new byte[16];
        random.nextBytes(sidpu);
        accessId = null;
        signingKey = null;
        pin = null;
        puk = null;
        pinTries = PIN_TRIES;
        pukTries = PUK_TRIES;
        records.clear();
        secrets.clear();
        derivations.clear();
        open = false;
    }

    /** The PUK given by the personalization, or null before it. */
    public static synchronized String getPuk() {
        return puk == null ? null : new String(puk, StandardCharsets.US_ASCII);
    }

    @Implementation
    protected static synchronized int openTEE(int handle, byte[] taUuid, byte[] out, int outLength) {
        open = true;
        return 0;
    }

    @Implementation
    protected static synchronized void closeTEE() {
        open = false;
    }

    @Implementation
    protected static synchronized int getVersion(byte[] out) {
        out[0] = 1;
        out[1] = 3;
        return check();
    }

    @Implementation
    protected static synchronized int getSidpu(byte[] out) {
        System.arraycopy(sidpu, 0, out, 0, 16);
        return check();
    }

    @Implementation
    protected static synchronized int getMaxNumberOfKeys(byte[] out) {
        out[0] = MAX_KEYS;
        return check();
    }

    @Implementation
    protected static synchronized int getAccessId(byte[] out) {
        if (accessId == null) {
            return 1;
        }
        System.arraycopy(accessId, 0, out, 0, 32);
        return check();
    }

    @Implementation
    protected static synchronized int getPinCodeStatus(byte[] out) {
        out[0] = (byte) pinTries;
        out[1] = pin == null ? PIN_NOT_SET : pinTries == 0 ? PIN_BLOCKED : NO_ERROR;
        return out[1] == NO_ERROR ? check() : 1;
    }

    @Implementation
    protected static synchronized int getPukCodeStatus(byte[] out) {
        out[0] = (byte) pukTries;
        out[1] = puk == null ? PIN_NOT_SET : pukTries == 0 ? PIN_BLOCKED : NO_ERROR;
        return out[1] == NO_ERROR ? check() : 1;
    }

    /**
     * The first PIN is set with any old PIN; a set PIN is changed only with the right old one.
     */
    @Implementation
    protected static synchronized int setPinCode(byte[] oldPin, byte[] newPin, byte[] out) {
        if (pin != null && !checkPin(oldPin, out)) {
            return 1;
        }
        pin = newPin.clone();
        pinTries = PIN_TRIES;
        out[0] = (byte) pinTries;
        out[1] = NO_ERROR;
        return check();
    }

    @Implementation
    protected static synchronized int presentPinCode(byte[] unused, byte[] serviceId, byte[] pinCode, byte[] nuId,
                                                     byte[] functionality, byte[] out) {
        if (pin == null) {
            out[0] = (byte) pinTries;
            out[1] = PIN_NOT_SET;
            return 1;
        }
        return checkPin(pinCode, out) ? check() : 1;
    }

    @Implementation
    protected static synchronized int unlockPinCode(byte[] pukCode, byte[] out) {
        if (puk == null || pukTries == 0) {
            out[0] = (byte) pukTries;
            out[1] = PIN_BLOCKED;
            return 1;
        }
        if (!Arrays.equals(puk, pukCode)) {
            pukTries--;
            out[0] = (byte) pukTries;
            out[1] = pukTries == 0 ? PIN_BLOCKED : WRONG_PIN;
            return 1;
        }
        pukTries = PUK_TRIES;
        pinTries = PIN_TRIES;
        out[0] = (byte) pinTries;
        out[1] = NO_ERROR;
        return check();
    }

    @Implementation
    protected static synchronized int[] getCidpuList(byte[] unused, byte[] serviceId, byte[] out) {
        int length = 0;
        for (byte[] record : records.values()) {
            System.arraycopy(record, 0, out, length, 45);
            length += 45;
        }
        return new int[]{check(), length};
    }

    /**
     * Runs one TA operation of the platform: 0 when done, 1 when refused, -1 when not understood.
     */
    @Implementation
    protected static synchronized int remoteService(byte[] alpha, byte[] pinValue, byte[] request, byte[] msg4,
                                                    Integer notificationIndex) {
        check();
        ByteBuffer dgi = ByteBuffer.wrap(request);
        switch (request.length > 0 ? request[0] : -1) {
            case 0x01:
                if (request.length != 73) {
                    return -1;
                }
                dgi.get();
                accessId = new byte[32];
                signingKey = new byte[32];
                puk = new byte[8];
                dgi.get(accessId).get(signingKey).get(puk);
                return 0;
            case 0x02:
                if (request.length != 110 || accessId == null) {
                    return -1;
                }
                byte[] record = Arrays.copyOfRange(request, 1, 46);
                String cidpu = hex(Arrays.copyOf(record, 32));
                if (!records.containsKey(cidpu) && records.size() == MAX_KEYS) {
                    return 1;
                }
                records.put(cidpu, record);
                secrets.put(cidpu, Arrays.copyOfRange(request, 46, 78));
                return 0;
            case 0x03:
                String removed = hex(Arrays.copyOfRange(request, 1, 33));
                secrets.remove(removed);
                return records.remove(removed) != null ? 0 : 1;
            default:
                return -1;
        }
    }

    @Implementation
    protected static synchronized int getKeyParameters(byte[] unused, byte[] serviceId, byte[] cidpu, byte[] keyIndex,
                                                       byte[] out) {
        String id = hex(cidpu);
        if (!secrets.containsKey(id)) {
            return 1;
        }
        random.nextBytes(out);
        derivations.put(id, out.clone());
        return check();
    }

    @Implementation
    protected static synchronized int calculateResponse(byte[] serviceId, byte[] cidpu, byte[] keyIndex, byte[] challenge,
                                                        byte[] command, byte[] protocolVersion, byte[] algoId,
                                                        byte[] out) {
        String id = hex(cidpu);
        if (!secrets.containsKey(id)) {
            return 1;
        }
        byte[] derivation = derivations.containsKey(id) ? derivations.get(id) : new byte[32];
        byte[] response = new VirtualKey(id, secrets.get(id)).respond(derivation, challenge, command[0]);
        System.arraycopy(response, 0, out, 0, Math.min(out.length, response.length));
        return check();
    }

    /**
     * The SSync for a TRX sync request: the request (16 bytes) and its MAC with the key's secret.
     */
    @Implementation
    protected static synchronized int calculateSSync(byte[] unused, byte[] serviceId, byte[] cidpu, byte[] syncRequest,
                                                     byte[] out) {
        byte[] secret = secrets.get(hex(cidpu));
        if (secret == null || syncRequest.length != 16) {
            return 1;
        }
        System.arraycopy(syncRequest, 0, out, 0, 16);
        System.arraycopy(PlatformStandIn.hmac(secret, syncRequest), 0, out, 16, 32);
        return check();
    }

    /**
     * Signature (32) of the two inputs with the signing key, the access id (32), the error (1).
     */
    @Implementation
    protected static synchronized int calculateSignature(byte[] paas, byte[] token, byte[] out) {
        if (accessId == null) {
            out[64] = 1;
            return 1;
        }
        byte[] signature = PlatformStandIn.hmac(signingKey, ByteBuffer.allocate(paas.length + token.length)
                .put(paas).put(token).array());
        System.arraycopy(signature, 0, out, 0, 32);
        System.arraycopy(accessId, 0, out, 32, 32);
        out[64] = 0;
        return check();
    }

    @Implementation
    protected static synchronized int confirmOwnership(byte[] serviceId, byte[] cidpu, byte[] keyIndex, byte[] binding,
                                                       byte[] notificationIndex) {
        return secrets.containsKey(hex(cidpu)) ? check() : 1;
    }

    @Implementation
    protected static synchronized int getGlobalStatus(byte[] serviceId, byte[] out) {
        out[0] = (byte) (accessId != null ? 1 : 0);
        out[1] = (byte) (records.size() == MAX_KEYS ? 1 : 0);
        return check();
    }

    @Implementation
    protected static synchronized int checkInitKey() {
        return accessId != null ? 0 : 1;
    }

    private static boolean checkPin(byte[] given, byte[] out) {
        if (pinTries == 0) {
            out[0] = 0;
            out[1] = PIN_BLOCKED;
            return false;
        }
        if (!Arrays.equals(pin, given)) {
            pinTries--;
            out[0] = (byte) pinTries;
            out[1] = pinTries == 0 ? PIN_BLOCKED : WRONG_PIN;
            return false;
        }
        pinTries = PIN_TRIES;
        out[0] = (byte) pinTries;
        out[1] = NO_ERROR;
        return true;
    }

    /** Every call goes through an open session, as InblueSoftTEEService opens one first. */
    private static int check() {
        if (!open) {
            throw new IllegalStateException("TEE session not open");
        }
        return 0;
    }

    private static String hex(byte[] bytes) {
        return PlatformStandIn.hex(bytes).toUpperCase();
    }
}
