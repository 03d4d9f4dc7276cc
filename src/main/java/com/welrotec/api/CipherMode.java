package com.welrotec.api;

/**
 * 
 * The CipherMode enum, defines the valid modes for encryption and decryption of data when using Ciphers
 * to encrypt data.
 * 
 *
 *         see {@linkplain CipherStream} and {@linkplain StorageFactory#createCipher(String)}
 */
public enum CipherMode {
  /**
   * The only two directions accepted by CipherStream.setMode.
   */
  ENCRYPT, DECRYPT
}
