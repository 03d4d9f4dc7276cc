/*
 * An exception that carries an integer error code along with its message and optional cause.
 * Because the code field is transient, a copy restored by Java serialization reports 0.
 */
package com.calnelio.tee.agentlibrary.util;

public class ErrorCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int ERROR_PARSE = 0X65;
    public static final int ERROR_SERIALIZE = 0X66;

    /**
     * Set once by either constructor and returned unchanged by getErrorCode.
     */
    private final transient int errorCode;

    /**
     * Constructor.
     */
    public ErrorCodeException(final int errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Constructor.
     */
    public ErrorCodeException(final int errorCode, final String message, final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Gets the error code.
     *
     * @return the error code.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
