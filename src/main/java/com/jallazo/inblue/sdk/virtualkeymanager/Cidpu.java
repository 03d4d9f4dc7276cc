package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Id of a virtual key (CIDPU). Its hex form, from toString(), is the key of the vehicles map, so
 * every factory goes through the bytes and gives the same text for the same id.
 */
public class Cidpu {

    private final byte[] bytes;

    public Cidpu(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * @param hex the CIDPU as hex, in either case
     * @return the CIDPU, or null for a null string
     */
    public static Cidpu of(String hex) {
        return hex == null ? null : new Cidpu(Utils.hexStringToByteArray(hex));
    }

    public static Cidpu from(String hex) {
        return of(hex);
    }

    public static Cidpu fromString(String hex) {
        return of(hex);
    }

    public static Cidpu fromBytes(byte[] bytes) {
        return new Cidpu(bytes);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public String toString() {
        return Utils.byteArrayToHexString(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Cidpu && Arrays.equals(bytes, ((Cidpu) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
