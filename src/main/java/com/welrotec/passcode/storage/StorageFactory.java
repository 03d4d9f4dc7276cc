/*
 * Maps a StorageType to a storage implementation bound to the given name, rejecting a null type
 * and a null or empty name.
 */
package com.welrotec.passcode.storage;

import com.welrotec.api.SecureStorage;
import com.welrotec.api.StorageException;
import com.welrotec.api.StorageType;

public class StorageFactory {

  static final int RETRY_COUNT = 4;
  static final int KEY_LENGTH = 64;
  /**
   * 512 * 1024 is 524288 bytes, the value length limit that EncryptedDatabase reports.
   */
  static final int MAX_BUFFER_SIZE = 512 * 1024;

  public SecureStorage createStorage(StorageType storage, String name)
      throws StorageException {
    if (name == null || name.length() == 0 || storage == null) {
      throw new StorageException("Either one of your parameters is empty or null");
    }

    switch (storage) {
      case STANDARD:
        return new NoOpStorage(name);
      case CONFIDENTIAL:
        return new PasscodeStorage(name);
      case SECRET:
        return new EncryptedDatabase(name);
      // Any type not listed above gives null, not an exception.
      default:
        return null;
    }
  }
}
