/*
 * Provides a storage whose keys and values are encrypted by a PasscodeVault bound to the storage's
 * qualified name, with the table, drop and close steps supplied by AbstractStorage. Opening goes
 * through store, which accepts only CryptoSettings input. openWithPasscode and importLegacyKey
 * wrap their bytes in SecureData and pass the result to store. verify changes the passcode with
 * the security level recorded at opening.
 */
package com.welrotec.passcode.storage;

import com.welrotec.api.SecureData;
import com.welrotec.api.SecurityLevel;
import com.welrotec.api.StorageException;
import com.welrotec.api.source.FingerprintSource;
import com.welrotec.api.source.PackageSource;

class EncryptedDatabase extends AbstractStorage {

  private final static byte[] nameBytes = {
      76, 101, 118, 101, 108, 51
  };

  /**
   * Built once at class load from the byte array above, and returned by getTableName.
   */
  private final static String STORAGE_NAME = new String(nameBytes);

  /**
   * Created for the qualified name at construction, keeps its keys until onClose wipes them, and
   * serves all four encrypt and decrypt hooks.
   */
  private PasscodeVault engine;
  /**
   * Null until store succeeds; verify reads it when changing the passcode.
   */
  private SecurityLevel securityLevel;

  EncryptedDatabase(String filename) {
    super(filename);
    engine = new PasscodeVault(getQualifiedName());
  }

  @Override
  public void store(SecureData input) throws StorageException {

    // A second opening is refused; the caller must close the storage first.
    if (isOpen()) {
      throw new StorageException("Trying to open already opened database. Please close first the storage");
    }

    // instanceof is false for null, so a null input is rejected here as well.
    if (input instanceof CryptoSettings == false) {
      throw new StorageException("Invalid or null crypto settings.  Use CryptoSettings.Builder to build it!");
    }

    // Uses the lock inherited from AbstractStorage, so the level and the opened flag are set
    // together.
    synchronized (lock) {
      securityLevel = ((CryptoSettings) input).getSecurityLevel();
      if (securityLevel == null) {
        // Settings without a level fall back to MEDIUM.
        securityLevel = SecurityLevel.MEDIUM;
      }

      engine.initializeWithDevice(getQualifiedName(), input);
      // Set only after the vault initializes; if initializeWithDevice throws, the storage stays
      // closed.
      opened = true;
    }
  }

  @Override
  public void reset() throws StorageException {
    throw new StorageException("This method is not implemented for this kind of Storage.");
  }

  @Override
  public void openWithPasscode(byte[] input) throws StorageException {
    // Passes the raw passcode on as SecureData; store decides whether that input is accepted.
    store(SecureData.fromBytes(input).build());
  }

  @Override
  public void importLegacyKey(byte[] rawSecret, FingerprintSource deviceSource, PackageSource packageSource)
      throws StorageException {
    // The two sources travel as named options on the SecureData.
    store(SecureData.fromBytes(rawSecret)
        .withOption("PropertyStorage.DeviceFingerPrintManager", deviceSource)
        .withOption("PropertyStorage.SecureSecretSeedManager", packageSource)
        .build());
  }

  @Override
  public boolean verify(byte[] oldInput, byte[] newInput) throws StorageException {

    if (!isOpen()) {
      throw new StorageException("Storage is currently close.Please call the open method");
    }

    if (oldInput == null || oldInput.length == 0 || newInput == null || newInput.length == 0) {
      throw new StorageException("Input passcode that is empty or null is invalid");
    }

    // The new passcode is applied with the level chosen in store.
    boolean result = engine.changePasscode(oldInput, newInput, securityLevel);

    // open() from the superclass is called after every passcode change, whatever the result.
    open();

    return result;
  }

  @Override
  protected final String getTableName() {
    return STORAGE_NAME;
  }

  @Override
  protected final byte[] encryptKey(byte[] input) throws StorageException {
    return engine.encryptRaw(input);
  }

  @Override
  protected final byte[] decryptKey(byte[] input) throws StorageException {
    return engine.decryptRaw(input);
  }

  @Override
  protected final byte[] encryptValue(byte[] input) throws StorageException {
    return engine.encryptWithSecrets(input);
  }

  @Override
  protected final byte[] decryptValue(byte[] input) throws StorageException {
    return engine.decryptWithSecrets(input);
  }

  @Override
  protected final void onDrop(String internalName) {
    // The internalName argument is not used; the vault removes its store by the qualified name.
    engine.removeStore(getQualifiedName());
  }

  @Override
  protected final void onClose() {
    engine.wipeKeys();
  }

  @Override
  protected final int getMaxValueLength() {
    // Values are capped at the factory's MAX_BUFFER_SIZE, which is 524288 bytes.
    return StorageFactory.MAX_BUFFER_SIZE;
  }
}
