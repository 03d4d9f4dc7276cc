package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

/**
 * Key derivation parameters the TA gives for a virtual key.
 */
public class DerivationParameters {

    private final byte[] bytes;

    DerivationParameters(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }
}
