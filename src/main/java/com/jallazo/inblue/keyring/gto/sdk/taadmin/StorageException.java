package com.jallazo.inblue.keyring.gto.sdk.taadmin;

/**
 * Storage  exception definition.
 *
 */
public class StorageException extends Exception {

    /**
     * Serial UID.
     */
    private static final long serialVersionUID = -4579868092028969857L;

    /**
     * Default constructor
     */
    public StorageException() {
    }

    /**
     * Constructor
     *
     * @param message The exception  message
     */
    public StorageException(final String message) {
        // Only a message is kept, so DataStorage's wrapped SQLiteException loses its cause and
        // stack trace.
        super(message);
    }

}
