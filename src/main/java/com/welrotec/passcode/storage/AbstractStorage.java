package com.welrotec.passcode.storage;

import android.content.Context;

import com.welrotec.api.SecureStorage;
import com.welrotec.api.StorageContext;
import com.welrotec.api.StorageException;
import com.welrotec.storage.sqlite.SqliteTable;
import com.welrotec.util.ByteUtils;

import java.util.ArrayList;

/**
 * Abstract storage base class supplying functionality common to storage implementations.
 * <p/>
 * Derived classes must implement {@link #encryptKey(byte[])}, {@link #decryptKey(byte[])},
 * {@link #encryptValue(byte[])}, {@link #decryptValue(byte[])}, {@link #getTableName()},
 * {@link #getMaxValueLength()}, {@link #onClose()} and {@link #onDrop(String)}
 */
abstract class AbstractStorage implements SecureStorage {

    /**
     * Serializes every open, operate and close cycle on the shared table, so one call cannot close
     * the connection while another call is still using it.
     */
    protected final Object lock = new Object();
    protected boolean opened;
    protected SqliteTable table;

    private String dbName;

    /**
     * Constructor initializes the storage with the given database name.
     *
     * @param dbName       The database name on which storage will be opened.
     */
    AbstractStorage(String dbName) {
        this.dbName = dbName;
        // This calls the abstract getTableName() during construction, before subclass fields are
        // assigned, so subclasses must return the name without relying on their own fields.
        table = new SqliteTable(getTableName(), dbName);
    }

    /**
     * Gets the table name. This is appended to the db name to build the qualified name.
     *
     * @return String The name of the database table being used.
     */
    protected abstract String getTableName();

    /**
     * Decrypts an encrypted key.
     *
     * @param key Key which needs to be decrypted
     * @return byte[] Returns the decrypted byte array
     */
    protected abstract byte[] decryptKey(byte[] key) throws StorageException;

    /**
     * Decrypts an encrypted value.
     *
     * @param value value which needs to be decrypted
     * @return byte[] Returns the decrypted byte array
     */
    protected abstract byte[] decryptValue(byte[] value) throws StorageException;

    /**
     * Gets the maximum value length in bytes.
     *
     * @return int Returns the maximum key value length
     */
    protected abstract int getMaxValueLength();

    /**
     * Encrypts a clear key.
     *
     * @param key Key which is need to be encrypted
     * @return byte[] Returns the encypted byte array
     */
    protected abstract byte[] encryptKey(byte[] key) throws StorageException;

    /**
     * Encrypts a clear value.
     *
     * @param value value which is need to be encrypted
     * @return byte[] Returns the encypted byte array
     */
    protected abstract byte[] encryptValue(byte[] value) throws StorageException;

    /**
     * Called when the database is closed.
     */
    protected abstract void onClose();

    /**
     * Called when the database is dropped
     *
     * @param qualifiedDbName the qualified name of the database being dropped
     */
    protected abstract void onDrop(String qualifiedDbName);

    @Override
    public final boolean isOpen() {
        return opened;
    }

    /**
     * Returns this database table's qualified name, which is created from a
     * combination of the database name and table name.
     */
    protected final String getQualifiedName() {
        // For example, dbName "app" with table name "keys" gives "app_keys", which is the name
        // passed to onDrop.
        return dbName + "_" + getTableName();
    }

    @Override
    public final void put(byte[] clearkey, byte[] clearValue) throws StorageException {
        if (!isOpen()) {
            throw new StorageException("Storage is currently close.Please call the open method");
        }

        // Empty and null inputs are rejected before the length checks, because those checks read
        // .length and would fail on a null array.
        if (ByteUtils.isEmpty(clearkey) || ByteUtils.isEmpty(clearValue)) {
            throw new StorageException("Either one of your parameters is empty or null");
        }

        // Check lengths
        checkKeyLength(clearkey);
        checkValueLength(clearValue);

        // Encryption runs outside the lock, so slow cryptography does not hold up other callers;
        // only table access is serialized.
        byte[] key = encryptKey(clearkey);
        byte[] value = encryptValue(clearValue);

        synchronized (lock) {
            // open db for write
            table.openForWrite();
            try {
                table.upsert(key, value);
            } finally {
                table.close();
            }
        }
    }

