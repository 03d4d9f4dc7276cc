/*
 * Process-wide facade over TrustletStorage that keys trustlet images and numbered personalisation
 * chunks by UUID string. The first getInstance call takes the context from AndroidContextResolver,
 * so a context must be available by then. Writes and deletes take UUID objects and key them by
 * UUID.toString(), a lowercase hyphenated form, while reads and listing take the key string
 * exactly as given.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.content.Context;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StorageManager {

	private final transient TrustletStorage storage;

	private static StorageManager INSTANCE;

	private StorageManager(Context context) {
		storage = TrustletStorage.getInstance(context);
	}

	public static synchronized StorageManager getInstance() {

		if (INSTANCE == null) {
			INSTANCE = new StorageManager(
                    AndroidContextResolver.getContext());
		}

		return INSTANCE;
	}

	void store(UUID uuid, byte[] data) throws StorageException {
		storage.saveTrustlet(uuid.toString(), data);
	}

	void storeChunk(UUID uuid, int index, byte[] data)
			throws StorageException {
		storage.savePersoData(uuid.toString(), index, data);
	}

	void delete(UUID uuid) throws StorageException {
		storage.removeTrustlet(uuid.toString());
	}

	public byte[] load(String uuid) throws StorageException {
		return storage.loadTrustlet(uuid);
	}

	public Map<Integer, byte[]> loadChunks(String uuid)
			throws StorageException {
		return storage.loadAllPersoData(uuid);
	}

	public byte[] loadChunk(String uuid, int index) throws StorageException {
		return storage.loadPersoData(uuid, index);
	}

	public List<String> listKeys() throws StorageException {
		return storage.listUuids();
	}
}
