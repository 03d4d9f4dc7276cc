/*
 * Converts between hex text and byte arrays or strings; byte-to-hex output goes through hexDigit.
 */
package com.calnelio.tee.agentlibrary.util;

import java.util.Locale;

public final class HexStringHelper {

    private HexStringHelper() {
    }

    /**
     * An odd length is left-padded: "abc" becomes "0abc", then {0x0a, 0xbc}. A non-hex character
     * throws NumberFormatException.
     */
    public static byte[] hexaToBytes(String val) {

        if (val.length() % 2 == 1) {
            val = "0" + val;
        }

        byte[] hash = new byte[(val.length() + 1) / 2];
        for (int i = 0; i < hash.length; i++) {
            hash[i] = (byte) Integer.parseInt(val.substring(2 * i, 2 * i + 2), 16);
        }

        return hash;
    }

    /**
     * Null or empty input returns null; an odd trailing digit is dropped because size is length /
     * 2; bytes are decoded with the platform default charset.
     */
    public static String hexToString(String hex) {

        String retVal = null;
        if (hex != null && hex.length() > 0) {
            int size = hex.length() / 2;
            byte[] bytes = new byte[size];

            int j = 0;
            for (int i = 0; i < size; i++) {
                bytes[i] = (byte) (Integer.parseInt(hex.substring(j, j + 2), 16) & 0xFF);
                j = j + 2;
            }
            retVal = new String(bytes);
        }
        return retVal;
    }

    /**
     * Only the low 8 bits of each char are encoded, since hexDigit masks to 4 bits; the output is
     * lowercase.
     */
    public static String charsToHex(char[] hex) {
        StringBuffer buf = new StringBuffer(hex.length * 2);

        for (int i = 0; i < hex.length; i++) {
            buf.append(hexDigit(hex[i] >> 4));
            buf.append(hexDigit(hex[i] & 0xf));
        }

        return buf.toString();
    }

    public static String convertBytesToHex(byte[] data) {

        StringBuffer buf = new StringBuffer(data.length * 2);

        for (int i = 0; i < data.length; i++) {
            // The byte shift sign-extends, but hexDigit masks it: (byte) 0xAB gives -6, masked to
            // 10, 'a'; the result is then uppercased to "AB".
            buf.append(hexDigit(data[i] >> 4));
            buf.append(hexDigit(data[i] & 0xf));
        }

        return buf.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Maps 0–15 to '0'–'9' and 'a'–'f' after masking off the higher bits.
     */
    private static char hexDigit(int x) {
        x = x & 0xf;
        if (x >= 10) {
            x = x - 10 + 'a';
        } else {
            x += '0';
        }
        return (char) x;
    }
}
