/*
 * Wraps platform and Spongy Castle primitives for PBKDF2 key derivation over SHA-256, HMAC-SHA256
 * and plain SHA-256 hashing, turning failures into StorageException with a text from
 * ErrorMessages. The methods are stateless: each call builds its own generator, Mac or
 * MessageDigest, so nothing is shared between calls and no call order is required.
 */
package com.welrotec.impl.crypto;

import com.welrotec.api.StorageException;
import com.welrotec.impl.messages.ErrorMessages;
import com.welrotec.util.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * General cryptographic utilities.
 * 
 */
public final class CryptoUtils {
  private static final String HMAC_ALGORITHM = "HmacSHA256";

  private static final String SHA256_ALGORITHM = "SHA-256";

  private CryptoUtils() {}

  public static byte[] deriveKey(byte[] passcode, byte[] salt, int iterations, int keySize)
      throws StorageException {
    return pbkdf2(passcode, salt, iterations, keySize);
  }

  private static byte[] pbkdf2(byte[] passcode, byte[] salt, int iterations, int keySize)
      throws StorageException {
    // A null or empty passcode or salt is refused before the generator is built; iterations and
    // keySize are passed through without checks.
    if (ByteUtils.isEmpty(passcode) || ByteUtils.isEmpty(salt)) {
      throw new StorageException(ErrorMessages.NULL_PARAMETER);
    }

    PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
    gen.init(passcode, salt, iterations);
    // keySize is given in bits, as this generator expects, so a keySize of 256 yields a 32-byte
    // key.
    KeyParameter params = (KeyParameter) gen.generateDerivedMacParameters(keySize);

    return params.getKey();
  }

  public static byte[] hmacSha256(byte[] key, byte[] data) throws StorageException {
    // A null key yields an empty array instead of an exception; otherwise the whole key array is
    // used as the HMAC key.
    if (key != null) {
      return hmacSha256Range(key, 0, key.length, data);
    }
    return new byte[0];
  }

  public static byte[] hmacSha256Range(byte[] key, int keyOffset, int keyLength, byte[] data)
      throws StorageException {
    try {
      // Any failure in this block, such as a bad offset or length or a missing algorithm, is
      // reported as SHA256_FAILED.
      SecretKeySpec signingKey = new SecretKeySpec(key, keyOffset, keyLength, HMAC_ALGORITHM);

      Mac mac = Mac.getInstance(HMAC_ALGORITHM);
      mac.init(signingKey);

      byte[] rawHmac = mac.doFinal(data);
      return rawHmac;
    } catch (Exception e) {
      throw toStorageException(e, ErrorMessages.SHA256_FAILED);
    }
  }

  /**
   * Performs SHA-256 hashing of the given data.
   *
   * @param data
   *          the data to be hashed.
   * @return The hashed data.
   * @throws StorageException
   *           If there is an error while performing SHA-256 hashing of the given data.
   */
  public static byte[] sha256(byte[] data) throws StorageException {
    try {
      return digest(data, SHA256_ALGORITHM);
    } catch (NoSuchAlgorithmException e) {
      throw toStorageException(e, ErrorMessages.SHA256_FAILED);
    }
  }

  private static byte[] digest(byte[] data, String algo)
      throws StorageException, NoSuchAlgorithmException {

    // Null or empty data is rejected, so hashing an empty array throws instead of returning the
    // digest of no input.
    if (data == null || data.length <= 0 || algo == null || algo.length() <= 0) {
      throw new StorageException(ErrorMessages.NULL_PARAMETER);
    } else {
      MessageDigest digest = null;
      digest = MessageDigest.getInstance(algo);
      digest.update(data);
      return digest.digest();
    }
  }

  private static StorageException toStorageException(final Exception e, final String errMsg) {
    return new StorageException(errMsg);
  }
}
