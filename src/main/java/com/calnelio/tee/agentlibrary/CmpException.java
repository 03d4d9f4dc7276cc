/*
 * Checked exception that carries a numeric error code with its message, optionally with a cause;
 * for example, CmpResponse.validate raises code 5108.
 */
package com.calnelio.tee.agentlibrary;

public class CmpException extends Exception {

    private static final long serialVersionUID = 1070620323808912090L;
    private final int errorCode;

    public CmpException(final String message, final int errorCode,
            final Throwable e) {
        super(message, e);

        this.errorCode = errorCode;
    }

    public CmpException(final String message, final int errorCode) {
        super(message);

        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

}
