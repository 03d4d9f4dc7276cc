package com.calnelio.tee.agentlibrary.pinning;

/**
 * Signals an error with HTTP requesting.
 */
public final class HttpException2 extends Exception {

    private static final long serialVersionUID = 1932410284941818677L;
    
    /**
     * Ctor.
     *
     * @param message exception message
     */
    public HttpException2(String message) {
        super(message);
    }
    
    /**
     * Ctor.
     *
     * @param message Message
     * @param cause cause
     */
    public HttpException2(String message, Throwable cause){
    	super(message, cause);
    }

}
