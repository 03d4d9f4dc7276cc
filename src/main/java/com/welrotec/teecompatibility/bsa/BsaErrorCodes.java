package com.welrotec.teecompatibility.bsa;

/** List of error codes  */
public final class BsaErrorCodes {
    
    /**
     * Constants only, never instantiated. The bootstrap loop passes these to
     * Notification.notifyEnd, but it also forwards a non-zero server status as the code, so
     * callers may see values outside this list.
     */
    private BsaErrorCodes() {
    }
    
    /** Operation completed with success. */
    public static final int SUCCESS = 0x0000;

    public static final int ERROR_5001 = 5001;

    public static final int ERROR_5002 = 5002;

    public static final int ERROR_5003 = 5003;

    public static final int ERROR_5004 = 5004;

    public static final int ERROR_5005 = 5005;

    public static final int ERROR_5006 = 5006;

    public static final int ERROR_5007 = 5007;

    /** Session was stopped. */
    public static final int ERROR_5101_SESSION_STOPPED = 5101;

    public static final int ERROR_5102 = 5102;

    public static final int ERROR_5103 = 5103;

    /** Delay between retries interrupted.  */
    public static final int ERROR_5104_DELAY_INTERRUPTED = 5104;

    public static final int ERROR_5105 = 5105;

    /** BSA failed while processing the Bootstrap Response.*/
    public static final int ERROR_5106_BOOTSTRAP_RESPONSE = 5106;

    /** Bootstrap session is already running.*/
    public static final int ERROR_5107_BSA_BUSY = 5107;

    /** KPS request in the response is missing.*/
    public static final int ERROR_5108_TSM_REQUEST_NULL = 5108;

    /** Agent is not connected to SoftTEE.*/
    public static final int ERROR_5201_NOT_CONNECTED = 5201;

    public static final int ERROR_5202 = 5202;

    public static final int ERROR_5203 = 5203;

    public static final int ERROR_5204 = 5204;

}
