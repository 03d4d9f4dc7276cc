package com.jallazo.inblue.sdk.vehiclemanager.response;

import java.util.Arrays;

/**
 * Pin request application message sent by the car.
 */
public class PinRequestMessage extends AppMessage {
    /**
     * Size of the pin request message, containing 1 Byte type + 32 Bytes of data
     */
    private static final int LENGTH = 33;
    private static final int PIN_START = 1;
    private static final int PIN_LENGTH = 32;

    public PinRequestMessage(byte[] data) throws Exception {
        // Exactly 33 bytes are required. The size check runs before the type check, and either
        // failure throws.
        super(data, LENGTH);
        if (getType() != MessageType.PIN_REQUEST.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * @return the byte array containing the {@link #PIN_START pin}
     */
    public byte[] getPinBytes() {
        // Bytes 1 to 32, everything after the type byte.
        return Arrays.copyOfRange(payload, PIN_START, PIN_START + PIN_LENGTH);
    }
}
