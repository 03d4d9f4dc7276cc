/*
 * Checked exception carrying only a message, declared by StorageManager's storage operations.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

public class StorageException extends Exception {

	private static final long serialVersionUID = -4579868092028969857L;

	public StorageException(String detailMessage) {
		super(detailMessage);
	}

}
