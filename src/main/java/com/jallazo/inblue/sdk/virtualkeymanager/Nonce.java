package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

/**
 * Random value advertised by a TRX, from which CryptedId derives its response.
 */
public class Nonce {

    private final byte[] bytes;

    public Nonce(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }
}
