package com.jallazo.inblue.sdk.vehiclemanager.payload;

import java.util.Arrays;

/**
 * Fixed 62-byte layout: type at 0, key id 1..16, secret 17..29, signature 30..45, MAC 46..61.
 */
public class VirtualKeyInfoPayload extends Payload {
    private static final int TOTAL_LENGTH = 62;
    private static final int KEY_ID_OFFSET = 1;
    private static final int KEY_ID_LENGTH = 16;
    private static final int SECRET_OFFSET = 17;
    private static final int SECRET_LENGTH = 13;
    private static final int SIGNATURE_OFFSET = 30;
    private static final int SIGNATURE_LENGTH = 16;
    private static final int MAC_OFFSET = 46;
    private static final int MAC_LENGTH = 16;
    private static final int DATA_OFFSET = 1;
    /**
     * 16 + 13 + 16 + 16 = 61, so the body covers every byte after the type byte.
     */
    private static final int BODY_LENGTH = KEY_ID_LENGTH + SECRET_LENGTH + SIGNATURE_LENGTH + MAC_LENGTH;

    /**
     * VirtualKeyInfoPayload constructor
     * <p>
     * A VK Info payload holds a key id, a 13 byte secret, a signature and a MAC.
     *
     * @param data the byte[] containing a VK Info payload
     * @throws Exception if the payload has incorrect length or type
     */
    public VirtualKeyInfoPayload(byte[] data) throws Exception {
        // Length is checked before type, so a wrong-sized array fails with the size message
        // whatever its first byte.
        super(data, TOTAL_LENGTH);

        // Only type 14 is accepted; type 13 payloads have their own 37-byte class.
        if (getType() != PayloadType.VIRTUAL_KEY_INFORMATION.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Return the key id from the Information Payload
     *
     * @return a copy of the key id bytes
     */
    public byte[] getKeyId() {
        return Arrays.copyOfRange(payloadBytes, KEY_ID_OFFSET, KEY_ID_OFFSET + KEY_ID_LENGTH);
    }

    /**
     * Return the secret from the Information Payload
     *
     * @return a copy of the secret bytes
     */
    public byte[] getSecret() {
        return Arrays.copyOfRange(payloadBytes, SECRET_OFFSET, SECRET_OFFSET + SECRET_LENGTH);
    }

    /**
     * Return the signature from the Information Payload
     *
     * @return a copy of the signature bytes
     */
    public byte[] getSignature() {
        return Arrays.copyOfRange(payloadBytes, SIGNATURE_OFFSET, SIGNATURE_OFFSET + SIGNATURE_LENGTH);
    }

    /**
     * Return the MAC from the Information Payload
     *
     * @return a copy of the MAC bytes
     */
    public byte[] getMac() {
        return Arrays.copyOfRange(payloadBytes, MAC_OFFSET, MAC_OFFSET + MAC_LENGTH);
    }

    /**
     * Return the full body of the Payload, without the type byte
     *
     * @return a copy of the body bytes
     */
    public byte[] getBody() {
        return Arrays.copyOfRange(payloadBytes, DATA_OFFSET, DATA_OFFSET + BODY_LENGTH);
    }

}
