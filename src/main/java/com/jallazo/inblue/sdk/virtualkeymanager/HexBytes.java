package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Holds a byte array and ease the conversion from and to hex string
 */
public class HexBytes {

    private final byte[] bytes;

    /**
     * Keeps the array as passed; instances come only from fromHex.
     */
    private HexBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public static HexBytes fromHex(String hex) {
        byte[] bytes = Utils.hexStringToByteArray(hex);
        return new HexBytes(bytes);
    }


    /**
     * Returns a copy so callers cannot change the held bytes.
     */
    byte[] toBytes() {
        return Arrays.copyOf(this.bytes, this.bytes.length);
    }

    public String toString(){
        return Utils.byteArrayToHexString(bytes);
    }


}