    @Override
    public final byte[] decrypt(byte[] clearkey) throws StorageException {
        if (!isOpen()) {
            throw new StorageException("Storage is currently close.Please call the open method");
        }

        if (ByteUtils.isEmpty(clearkey)) {
            throw new StorageException("Either one of your parameters is empty or null");
        }

        // Check length
        checkKeyLength(clearkey);

        // The lookup matches on the encrypted key, so encryptKey must give the same bytes for the
        // same clear key every time, or stored entries cannot be found again.
        byte[] key = encryptKey(clearkey);

        synchronized (lock) {
            // open db for read
            table.openForRead();
            try {
                // getValue returns null when the table or the row is missing, and decryptValue
                // then receives that null.
                byte[] decrypted = table.getValue(key);
                return decryptValue(decrypted);
            } finally {
                table.close();
            }
        }
    }

    @Override
    public final ArrayList<byte[]> listKeys() throws StorageException {
        if (!isOpen()) {
            throw new StorageException("Storage is currently close.Please call the open method");
        }

        ArrayList<byte[]> list = new ArrayList<byte[]>();

        synchronized (lock) {

            table.openForRead();
            try {

                // A null result means the table has not been created yet, and the caller then gets
                // an empty list.
                ArrayList<byte[]> encryptedKeys = table.getAllKeys();
                if (encryptedKeys != null) {
                    for (byte[] encryptedKey : encryptedKeys) {
                        byte[] key = decryptKey(encryptedKey);
                        list.add(key);
                    }
                }

            } finally {
                table.close();
            }
        }
        return list;
    }

    @Override
    public final void clear() throws StorageException {
        if (!isOpen()) {
            throw new StorageException("Storage is currently close.Please call the open method");
        }
        synchronized (lock) {

            table.openForWrite();
            try {
                table.clearTable();
            } finally {
                table.close();
            }
        }
    }

    @Override
    public final void remove(byte[] clearkey) throws StorageException {
        if (!isOpen()) {
            throw new StorageException("Storage is currently close.Please call the open method");
        }

        if (ByteUtils.isEmpty(clearkey)) {
            throw new StorageException("Either one of your parameters is empty or null");
        }

        // Check length
        checkKeyLength(clearkey);

        byte[] key = encryptKey(clearkey);

        synchronized (lock) {
            table.openForWrite();
            try {
                table.remove(key);
            } finally {
                table.close();
            }
        }
    }

    @Override
    public final void close() {
        synchronized (lock) {

            // onDrop runs before the table is dropped, while the qualified name still refers to
            // existing data.
            onDrop(getQualifiedName());

            table.openForWrite();
            try {
                table.dropTable();
            } finally {
                table.close();
            }

            // close database
            open(); // setting opened flag to false
        }
    }

    @Override
    public final void open() {
        synchronized (lock) {
            opened = false;
            onClose();
        }
    }

    @Override
    public final void encrypt(byte[] key, byte[] value, int offset, int length)
            throws StorageException {
        // Range check: offset 2 with length 3 needs value.length of at least 5.
        if (offset + length > value.length || offset < 0 || length < 0) {
            throw new StorageException("Array index out of bound exception");
        }
        if (ByteUtils.isEmpty(key) || ByteUtils.isEmpty(value)) {
            throw new StorageException("Either one of your parameters is empty or null");
        }
        // Only the requested slice is copied, so put stores and length-checks exactly length
        // bytes.
        byte[] validate = new byte[length];
        System.arraycopy(value, offset, validate, 0, length);
        put(key, validate);
    }

    @Override
    public final boolean isUnlocked() {
        // This is true only when the database file exists and the table has been created in it.
        final StorageContext sc = StorageContext.getInstance();
        final Context context = sc.getContext();
        return table.isUsable(context);
    }

    /**
     * Checks the length of the given clear key and throws an exception if it is not valid.
     */
    private void checkKeyLength(final byte[] clearkey) throws StorageException {
        // A key of 64 bytes is accepted, and one of 65 bytes is rejected.
        if (clearkey.length > 64) {
            // Throwing invalid key length exception
            throw new StorageException("Key length exceeds the maximum length of 64 bytes!");
        }
    }

    /**
     * Checks the length of the given clear value and throws an exception if it is not valid.
     */
    private void checkValueLength(final byte[] value) throws StorageException {
        // The limit comes from the subclass, and a value exactly at the limit is accepted.
        if (value.length > getMaxValueLength()) {
            throw new StorageException("Value length exceeds the maximum length of 512KB bytes!");
        }
    }
}
