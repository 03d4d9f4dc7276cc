/*
 * Parses the 62-byte virtual key information payload and returns copies of its slices; the
 * constructor rejects any other size or type. After the type byte come a 16-byte key id (bytes 1
 * to 16), a 13-byte part 2 (17 to 29), and 16-byte parts 3 (30 to 45) and 4 (46 to 61).
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.messages;

import java.util.Arrays;

public class VirtualKeyInfoMessage extends BaseMessage {
    private static final int PAYLOAD_SIZE = 62;

    private static final int KEY_ID_OFFSET = 1;
    private static final int KEY_ID_END = KEY_ID_OFFSET + 16;

    private static final int PART2_OFFSET = KEY_ID_END;
    private static final int PART2_LENGTH = 13;

    private static final int PART3_OFFSET = KEY_ID_END + PART2_LENGTH;
    private static final int PART3_LENGTH = 16;

    private static final int PART4_OFFSET = KEY_ID_END + PART2_LENGTH + PART3_LENGTH;
    private static final int PART4_LENGTH = 16;

    /**
     * The body is everything after the type byte, 61 bytes, so it overlaps the id and all three
     * parts.
     */
    private static final int BODY_OFFSET = KEY_ID_OFFSET;
    private static final int BODY_LENGTH = PAYLOAD_SIZE - BODY_OFFSET;

    public VirtualKeyInfoMessage(byte[] rawData) throws Exception {
        super(rawData, PAYLOAD_SIZE);
        if (getPayloadType() != PayloadType.VIRTUAL_KEY_INFORMATION.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * copyOfRange returns a fresh array, so callers cannot change the stored payload.
     */
    public byte[] getKeyId() {
        return Arrays.copyOfRange(payload, KEY_ID_OFFSET, KEY_ID_END);
    }

    public byte[] getKeyPart2() {
        return Arrays.copyOfRange(payload, PART2_OFFSET, PART2_OFFSET + PART2_LENGTH);
    }

    public byte[] getKeyPart3() {
        return Arrays.copyOfRange(payload, PART3_OFFSET, PART3_OFFSET + PART3_LENGTH);
    }

    public byte[] getKeyPart4() {
        return Arrays.copyOfRange(payload, PART4_OFFSET, PART4_OFFSET + PART4_LENGTH);
    }

    public byte[] getKeyBody() {
        return Arrays.copyOfRange(payload, BODY_OFFSET, BODY_OFFSET + BODY_LENGTH);
    }
}
