package com.welrotec.passcode.storage;

import com.welrotec.api.CipherMode;
import com.welrotec.api.CipherStream;
import com.welrotec.api.SecureData;
import com.welrotec.api.StorageException;
import com.welrotec.impl.crypto.AesCbcCipher;
import com.welrotec.impl.crypto.CryptoUtils;
import com.welrotec.util.ByteUtils;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.ISO7816d4Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import java.nio.charset.Charset;

/**
 * Cipher session made by StorageFactory.createCipher: AES-256/CBC with ISO 7816-4 padding, as
 * AesCbcCipher uses. The key is derived from the secret in the SecureData given to init, salted
 * with the digest of the sealed-secrets database key the session was created for.
 */
public final class AesSession implements CipherStream {

    private static final int BLOCK_SIZE = 16;
    private static final int KEY_BITS = 256;

    private final String sealedSecretsDbKey;
    private byte[] key;
    private CipherMode mode;
    private PaddedBufferedBlockCipher cipher;

    public AesSession(String sealedSecretsDbKey) {
        this.sealedSecretsDbKey = sealedSecretsDbKey;
    }

    @Override
    public void init(SecureData data) throws StorageException {
        if (!(data instanceof CryptoSettings) || ByteUtils.isEmpty(((CryptoSettings) data).getKey())
                || sealedSecretsDbKey == null || sealedSecretsDbKey.length() == 0) {
            throw new StorageException("Either one of your parameters is empty or null");
        }
        byte[] digest = CryptoUtils.sha256(sealedSecretsDbKey.getBytes(Charset.forName("UTF-8")));
        byte[] salt = new byte[BLOCK_SIZE];
        System.arraycopy(digest, 0, salt, 0, BLOCK_SIZE);
        release();
        key = CryptoUtils.deriveKey(((CryptoSettings) data).getKey(), salt, StorageConstants.ITERATION_COUNT, KEY_BITS);
        ByteUtils.wipe(digest, salt);
        if (mode != null) {
            start();
        }
    }

    @Override
    public void setMode(CipherMode mode) throws StorageException {
        if (mode == null) {
            throw new StorageException("Either one of your parameters is empty or null");
        }
        this.mode = mode;
        if (key != null) {
            start();
        }
    }

    @Override
    public boolean isInitialized() {
        return cipher != null;
    }

    @Override
    public int getOutputSize(int inputLen) {
        return cipher != null ? cipher.getOutputSize(inputLen) : 0;
    }

    @Override
    public int getInputSize(int outLen) {
        if (mode == CipherMode.ENCRYPT) {
            // padding adds at least one byte
            return Math.max(0, (outLen / BLOCK_SIZE) * BLOCK_SIZE - 1);
        }
        // n cipher blocks give at most n * 16 - 1 plain bytes
        return ((outLen / BLOCK_SIZE) + 1) * BLOCK_SIZE;
    }

    @Override
    public int processBytes(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws StorageException {
        checkInitialized();
        try {
            return cipher.processBytes(in, inOfs, inLen, out, outOfs);
        } catch (DataLengthException | IllegalStateException e) {
            throw new StorageException(e.getMessage());
        }
    }

    @Override
    public int doFinal(byte[] out, int outOfs) throws StorageException {
        checkInitialized();
        try {
            return cipher.doFinal(out, outOfs);
        } catch (DataLengthException | IllegalStateException | InvalidCipherTextException e) {
            throw new StorageException(e.getMessage());
        }
    }

    @Override
    public void reset() {
        if (cipher != null) {
            cipher.reset();
        }
    }

    @Override
    public void release() {
        ByteUtils.wipe(key);
        key = null;
        cipher = null;
    }

    private void start() {
        cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new ISO7816d4Padding());
        cipher.init(mode == CipherMode.ENCRYPT, new ParametersWithIV(new KeyParameter(key), AesCbcCipher.zeroIv()));
    }

    private void checkInitialized() throws StorageException {
        if (cipher == null) {
            throw new StorageException("Cipher stream is not initialized");
        }
    }
}
