package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

/**
 * Answer of the TA to a TRX challenge.
 */
public class ChallengeResponse {

    private final byte[] bytes;

    ChallengeResponse(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }
}
