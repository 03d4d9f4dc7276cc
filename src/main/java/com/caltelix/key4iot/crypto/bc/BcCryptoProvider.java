package com.caltelix.key4iot.crypto.bc;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.PBEParametersGenerator;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * JCA provider for the two algorithms onboarding needs, computed by the Bouncy Castle (spongycastle)
 * lightweight API: PBKDF2WithHmacSHA256 and AES/GCM/NoPadding.
 */
public class BcCryptoProvider extends Provider {

    public static final String NAME = "Key4IoT-BC";

    @SuppressWarnings("deprecation")
    public BcCryptoProvider() {
        super(NAME, 1.0, "PBKDF2WithHmacSHA256 and AES/GCM/NoPadding over spongycastle");
        put("SecretKeyFactory.PBKDF2WithHmacSHA256", Pbkdf2.class.getName());
        put("Cipher.AES/GCM/NoPadding", AesGcm.class.getName());
    }

    /**
     * PBKDF2 with HMAC-SHA256 over the UTF-8 bytes of the password.
     */
    public static final class Pbkdf2 extends SecretKeyFactorySpi {

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            if (!(keySpec instanceof PBEKeySpec)) {
                throw new InvalidKeySpecException("PBEKeySpec needed");
            }
            PBEKeySpec spec = (PBEKeySpec) keySpec;
            if (spec.getSalt() == null || spec.getIterationCount() <= 0 || spec.getKeyLength() <= 0) {
                throw new InvalidKeySpecException("salt, iteration count and key length needed");
            }
            PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
            generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(spec.getPassword()), spec.getSalt(),
                    spec.getIterationCount());
            KeyParameter key = (KeyParameter) generator.generateDerivedParameters(spec.getKeyLength());
            return new SecretKeySpec(key.getKey(), "PBKDF2WithHmacSHA256");
        }

        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            throw new InvalidKeyException("not supported");
        }
    }

    /**
     * AES in GCM mode; the tag is appended to the ciphertext.
     */
    public static final class AesGcm extends CipherSpi {

        private GCMBlockCipher cipher;
        private byte[] nonce;

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"GCM".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException(mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"NoPadding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException(padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher != null ? cipher.getOutputSize(inputLen) : inputLen + 16;
        }

        @Override
        protected byte[] engineGetIV() {
            return nonce != null ? nonce.clone() : null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            throw new InvalidKeyException("AES/GCM needs a GCMParameterSpec with the nonce");
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(params instanceof GCMParameterSpec)) {
                throw new InvalidAlgorithmParameterException("GCMParameterSpec needed");
            }
            byte[] keyBytes = key != null ? key.getEncoded() : null;
            if (keyBytes == null || !"AES".equalsIgnoreCase(key.getAlgorithm())
                    || (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32)) {
                throw new InvalidKeyException("AES key of 128, 192 or 256 bits needed");
            }
            GCMParameterSpec spec = (GCMParameterSpec) params;
            nonce = spec.getIV();
            cipher = new GCMBlockCipher(new AESEngine());
            try {
                cipher.init(opmode == javax.crypto.Cipher.ENCRYPT_MODE || opmode == javax.crypto.Cipher.WRAP_MODE,
                        new AEADParameters(new KeyParameter(keyBytes), spec.getTLen(), nonce));
            } catch (IllegalArgumentException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (params == null) {
                engineInit(opmode, key, random);
                return;
            }
            try {
                engineInit(opmode, key, params.getParameterSpec(GCMParameterSpec.class), random);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }

        @Override
        protected void engineUpdateAAD(byte[] src, int offset, int len) {
            cipher.processAADBytes(src, offset, len);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            byte[] out = new byte[cipher.getUpdateOutputSize(inputLen)];
            int written = cipher.processBytes(input, inputOffset, inputLen, out, 0);
            return Arrays.copyOf(out, written);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            if (output.length - outputOffset < cipher.getUpdateOutputSize(inputLen)) {
                throw new ShortBufferException();
            }
            return cipher.processBytes(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            if (cipher == null) {
                throw new IllegalBlockSizeException("cipher not initialized");
            }
            byte[] out = new byte[cipher.getOutputSize(input != null ? inputLen : 0)];
            int written = input != null ? cipher.processBytes(input, inputOffset, inputLen, out, 0) : 0;
            try {
                written += cipher.doFinal(out, written);
            } catch (InvalidCipherTextException e) {
                throw new AEADBadTagException(e.getMessage());
            }
            return Arrays.copyOf(out, written);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            byte[] result = engineDoFinal(input, inputOffset, inputLen);
            if (output.length - outputOffset < result.length) {
                throw new ShortBufferException();
            }
            System.arraycopy(result, 0, output, outputOffset, result.length);
            return result.length;
        }
    }
}
