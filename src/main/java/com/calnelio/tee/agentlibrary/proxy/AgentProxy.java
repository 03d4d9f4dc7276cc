/*
 * Wraps one shared StorageManager behind a lazily created singleton: getInstance builds the proxy
 * once, the constructor stores the manager in a static field, and each read method forwards to
 * that manager and rethrows any StorageException as an AgentException that carries only the
 * original message.
 */
package com.calnelio.tee.agentlibrary.proxy;

import android.content.Context;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.trustonictee.agentlibrary.proxy.StorageException;
import com.calnelio.trustonictee.agentlibrary.proxy.StorageManager;

import java.util.List;
import java.util.Map;

/**
 * This {@link AgentProxy} class passes the stored data to the user and
 * translates storage failures into {@link AgentException}s.
 *
 */
public final class AgentProxy {

	private static StorageManager agent;

	private static AgentProxy instance;

	private AgentProxy(Context context) {
		agent = StorageManager.getInstance();
	}

	/**
	 * Synchronized so that concurrent first calls create just one instance; the context is
	 * resolved only on that first call.
	 */
	public static synchronized AgentProxy getInstance() {
		if (instance == null)
			instance = new AgentProxy(AndroidContextResolver.getContext());

		return instance;
	}


	public byte[] readBytes(final String entry) throws AgentException {
		try {
			return agent.load(entry);
		} catch (StorageException e) {
			// Only the message is kept; because AgentException extends StorageException, callers
			// that catch StorageException still catch it.
			throw new AgentException(e.getMessage());
		}
	}

	public Map<Integer,byte[]> readMap(String entry) throws AgentException {
		try {
			return agent.loadChunks(entry);
		} catch (StorageException e) {
			throw new AgentException(e.getMessage());
		}
	}

	public byte[] readBlock(String entry, int chunk ) throws AgentException {
		try {
			return agent.loadChunk(entry, chunk);
		} catch (StorageException e) {
			throw new AgentException(e.getMessage());
		}
	}

	public List<String> listEntries() throws AgentException{
		try {
			return agent.listKeys();
		} catch (StorageException e) {
			throw new AgentException(e.getMessage());
		}
	}


}
