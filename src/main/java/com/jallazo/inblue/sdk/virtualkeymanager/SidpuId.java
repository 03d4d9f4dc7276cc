package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * SidpuId class holding a smartphone id (SIDPU), a 16 bytes value
 */
public class SidpuId {
    private static final int SIDPU_LENGTH = 16;

    private final byte[] bytes;

    /**
     * Every instance holds exactly 16 bytes, which is why fromBytes can take any length.
     */
    SidpuId(byte[] bytes) {
        this.bytes = Arrays.copyOf(bytes, SIDPU_LENGTH);
    }

    /**
     * Method to create SidpuId from hex string
     *
     * @param hex SidpuId in hex string format
     * @return SidpuId
     * @throws IllegalArgumentException thrown when the decoded length is different from 16 bytes
     */
    public static SidpuId fromHex(String hex) throws IllegalArgumentException {
        // Unlike fromBytes, any decoded length other than 16 is rejected here.
        byte[] bytes = Utils.hexStringToByteArray(hex);
        if (bytes.length != SIDPU_LENGTH) {
            throw new IllegalArgumentException("Sidpu should be 16 bytes, " + bytes.length + " provided");
        }
        return new SidpuId(bytes);
    }

    /**
     * Method to create SidpuId from bytes, truncated or zero padded to 16 bytes
     *
     * @param bytes SidpuId in bytes format
     * @return SidpuId
     */
    public static SidpuId fromBytes(byte[] bytes) throws IllegalArgumentException {
        return new SidpuId(bytes);
    }

    /**
     * Get a copy of the bytes of the SidpuId
     *
     * @return SidpuId bytes
     */
    public byte[] getBytes() {
        return Arrays.copyOf(this.bytes, SIDPU_LENGTH);
    }

    public String toString() {
        return Utils.byteArrayToHexString(bytes);
    }
}
