package com.welrotec.passcode.storage;

import com.welrotec.api.SecureData;
import com.welrotec.api.SecurityLevel;
import com.welrotec.api.StorageException;
import com.welrotec.api.source.FingerprintSource;
import com.welrotec.api.source.PackageSource;

/**
 * CONFIDENTIAL storage: keys and values are encrypted with the passcode key alone (no device
 * fingerprint or secret seed); values are also authenticated.
 */
class PasscodeStorage extends AbstractStorage {

    private PasscodeVault engine;
    private SecurityLevel securityLevel;

    PasscodeStorage(String filename) {
        super(filename);
        engine = new PasscodeVault(getQualifiedName());
    }

    @Override
    public void store(SecureData input) throws StorageException {
        if (isOpen()) {
            throw new StorageException("Trying to open already opened database. Please close first the storage");
        }
        if (input instanceof CryptoSettings == false) {
            throw new StorageException("Invalid or null crypto settings.  Use CryptoSettings.Builder to build it!");
        }
        synchronized (lock) {
            securityLevel = ((CryptoSettings) input).getSecurityLevel();
            if (securityLevel == null) {
                securityLevel = SecurityLevel.MEDIUM;
            }
            engine.initialize(getQualifiedName(), input);
            opened = true;
        }
    }

    @Override
    public void openWithPasscode(byte[] input) throws StorageException {
        store(SecureData.fromBytes(input).build());
    }

    @Override
    public void importLegacyKey(byte[] rawSecret, FingerprintSource deviceSource, PackageSource packageSource)
            throws StorageException {
        throw new StorageException("This method is not implemented for this kind of Storage.");
    }

    @Override
    public boolean verify(byte[] oldInput, byte[] newInput) throws StorageException {
        if (!isOpen()) {
            throw new StorageException("Storage is currently close.Please call the open method");
        }
        if (oldInput == null || oldInput.length == 0 || newInput == null || newInput.length == 0) {
            throw new StorageException("Input passcode that is empty or null is invalid");
        }
        boolean result = engine.changePasscode(oldInput, newInput, securityLevel);
        open();
        return result;
    }

    @Override
    public void reset() throws StorageException {
        throw new StorageException("This method is not implemented for this kind of Storage.");
    }

    @Override
    protected final String getTableName() {
        return "Confidential";
    }

    @Override
    protected final byte[] encryptKey(byte[] input) throws StorageException {
        return engine.encrypt(input);
    }

    @Override
    protected final byte[] decryptKey(byte[] input) throws StorageException {
        return engine.decrypt(input);
    }

    @Override
    protected final byte[] encryptValue(byte[] input) throws StorageException {
        return engine.encryptAndAuthenticate(input);
    }

    @Override
    protected final byte[] decryptValue(byte[] input) throws StorageException {
        return engine.decryptAndVerify(input);
    }

    @Override
    protected final void onDrop(String internalName) {
        engine.removeStore(getQualifiedName());
    }

    @Override
    protected final void onClose() {
        engine.wipeKeys();
    }

    @Override
    protected final int getMaxValueLength() {
        return StorageFactory.MAX_BUFFER_SIZE;
    }
}
