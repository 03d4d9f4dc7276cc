/*
 * Holds a 4- or 7-byte crypted-ID response, and can also compute the response expected for an AES
 * key and a CryptedIdRandom. decryptResponse pads the random to one 16-byte block: a 9-byte random
 * is filled out with inverted bytes and an 8-byte random with PAD_BYTES. It then encrypts that
 * block with AES-ECB under the first 16 key bytes and keeps a slice of the ciphertext starting at
 * offset 2. Equality is by byte content, so a received response can be compared with a computed
 * one.
 */
package com.jallazo.inblue.communication.vehicle.sdk.device.advertising.cryptedid;

import com.jallazo.inblue.utils.sdk.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptedIdResponse {

    /**
     * A 9-byte random yields a 7-byte response and an 8-byte random yields a 4-byte one; these are
     * the only two lengths the constructor accepts.
     */
    static final int FULL_LENGTH = 7;
    static final int SHORT_LENGTH = 4;
    private final static String logTag = "InBlue.CryptedId";
    private static final int BLOCK_SIZE = 16;
    /**
     * Response bytes are taken from the ciphertext starting at index 2, so ciphertext bytes 0 and
     * 1 are always dropped.
     */
    private static final int RESPONSE_OFFSET = 2;

    /**
     * Fixed filler appended after an 8-byte random, so that 8 + 8 bytes make exactly one AES
     * block.
     */
    private static final byte[] PAD_BYTES = {(byte) 0xBC, 0x14, 0x53, 0x56, (byte) 0xBA, (byte) 0xFE, 0x00, 0x28};

    private final byte[] data;

    /**
     * Creates a new CryptedIdResponse from a response byte array
     *
     * @param rawData The raw data
     */
    public CryptedIdResponse(byte[] rawData) {
        if (null == rawData) {
            throw new IllegalStateException("Null response byte array");
        }

        // The input is copied, so later changes to the caller's array cannot alter equals or
        // hashCode.
        if (rawData.length == FULL_LENGTH) {
            data = Arrays.copyOf(rawData, FULL_LENGTH);
        } else if (rawData.length == SHORT_LENGTH) {
            data = Arrays.copyOf(rawData, SHORT_LENGTH);
        } else {
            throw new IllegalStateException("Bad length for response array:" + rawData.length + ", should be: " + FULL_LENGTH);
        }
    }

    /**
     * Computes the response expected for the given key and random
     *
     * @param key        the AES key
     * @param random the random taken from the advertisement
     * @return a new CryptedIdResponse
     */
    public static CryptedIdResponse decryptResponse(byte[] key, CryptedIdRandom random) {
        // computeCryptedId returns exactly 7 or 4 bytes, so the constructor never rejects its
        // result.
        byte[] decryptedResponse = computeCryptedId(key, random);
        return new CryptedIdResponse(decryptedResponse);
    }

    private static byte[] aesEncrypt(byte[] key, byte[] dataToEncrypt) {
        try {
            // NoPadding needs the input to be a whole number of 16-byte blocks; both branches of
            // computeCryptedId build exactly one block.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            return cipher.doFinal(dataToEncrypt);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("AES initialisation error: " + e.getMessage());
        }
    }


    private static byte[] computeCryptedId(byte[] key, CryptedIdRandom random) {
        byte[] paddedRandom;
        byte[] response;
        // getRandom returns a fresh copy on each call; only its length is used to choose the
        // padding scheme.
        if (random.getRandom().length == CryptedIdRandom.RANDOM_LONG) {
            paddedRandom = new byte[BLOCK_SIZE];
            System.arraycopy(random.getRandom(), 0, paddedRandom, 0, random.getRandom().length);
            // the rest of the block is filled with the complement of the first random bytes
            for (int i = 0; i < CryptedIdRandom.RANDOM_LONG - 2; i++) {
                // i runs from 0 to 6, so block indices 9 to 15 receive the inverted first seven
                // random bytes; for example random[0] = 0x0F gives block[9] = (byte) 0xF0.
                paddedRandom[CryptedIdRandom.RANDOM_LONG + i] = (byte) (~paddedRandom[i]);
            }
            // Only the first 16 key bytes are used, which selects AES-128 whatever the key's
            // length.
            response = aesEncrypt(Arrays.copyOfRange(key, 0, BLOCK_SIZE), paddedRandom);
            // Ciphertext bytes 2 to 8 form the 7-byte response.
            return Arrays.copyOfRange(response, RESPONSE_OFFSET, RESPONSE_OFFSET + FULL_LENGTH);

        } else if (random.getRandom().length == CryptedIdRandom.RANDOM_SHORT) {
            paddedRandom = Utils.concat(random.getRandom(), PAD_BYTES);
            response = aesEncrypt(Arrays.copyOfRange(key, 0, BLOCK_SIZE), paddedRandom);
            // Ciphertext bytes 2 to 5 form the 4-byte response.
            return Arrays.copyOfRange(response, RESPONSE_OFFSET, SHORT_LENGTH + RESPONSE_OFFSET);
        } else
            throw new IllegalArgumentException("Invalid Random length");
    }

    public byte[] getData() {
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass never equals a
        // CryptedIdResponse.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        // safe cast
        CryptedIdResponse otherResponse = (CryptedIdResponse) obj;

        return Arrays.equals(data, otherResponse.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

}
