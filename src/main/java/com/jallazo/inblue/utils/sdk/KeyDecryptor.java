package com.jallazo.inblue.utils.sdk;

/**
 * Gives, as hex, the key that the pairing QR codes are encrypted and authenticated with. The key
 * material is provisioned with the product and is not part of this code, so only the bytes passed
 * in are returned: with none, the key is empty and every QR code is refused.
 */
public final class KeyDecryptor {

    private KeyDecryptor() {
    }

    public static String getDecryptedKey(byte[] encryptedKey) {
        return Utils.byteArrayToHexString(encryptedKey);
    }
}
