/*
 * Wraps response bytes exactly as given, with no copy on the way in or out.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

public class RawResult {
    private final byte[] data;

    RawResult(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
