/*
 * Helpers for copying, zeroing and joining byte and char arrays, each handling null input by its
 * own rule.
 */
package com.calnelio.tee.agentlibrary.util;

public final class ByteArrays {

    /**
     * A null array is ignored; otherwise every char is set to zero in place.
     */
    public static void clearChars(char[] array) {

        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    public static byte[] copyBytes(byte[] array) {

        if (array == null) {
            return null;
        }

        byte[] retVal = new byte[array.length];
        System.arraycopy(array, 0, retVal, 0, array.length);
        return retVal;
    }

    /**
     * Null entries are skipped, but passing null as the whole argument throws on reading length.
     */
    public static void wipeAll(byte[] ... multipleArrays) {

        for (int i = 0; i < multipleArrays.length; i++) {
            if (multipleArrays[i] != null) {
                wipeBytes(multipleArrays[i]);
            }
        }
    }

    public static void wipeBytes(byte[] array) {

        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    /**
     * Null entries are skipped: {1,2}, null, {3} gives {1,2,3}. A single argument is returned as
     * is, not copied, even if it is null.
     */
    public static byte[] concatBytes(byte[] ... arrays) {

        if (arrays == null || arrays.length == 0) {
            return new byte[0];
        }

        if (arrays.length == 1) {
            return arrays[0];
        }

        int size = 0;
        for (byte[] array : arrays) {
            if (array != null) {
                size = size + array.length;
            }
        }

        int i = 0;
        byte[] retVal = new byte[size];
        for (byte[] array : arrays) {
            if (array != null) {
                System.arraycopy(array, 0, retVal, i, array.length);
                i = i + array.length;
            }
        }

        return retVal;
    }

    private ByteArrays() {
    }
}
