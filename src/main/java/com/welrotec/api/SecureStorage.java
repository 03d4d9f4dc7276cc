package com.welrotec.api;

import com.welrotec.api.source.FingerprintSource;
import com.welrotec.api.source.PackageSource;

import java.util.ArrayList;

/**
 * Main interface where common logic between the key value pairs of storages is
 * defined. This includes Standard, Confidential and Secret -related methods.
 */
public interface SecureStorage {

	/**
	 * Identifier strings for the fingerprint and secret-seed managers. Code that uses these
	 * constants is unaffected by renames, but any stored or compared copy depends on the text.
	 */
	String DEVICE_FINGERPRINT_MANAGER = "PropertyStorage.DeviceFingerPrintManager";

	String SECURE_SECRET_SEED_MANAGER = "PropertyStorage.SecureSecretSeedManager";

	/**
	 * Opens the storage. This is a required step after obtaining the
	 * SecureStorage object from the StorageFactory.
	 */
	void open();

	/**
	 * Opens the storage with user credentials.
	 * 
	 * @param buf
	 *            a byte array of credential.
	 * @deprecated use {@link SecureStorage#open} method.
	 * @throws StorageException
	 *             if storage is unable to be opened.
	 */
	@Deprecated
	void openWithPasscode(final byte[] buf) throws StorageException;

	/**
	 * Closes the storage.
	 * 
	 * It is important to call one of the open methods in order to read/write to
	 * the storage.
	 */
	void close();

	/**
	 * Imports the key that will be used to encrypt data in the storage.
	 * 
	 * @param sseed
	 *            represents the key
	 * @deprecated
	 * @throws StorageException
	 */
	@Deprecated
	void importLegacyKey(byte[] sseed, FingerprintSource devSource, PackageSource packSource)
			throws StorageException;

	/**
	 * True after open succeeds and before close. Read and write operations need the storage open.
	 */
	boolean isOpen();

	/**
	 * Verifies the signature of decrypted key
	 * 
	 * @param key
	 *            the key data that was used to encrypt some data
	 * @param decryptedData
	 *            the decrypted data.
	 * @return true, if the verification succeeds
	 * @throws StorageException
	 */
	boolean verify(byte[] key, byte[] decryptedData) throws StorageException;

	/**
	 * Decrypts the given input bytes.
	 * 
	 * @param input
	 *            the data to be decrypted.
	 * @return the plain data from the decrypted input
	 * @throws StorageException
	 */
	byte[] decrypt(byte[] input) throws StorageException;

	/**
	 * Allows the user to get the list of stored keys within the current active
	 * storage.
	 * 
	 * @return list of keys within the active storage
	 * @throws StorageException
	 */
	ArrayList<byte[]> listKeys() throws StorageException;

	/**
	 * Stores the key value pair in active storage.
	 * 
	 * @param data
	 *            key-value pair encapsulated in the SecureData.
	 * 
	 */
	void store(SecureData data) throws StorageException;

	/**
	 * Removes the key-value pair from the storage for the given key.
	 * 
	 * @param key
	 *            the key value of the value you want to remove
	 * @throws StorageException
	 */
	void remove(byte[] key) throws StorageException;

	/**
	 * Takes raw key and blob bytes directly, unlike store, which takes a built SecureData.
	 */
	void put(final byte[] key, final byte[] blob) throws StorageException;

	/**
	 * Removes all the entries/content in the storage.
	 * 
	 * @throws StorageException
	 */
	void clear() throws StorageException;

	/**
	 * Removes the table and wipe out all the entry in the storage.
	 * 
	 * @throws StorageException
	 * @deprecated use {@link SecureStorage#clear} method
	 */
	@Deprecated
	void reset() throws StorageException;

	/**
	 * The result is written into the caller-supplied outbuf rather than returned, so the caller
	 * must size it.
	 */
	void encrypt(byte[] inbuf, byte[] outbuf, int op, int passLen) throws StorageException;

	/**
	 * Reported separately from isOpen.
	 */
	boolean isUnlocked();
}
