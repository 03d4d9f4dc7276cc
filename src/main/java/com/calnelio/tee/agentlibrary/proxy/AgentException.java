package com.calnelio.tee.agentlibrary.proxy;

import com.calnelio.trustonictee.agentlibrary.proxy.StorageException;

/**
 * Thrown when an agent storage operation fails.
 *
 */
public class AgentException extends StorageException {

	private static final long serialVersionUID = -4579868092028969857L;

	/**
	 * Because this extends StorageException, code that catches StorageException also catches it.
	 */
	public AgentException(String detailedMessage) {
		super(detailedMessage);
	}

}
