package com.caltelix.key4iot.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.caltelix.key4iot.crypto.bc.BcCryptoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * The onboarding crypto as OnboardingImpl calls it. The server side holds the same inputs, so the
 * session key and the ciphertext are checked against the platform's own PBKDF2 and AES-GCM.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingUtilsTest {

    private final OnboardingUtils utils = new OnboardingUtils(new BcCryptoProvider());

    @Test
    public void pinChecksumIsTheLuhnDigit() {
        assertTrue(utils.isChecksumValid("79927398713"));
        assertFalse(utils.isChecksumValid("79927398710"));
        assertFalse(utils.isChecksumValid("7992739871a"));
        assertFalse(utils.isChecksumValid("0"));
        assertFalse(utils.isChecksumValid(null));
    }

    @Test
    public void credentialsEncryptedUnderTheSessionKeyOpenWithTheServersKey() throws Exception {
        byte[] hashedOnboardingId = "double-hashed-onboarding-id".getBytes(StandardCharsets.UTF_8);
        SecretKey key = utils.calculateSessionKey("79927398713", "challenge-1", hashedOnboardingId);

        byte[] serverKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("79927398713challenge-1".toCharArray(), hashedOnboardingId, 10000, 256))
                .getEncoded();
        assertArrayEquals(serverKey, key.getEncoded());
        assertNotEquals(new String(key.getEncoded(), StandardCharsets.ISO_8859_1), new String(
                utils.calculateSessionKey("79927398713", "challenge-2", hashedOnboardingId).getEncoded(),
                StandardCharsets.ISO_8859_1));

        String secret = utils.generateRandomId();
        assertTrue(secret.matches("[0-9a-f]{64}"));
        assertNotEquals(secret, utils.generateRandomId());

        EncryptedAEADChunk chunk = utils.encrypt(key, ("device-1:" + secret).getBytes(StandardCharsets.UTF_8));
        assertNull(chunk.getAad());
        Cipher server = Cipher.getInstance("AES/GCM/NoPadding");
        server.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, chunk.getNonce()));
        assertEquals("device-1:" + secret, new String(server.doFinal(chunk.getEncryptedData()), StandardCharsets.UTF_8));

        byte[] tampered = chunk.getEncryptedData().clone();
        tampered[0] ^= 1;
        server.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, chunk.getNonce()));
        assertThrows(AEADBadTagException.class, () -> server.doFinal(tampered));
    }
}
