/*
 * Holds a sync value of exactly 16 bytes. fromBytes rejects null or any other length with
 * IllegalArgumentException and stores the accepted array without copying it, while getBytes
 * returns a copy.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

public class SyncValue {
    private static final int SYNC_LENGTH = 16;

    private final byte[] bytes;

    private SyncValue(byte[] bytes) {
        this.bytes = bytes;
    }

    public static SyncValue fromBytes(byte[] bytes) {
        if (null == bytes) {
            throw new IllegalArgumentException("sync is null!");
        }
        if (bytes.length != SYNC_LENGTH) {
            throw new IllegalArgumentException("wrong length for sync: " + bytes.length + ", should be " + SYNC_LENGTH);
        }

        return new SyncValue(bytes);
    }


    public byte[] getBytes() {
        return Arrays.copyOf(this.bytes, this.bytes.length);
    }
}
