package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

/**
 * Challenge sent by the TRX, to be answered by the TA.
 */
public class Challenge {

    private final byte[] bytes;

    private Challenge(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Challenge fromBytes(byte[] bytes) {
        return new Challenge(Arrays.copyOf(bytes, bytes.length));
    }

    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }
}
