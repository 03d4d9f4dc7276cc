package com.calnelio.tee.agentlibrary.pinning;

/**
 * Holds strings that are decoded when the class is loaded.
 */
final class StringTable {

    public static final String[] strings;

    private static int decodeKeyA;

    private static int decodeKeyB;

    private static int decodeIndex;
    
    private StringTable() {
    }
    
    /**
     * Decodes a string by shifting each character, rotating the result and
     * optionally reversing it.
     *
     * @param normal
     *            offset added to each character before {@code decodeKeyA} is subtracted.
     * @param max
     *            number of characters to decode.
     * @param encoded
     *            encoded characters.
     * @param testKey
     *            number of characters to rotate by; no rotation when not positive.
     * @param reverse
     *            whether the decoded characters are reversed.
     * @return decoded string.
     */
    private static String decode(int normal, int max, String encoded, int testKey, boolean reverse) {
        char[] testValue = encoded != null ? encoded.toCharArray() : null;
    	
        char[] testValue2 = new char[max];
        for (int test2 = 0; test2 < max; test2++) {
            decodeKeyB = decodeIndex + 27;
            decodeKeyB = decodeKeyB % 128;
            testValue2[test2] = (char) (normal + testValue[test2] - decodeKeyA);
            decodeKeyB = decodeIndex + 11;
            decodeKeyB = decodeKeyB % 128;
        }
        // rotate the characters by testKey positions
        if (testKey > 0) {
            decodeKeyB = decodeIndex + 21;
            decodeKeyB = decodeKeyB % 128;
            char[] test3 = new char[max];
            System.arraycopy(testValue2, 0, test3, 0, max);
            System.arraycopy(test3, 0, testValue2, max - testKey, testKey);
            System.arraycopy(test3, testKey, testValue2, 0, max - testKey);
        }
        char[] test33 = null;
        if (reverse) {
            decodeKeyB = decodeIndex + 31;
            decodeKeyB = decodeKeyB % 128;
            test33 = new char[max];
            for (int i4 = 0; i4 < max; i4++) {
                test33[i4] = testValue2[max - i4 - 1];
                decodeKeyB = decodeIndex + 93;
                decodeKeyB = decodeKeyB % 128;
            }
            testValue2 = test33;
        }
        return new String(testValue2);
    }
    
    static void initKeyA() {
        decodeKeyA = 88;
    }
    
    static {
    	initKeyA();
    	decodeKeyB = 0;
        decodeIndex = 1;
        strings = new String[] {
                decode(145, 32,  "", 16, false).intern(),
        };
    }
    
}
