package com.welrotec.impl.crypto;

import com.welrotec.api.StorageException;
import com.welrotec.impl.messages.ErrorMessages;
import com.welrotec.util.ByteUtils;
import com.welrotec.util.DebugDetector;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.ISO7816d4Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.util.Arrays;

/**
 * Provides a wrapper around the AES CBC algorithm with ISO 7816-4 padding.
 * 
 */
public class AesCbcCipher {
  /**
   * AES block size in bytes. IVs must be exactly this long, and ciphertext is always a multiple of
   * it.
   */
  private static final int BLOCK_SIZE = 16;

  /**
   * Every random value in this class uses SHA1PRNG. If the platform lacks it, calls fail with
   * StorageException.
   */
  private static final String PRNG_ALGORITHM = "SHA1PRNG";

  /**
   * Decrypts a data blob using the provided symmetric key and IV.
   * 
   * @param key
   *          the decryption key
   * @param data
   *          the data blob to be decrypted
   * @param iv
   *          the initialization vector
   * @return an array containing the decrypted data
   * @throws StorageException
   *           if any error occurs during decryption
   */
  public static byte[] decrypt(byte[] key, byte[] data, byte[] iv) throws StorageException {
    if (ByteUtils.isEmpty(key)) {
      throw new StorageException(ErrorMessages.NULL_PARAMETER);
    }
    // Uses the whole key array. process then requires its length to be 16, 24 or 32.
    return decryptRange(key, 0, key.length, data, iv);
  }

  /**
   * Encrypts a data blob using the provided symmetric key.
   * 
   * @param key
   *          - the encryption key
   * @param data
   *          the data blob to be encrypted
   * @param iv
   *          the initialization vector
   * @return an array containing the encrypted data
   * @throws StorageException
   *           if any error occurs during encryption
   */
  public static byte[] encrypt(byte[] key, byte[] data, byte[] iv) throws StorageException {
    if (ByteUtils.isEmpty(key)) {
      throw new StorageException(ErrorMessages.NULL_PARAMETER);
    }
    return encryptRange(key, 0, key.length, data, iv);
  }

  public static byte[] encryptRange(byte[] key, int keyOffset, int keyLength, byte[] data, byte[] iv)
      throws StorageException {
    if (ByteUtils.isEmpty(key)) {
      throw new StorageException(ErrorMessages.NULL_PARAMETER);
    }
    return process(key, keyOffset, keyLength, iv, data, false);
  }

  public static byte[] decryptRange(byte[] key, int keyOffset, int keyLength, byte[] data, byte[] iv)
      throws StorageException {
    if (ByteUtils.isEmpty(key)) {
      throw new StorageException(ErrorMessages.NULL_PARAMETER);
    }
    return process(key, keyOffset, keyLength, iv, data, true);
  }

