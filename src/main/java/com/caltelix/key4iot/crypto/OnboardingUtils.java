package com.caltelix.key4iot.crypto;

import com.caltelix.key4iot.crypto.bc.BcCryptoProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device side of onboarding. The server hands out a PIN (its last digit a Luhn check digit) and
 * a challenge; both sides derive the same session key from PIN, challenge and the hashed
 * onboarding id, and the device sends its new client credentials encrypted with it (AES-GCM).
 */
public class OnboardingUtils {

    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    private static final String AEAD_CIPHER = "AES/GCM/NoPadding";
    private static final int KEY_DERIVATION_ITERATIONS = 10000;
    private static final int SESSION_KEY_BITS = 256;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int RANDOM_ID_BYTES = 32;

    private final String providerName;
    private final SecureRandom random = new SecureRandom();

    public OnboardingUtils(BcCryptoProvider provider) {
        if (Security.getProvider(provider.getName()) == null) {
            Security.addProvider(provider);
        }
        providerName = provider.getName();
    }

    /**
     * @return true when the PIN is all digits, at least two of them, and its last digit is the Luhn
     * check digit of the others
     */
    public boolean isChecksumValid(String pin) {
        if (pin == null || pin.length() < 2) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < pin.length(); i++) {
            char c = pin.charAt(pin.length() - 1 - i);
            if (c < '0' || c > '9') {
                return false;
            }
            int digit = c - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * Derives the AES session key: PBKDF2-HMAC-SHA256 over PIN and challenge, salted with the
     * hashed onboarding id.
     */
    public SecretKey calculateSessionKey(String pin, String challenge, byte[] hashedOnboardingId)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec((pin + challenge).toCharArray(), hashedOnboardingId,
                KEY_DERIVATION_ITERATIONS, SESSION_KEY_BITS);
        try {
            byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION, providerName).generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * @return a new random id of 32 bytes as 64 lower-case hex digits
     */
    public String generateRandomId() {
        byte[] bytes = new byte[RANDOM_ID_BYTES];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            id.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return id.toString();
    }

    /**
     * Encrypts data with AES-GCM under a fresh random nonce, without additional data.
     */
    public EncryptedAEADChunk encrypt(SecretKey key, byte[] data)
            throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance(AEAD_CIPHER, providerName);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
        return new EncryptedAEADChunk(cipher.doFinal(data), nonce, null);
    }
}
