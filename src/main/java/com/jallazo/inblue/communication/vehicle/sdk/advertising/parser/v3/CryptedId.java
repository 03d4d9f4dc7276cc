package com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.v3;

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
 * Same derivation as the V2 class. ScanParserV3 supplies 8-byte randoms, so the short path is the
 * one it reaches.
 */
public class CryptedId {
    private static final String TAG = "InBlue.CryptedId";

    /**
     * Leading cipher output bytes that are skipped before the id starts.
     */
    private static final int CRYPTED_ID_OFFSET = 2;
    private static final int AES_BLOCK_LENGTH = 16;
    static final int RESPONSE_LONG_LENGTH = 7;
    static final int RESPONSE_SHORT_LENGTH = 4;

    // Fixed 8 bytes suffix appended to a short random before encryption
    private static final byte[] SUFFIX_BYTES = new byte[]{(byte) 0xbc, (byte) 0x14, (byte) 0x53, (byte) 0x56, (byte) 0xba, (byte) 0xfe, (byte) 0x00, (byte) 0x28};

    private final byte[] cryptedId;

    public CryptedId(byte[] response) {
        if (response == null) {
            throw new IllegalStateException("Null response byte array");
        }
        // Accepts 7 or 4 bytes, the long and short id sizes, and keeps its own copy.
        if (response.length == RESPONSE_LONG_LENGTH) {
            this.cryptedId = Arrays.copyOf(response, RESPONSE_LONG_LENGTH);
        } else if (response.length == RESPONSE_SHORT_LENGTH) {
            this.cryptedId = Arrays.copyOf(response, RESPONSE_SHORT_LENGTH);
        } else {
            throw new IllegalStateException("Bad length for response array:" + response.length + ", should be: " + RESPONSE_LONG_LENGTH);
        }
    }

    /**
     * @param response cidpu bytes, the first 16 being used as AES key
     * @param challenge challenge holding the random
     * @return Encrypted id object
     */
    public static CryptedId fromResponse(byte[] response, Challenge challenge) {
        // Compute the CryptedId from the 16 bytes response and challenge data.
        return new CryptedId(deriveCryptedId(response, challenge));
    }

    /**
     * @param key encryption key
     * @param data data to encrypt
     * @return encrypted data
     * @throws RuntimeException if there is a problem with the encryption
     */
    private static byte[] aesEncrypt(byte[] key, byte[] data) {
        Cipher cipher;
        // One 16-byte block, ECB, no padding; a key of the wrong size or any other cipher failure
        // becomes a RuntimeException.
        try {
            // Create Cipher
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // Set Cipher for encryption with specified key
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Encrypt data given
            return cipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("AES initialisation error: " + e.getMessage());
        }
    }

    /**
     * @param response   response bytes
     * @param challenge  the challenge assiociated with the response
     * @return byte array of crypted id
     */
    private static byte[] deriveCryptedId(byte[] response, Challenge challenge) {
        // The cidpu's first 16 bytes are the cipher key, and the block built from the random is
        // what gets encrypted.
        byte[] randomBlock;
        byte[] aesCryptedID;
        // A 9-byte random is extended to 16 bytes with the complements of its first 7 bytes, e.g.
        // 0x00 becomes 0xFF. Output bytes 2..8 are kept.
        if (challenge.getRandom().length == Challenge.RANDOM_LONG_LENGTH) {
            randomBlock = new byte[AES_BLOCK_LENGTH];
            System.arraycopy(challenge.getRandom(), 0, randomBlock, 0, challenge.getRandom().length);
            for (int i = 0; i < AES_BLOCK_LENGTH - Challenge.RANDOM_LONG_LENGTH; i++) {
                randomBlock[i + Challenge.RANDOM_LONG_LENGTH] = (byte) ~(randomBlock[i]);
            }
            // CryptedId is obtained from first 3 to 9 bytes of crypted data (first 2 bytes are ignored)
            aesCryptedID = Arrays.copyOfRange(aesEncrypt(Arrays.copyOfRange(response, 0, AES_BLOCK_LENGTH), randomBlock), CRYPTED_ID_OFFSET, RESPONSE_LONG_LENGTH + CRYPTED_ID_OFFSET);

        } else if (challenge.getRandom().length == Challenge.RANDOM_SHORT_LENGTH) {
            // An 8-byte random plus the 8-byte suffix gives 16 bytes, and output bytes 2..5 form
            // the 4-byte id.
            randomBlock = Utils.concat(challenge.getRandom(), SUFFIX_BYTES);
            // CryptedId is obtained from first 3 to 6 bytes of crypted data (first 2 bytes are ignored)
            aesCryptedID = Arrays.copyOfRange(aesEncrypt(Arrays.copyOfRange(response, 0, AES_BLOCK_LENGTH), randomBlock), CRYPTED_ID_OFFSET, RESPONSE_SHORT_LENGTH + CRYPTED_ID_OFFSET);

         } else {
            throw new IllegalArgumentException("Invalid Random length");
        }
        return aesCryptedID;
    }

    public byte[] getCryptedId() {
        return Arrays.copyOf(cryptedId, cryptedId.length);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;

        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }

        CryptedId rhs = (CryptedId) obj;
        return Arrays.equals(this.cryptedId, rhs.cryptedId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(cryptedId);
    }
}
