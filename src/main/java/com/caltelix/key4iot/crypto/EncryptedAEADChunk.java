package com.caltelix.key4iot.crypto;

/**
 * Result of an AEAD encryption: the ciphertext with its authentication tag appended, the nonce it
 * was made with and the additional authenticated data (null when none was used).
 */
public class EncryptedAEADChunk {

    private final byte[] encryptedData;
    private final byte[] nonce;
    private final byte[] aad;

    public EncryptedAEADChunk(byte[] encryptedData, byte[] nonce, byte[] aad) {
        this.encryptedData = encryptedData;
        this.nonce = nonce;
        this.aad = aad;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public byte[] getAad() {
        return aad;
    }
}
