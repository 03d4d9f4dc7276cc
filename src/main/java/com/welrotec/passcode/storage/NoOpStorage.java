package com.welrotec.passcode.storage;

import com.welrotec.api.SecureData;
import com.welrotec.api.StorageException;
import com.welrotec.api.source.FingerprintSource;
import com.welrotec.api.source.PackageSource;

/**
 * STANDARD storage: keys and values are kept as given, without encryption. store opens it; no
 * passcode is involved.
 */
class NoOpStorage extends AbstractStorage {

    NoOpStorage(String filename) {
        super(filename);
    }

    @Override
    public void store(SecureData input) throws StorageException {
        if (isOpen()) {
            throw new StorageException("Trying to open already opened database. Please close first the storage");
        }
        synchronized (lock) {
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
        throw new StorageException("This method is not implemented for this kind of Storage.");
    }

    @Override
    public void reset() throws StorageException {
        throw new StorageException("This method is not implemented for this kind of Storage.");
    }

    @Override
    protected final String getTableName() {
        return "Standard";
    }

    @Override
    protected final byte[] encryptKey(byte[] input) {
        return input;
    }

    @Override
    protected final byte[] decryptKey(byte[] input) {
        return input;
    }

    @Override
    protected final byte[] encryptValue(byte[] input) {
        return input;
    }

    @Override
    protected final byte[] decryptValue(byte[] input) {
        return input;
    }

    @Override
    protected final void onDrop(String internalName) {
    }

    @Override
    protected final void onClose() {
    }

    @Override
    protected final int getMaxValueLength() {
        return StorageFactory.MAX_BUFFER_SIZE;
    }
}
