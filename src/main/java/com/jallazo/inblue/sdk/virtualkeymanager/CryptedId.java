/*
 * Computes and holds a short response to a nonce. fromChallenge calls computeResponse, which
 * builds one 16-byte AES block from the nonce, encrypts it under the first 16 bytes of the Cidpu
 * and keeps a slice of the ciphertext. A 9-byte nonce yields 7 bytes and an 8-byte nonce yields 4.
 * The constructor accepts only those two lengths and copies its input, and equals compares the
 * response bytes.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypted identifier
 */
public class CryptedId {

    private static final String TAG = "InBlue.CryptedId";
    private static final int BLOCK_SIZE = 16;
    /**
     * Both response slices start at ciphertext byte 2.
     */
    private static final int OFFSET = 2;
    /**
     * Appended to an 8-byte nonce so that the plaintext is exactly one 16-byte block.
     */
    private static final byte[] FIXED_SUFFIX = {
            (byte) (0xBC & 0xFF), (byte) (0x14 & 0xFF), (byte) (0x53 & 0xFF), (byte) (0x56 & 0xFF),
            (byte) (0xBA & 0xFF), (byte) (0xFE & 0xFF), (byte) (0x00 & 0xFF), (byte) (0x28 & 0xFF),
    };


    final static int LONG_RESPONSE_LENGTH = 7;
    final static int SHORT_RESPONSE_LENGTH = 4;

    private final byte[] response;

    public CryptedId(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalStateException("Null response byte array");
        }

        if (bytes.length == LONG_RESPONSE_LENGTH){
            this.response = Arrays.copyOf(bytes, LONG_RESPONSE_LENGTH);
        } else if (bytes.length == SHORT_RESPONSE_LENGTH){
            this.response = Arrays.copyOf(bytes, SHORT_RESPONSE_LENGTH);
        } else {
            throw new IllegalStateException("Bad length for response array:" + bytes.length + ", should be: " + LONG_RESPONSE_LENGTH);
        }
    }

    public static CryptedId fromChallenge(Cidpu cidpu, Nonce nonce){
        byte[] response = computeResponse(cidpu, nonce);

        return new CryptedId(response);
    }

    private static byte[] encryptAes(final byte[] key, final byte[] clear) {
        try {
            // With ECB and no padding, the input must be a whole number of 16-byte blocks, and
            // both branches of computeResponse pass exactly one block.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(clear);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            // Checked crypto exceptions are rethrown unchecked, so fromChallenge declares none.
            throw new RuntimeException("AES initialisation error: " + e.getMessage());
        }
    }

    private static byte[] computeResponse(Cidpu cidpu, Nonce nonce) {

        if (nonce.getBytes().length == 9) {
            byte[] clear = new byte[BLOCK_SIZE];
            System.arraycopy(nonce.getBytes(), 0, clear, 0, nonce.getBytes().length);
            // Fills bytes 9..15 with the bitwise complements of bytes 0..6. For example, 0x3A at
            // index 0 gives 0xC5 at index 9.
            for (int i = 0; i < 7; i++) {
                clear[i + 9] = (byte) ~clear[i];
            }

            // Uses only the first 16 Cidpu bytes as the AES-128 key; copyOfRange pads with zeros
            // if the Cidpu holds fewer.
            byte[] key = Arrays.copyOfRange(cidpu.getBytes(), 0, BLOCK_SIZE);
            byte[] enc = encryptAes(key, clear);
            // Indexes 2..8 give 7 bytes, matching LONG_RESPONSE_LENGTH, so the constructor accepts
            // the result.
            return Arrays.copyOfRange(enc, OFFSET, 9); // 7 bytes
        } else if (nonce.getBytes().length == 8) {
            byte[] clear = Utils.concat(nonce.getBytes(), FIXED_SUFFIX);

            byte[] key = Arrays.copyOfRange(cidpu.getBytes(), 0, BLOCK_SIZE);
            byte[] enc = encryptAes(key, clear);

            // Indexes 2..5 give 4 bytes, matching SHORT_RESPONSE_LENGTH.
            return Arrays.copyOfRange(enc, OFFSET, 6); // 4 bytes
        } else {
            throw new IllegalArgumentException("Invalid Random length");
        }
    }


    public byte[] getBytes() {
        return Arrays.copyOf(this.response, this.response.length);
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Compares exact runtime classes, so an instance of a subclass is never equal to a plain
        // CryptedId.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        // object must be CryptedId at this point
        CryptedId test = (CryptedId) obj;
        return (Arrays.equals(this.response, test.response));
    }

}
