/*
 * Checked exception thrown by the keyring service methods, carrying a message and, through the
 * second constructor, an underlying cause.
 */
package com.jallazo.inblue.keyring.gto.sdk;

/**
 * Exception thrown by GTO services
 */
public final class InblueException extends Exception {
    private static final long serialVersionUID = -8072811000818610804L;

    public InblueException(String message) {
        super(message);
    }

    public InblueException(String message, Throwable e) {
        super(message, e);
    }

}
