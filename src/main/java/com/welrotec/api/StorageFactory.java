/*
 * Static entry points that hand out storage and cipher objects: createStorage passes the type and
 * database name on to the passcode storage package's own StorageFactory, and createCipher wraps
 * the given key string in a new AesSession.
 */
package com.welrotec.api;

import com.welrotec.passcode.storage.AesSession;

public final class StorageFactory {

	private StorageFactory() {
		// This is a pure utility class, not intended to be instantiated
	}

	public static SecureStorage createStorage(final  StorageType storageType, final String dbName)
			throws StorageException {
		return buildStorage(storageType, dbName);
	}

	private static SecureStorage buildStorage(StorageType storageType, String dbName)
			throws StorageException {
		// A fresh inner factory is built on every call, so no state is kept here between calls.
		return new com.welrotec.passcode.storage.StorageFactory().createStorage(storageType,
				dbName);
	}

	public static CipherStream createCipher(final String sealedSecretsDbKey) {
		return buildCipher(sealedSecretsDbKey);
	}

	private static CipherStream buildCipher(final String sealedSecretsDbKey) {
		return new AesSession(sealedSecretsDbKey);
	}
}