  private static byte[] process(byte[] key, int keyOffset, int keyLength, byte[] iv, byte[] data,
      boolean decrypt) throws StorageException {
    // The debugger check runs first, so no validation or cipher work happens while a debugger is
    // detected.
    if (DebugDetector.isDebugging()) {
      throw new StorageException(ErrorMessages.DEBUGGER_DETECTED);
    }

    PaddedBufferedBlockCipher cipher;

    if (iv == null) {
      throw new StorageException(ErrorMessages.NULL_PARAMETER);
    }

    // validate parameters
    if (ByteUtils.isEmpty(key) || ByteUtils.isEmpty(data) || (keyLength == 0) || (keyOffset + keyLength > key.length)) {
      // The offset plus length must stay inside key. For example, a 32-byte key with offset 16 and
      // length 32 ends at 48 and is refused.
      throw new StorageException(ErrorMessages.NULL_PARAMETER);
    }

    // validate key length: 128,192,256 bits
    if (keyLength != 16 && keyLength != 24 && keyLength != 32) {
      throw new StorageException(ErrorMessages.INVALID_KEY);
    }

    // ensure iv to be 16-bytes in length
    if (iv.length != BLOCK_SIZE) {
      throw new StorageException(ErrorMessages.INVALID_LENGTH);
    }

    // AES with CBC and ISO 7816-4 padding
    ISO7816d4Padding pad = new ISO7816d4Padding();
    // ISO 7816-4 padding appends 0x80 and then zeros, adding a full block when the input is
    // already aligned. For example, 20 bytes encrypt to 32, and 32 bytes encrypt to 48.
    cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), pad);
    // init takes true for encryption, hence the negated decrypt flag.
    cipher.init(!decrypt, new ParametersWithIV(new KeyParameter(key, keyOffset, keyLength), iv));

    // When decrypting, this size is an upper bound because padding is removed in doFinal. len
    // tracks the real byte count, and copyOfRange trims the buffer to it.
    int outlen = cipher.getOutputSize(data.length);
    byte[] cipherData = new byte[outlen];
    int len = cipher.processBytes(data, 0, data.length, cipherData, 0);
    try {
      // doFinal adds or strips padding. A wrong key or altered ciphertext normally surfaces here
      // as InvalidCipherTextException.
      len += cipher.doFinal(cipherData, len);
      return Arrays.copyOfRange(cipherData, 0, len);
    } catch (DataLengthException e) {
      // All three failures map to the same PADDING_ERROR message.
      throw createException(ErrorMessages.PADDING_ERROR);
    } catch (IllegalStateException e) {
      throw createException(ErrorMessages.PADDING_ERROR);
    } catch (InvalidCipherTextException e) {
      throw createException(ErrorMessages.PADDING_ERROR);
    }
  }

  /**
   * Generate a 16-byte IV initialized via SHA1PRNG.
   * 
   * @return an array containing the generated random data with a length of 16 bytes
   * @throws StorageException
   *           if the random generator is not available
   */
  public static byte[] generateIv() throws StorageException {
    // Creates a fresh SecureRandom on each call and returns 16 random bytes.
    return secureRandomBlock();
  }

  private static byte[] secureRandomBlock() throws StorageException {
    byte[] iv;
    try {
      SecureRandom rand = SecureRandom.getInstance(PRNG_ALGORITHM);
      iv = new byte[BLOCK_SIZE];
      rand.nextBytes(iv);

      return iv;
    } catch (NoSuchAlgorithmException e) {
      // Reports CRYPTO_FAILED, while secureRandomBytes reports UNSUPPORTED_ALGORITHM for the same
      // cause.
      throw createException(ErrorMessages.CRYPTO_FAILED);
    }
  }

  /**
   * Retrieves a zero-filled structure for use as an IV
   * 
   * @return a 16-byte array of zeros
   */
  public static byte[] zeroIv() {
    // Always 16 zero bytes in a new array, so a caller changing one does not affect others.
    return newZeroBlock();
  }

  /**
   * Generates a 16-byte salt using SHA1PRNG.
   * 
   * @return an array containing the generated salt data with a length of 16 bytes
   * @throws StorageException
   *           if any error occurs during processing
   */
  public static byte[] generateSalt() throws StorageException {
    // Same as generateRandomBytes(16).
    return secureRandomBytes(BLOCK_SIZE);
  }

  /**
   * Generates n-bytes of random data using SHA1PRNG.
   * 
   * @param length
   *          the length of data to be generated
   * @return an array containing the generated random data
   * @throws StorageException
   *           if any error occurs during processing
   */
  public static byte[] generateRandomBytes(int length) throws StorageException {
    // A length of zero gives an empty array. A negative length throws NegativeArraySizeException,
    // which is not converted to StorageException.
    return secureRandomBytes(length);
  }

  private static byte[] secureRandomBytes(int length) throws StorageException {
    byte[] vector;
    try {
      SecureRandom rand = SecureRandom.getInstance(PRNG_ALGORITHM);
      vector = new byte[length];
      rand.nextBytes(vector);

      return vector;
    } catch (NoSuchAlgorithmException e) {
      throw createException(ErrorMessages.UNSUPPORTED_ALGORITHM);
    }
  }

  /**
   * Only the message is kept.
   */
  private static StorageException createException(String msg) {
    return new StorageException(msg);
  }

  private static byte[] newZeroBlock() {
    // A byte array is initialized to zero by default.
    byte[] zeroIv = new byte[BLOCK_SIZE];
    return zeroIv;
  }
}
