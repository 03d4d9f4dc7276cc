/*
 * Offers stateless static helpers for overwriting, testing, joining, XOR-ing and permuting byte
 * buffers. The permutation helpers fit together: fillIndices writes 0..n-1, shuffle reorders an
 * array in place with SecureRandom, and remap and unmap move values through an index array. When
 * the index array is a full permutation of the data's length, unmap undoes remap.
 */
package com.welrotec.util;

import java.security.SecureRandom;
import java.util.ArrayList;

public final class ByteUtils{

    private ByteUtils(){

    }

    public static void wipe(byte[]... arrays){
        for(int i=0; i<arrays.length; i++)
            wipe(arrays[i]);
    }

    /**
     * Overwrites every byte with 0xFF rather than zero, and a null array is ignored.
     */
    public static void wipe(byte[] array){
        if(array==null)
            return;

        for(int i=0; i<array.length; i++)
            array[i] = (byte)0xFF;
    }

    /**
     * Uses the same 0xFF overwrite for chars and skips any null entry.
     */
    public static void wipe(char[]... arrays){
        for(char[] a: arrays){
            if(a==null)
                continue;
            for(int i=0; i<a.length; i++)
                a[i] = (char)0xFF;
        }
    }

    public static boolean isEmpty(byte[] array){
        boolean empty = false;
        if (array == null || array.length == 0)
            empty = true;
        return empty;
    }

    /**
     * An empty array counts as zero, and a null argument throws NullPointerException from the
     * loop.
     */
    public static boolean isZero(byte[] array){
        for(byte b: array)
            if(b != (byte)0x00)
                return false;
        return true;
    }

    public static byte[] concat(byte[]... arrays){
        if(arrays == null || arrays.length == 0)
            return new byte[0];
        // A single argument is returned as the same object, so later writes to either one are
        // shared.
        if(arrays.length == 1)
            return arrays[0] == null ? new byte[0] : arrays[0];
        // Null parts are skipped both when sizing and when copying, so {1,2}, null, {3} gives
        // {1,2,3}.
        int sz = 0;
        for(byte[] a : arrays)
            if(a != null)
                sz += a.length;
        byte[] buffer = new byte[sz];
        int cursor = 0;
        for(byte[] a : arrays){
            if(a == null)
                continue;
            System.arraycopy(a, 0, buffer, cursor, a.length);
            cursor+=a.length;
        }
        return buffer;
    }

    public static byte[] xor(byte[] array, byte[] other) {

        if(isEmpty(array) || isEmpty(other))
            throw new IllegalArgumentException("Array can't be empty or null");

        if(array.length != other.length)
            throw new IllegalArgumentException("Trying to XOR two arrays of different length, operation is illegal.");

        int length = array.length;
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (array[i] ^ other[i]);
        }
        return result;
    }

    /**
     * Builds temp[i] = array[indexes[i]], so {a,b,c} with {2,0,1} gives {c,a,b}. Index bytes are
     * signed, so any value above 127 reads as negative and throws.
     */
    public static byte[] remap(byte[] array, byte[] indexes){

        byte[] temp = new byte[array.length];
        for(int i=0; i< indexes.length; i++)
            temp[i] = array[indexes[i]];
        return temp;
    }


    /**
     * Writes temp[indexes[i]] = array[i], so {c,a,b} with {2,0,1} restores {a,b,c}.
     */
    public static byte[] unmap(byte[] array, byte[] indexes){

        byte[] temp = new byte[array.length];
        for(int i=0; i< indexes.length; i++)
            temp[indexes[i]] = array[i];
        return temp;
    }

    public static byte[] shuffle(byte[] array){

        SecureRandom rng = new SecureRandom();
        ArrayList<String> indexList = new ArrayList<String>();

        byte[] temp = array.clone();

        // Each pass swaps array[i] with a randomly chosen position, which changes the caller's
        // array in place.
        for (int i = 0; i < array.length; i++) {
            int index = rng.nextInt(array.length);

            if (indexList.contains(index)) {
                return temp;
            } else {
                indexList.add(Integer.toString(index));
                byte swap = array[i];
                array[i] = array[index];
                array[index] = swap;
            }

        }
        return array;
    }

    /**
     * Fills the array in place with each position's index, and from 128 on the values wrap, so
     * index 200 is stored as -56.
     */
    public static byte[] fillIndices(byte[] array){
        for(int i=0; i<array.length; i++)
            array[i] = (byte)i;
        return array;
    }

    /**
     * Converts a byte array to a char array.
     */
    public static char[] toChars(byte[] array){

        int length = array.length;
        char[] temp = new char[length];

        // The cast sign-extends, so byte -128 (0x80) becomes char 0xFF80, not 0x0080.
        for (int i = 0; i < array.length; i++)
            temp[i] = (char) array[i];
           return temp;
    }



}
