package com.welrotec.keypadManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest of the user bind data that KeystoreManager stores in the TEE ahead of the TEE id.
 */
final class Helper {

    private Helper() {
    }

    /**
     * SHA-256 of data, 32 bytes.
     */
    static byte[] getHash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
