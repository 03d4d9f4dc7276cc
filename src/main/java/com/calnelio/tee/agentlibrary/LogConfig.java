package com.calnelio.tee.agentlibrary;

/**
 * Configuration of logging capabilities.
 */
public final class LogConfig {

    private LogConfig() {
        //dummy constructor
    }

    /**
     * Read by every logging call. In this class only setLogLevel changes it.
     */
    public static boolean logEnabled = false;

    /**
     * Library version.
     */
    public static final String VERSION = "1.0";

    /**
     * Enable mock mode.
     */
    public static final boolean ENABLE_MOCK = false;

    /**
     * Enable logging.
     */
    public static final boolean ENABLE_LOGGING = true;
    private static final byte LOG_LEVEL_OFF = 0;
    private static final byte LOG_LEVEL_ERROR = 1;
    private static final byte LOG_LEVEL_WARN = 2;
    private static final byte LOG_LEVEL_INFO = 3;
    private static final byte LOG_LEVEL_DEBUG = 4;

    /**
     * Enable internal checks.
     */
    public static final boolean ENABLE_CHECKS = true;


    /**
     * Enable strict mode.
     */
    public static final boolean ENABLE_STRICT_MODE = false;

    /**
     * Enable tracing.
     */
    public static final boolean ENABLE_TRACE = true;
    
    /**
     * Enables logging for info level and above.
     */
    public static void setLogLevel(byte loglevel) {

		// Levels 3 (info) and 4 (debug) turn logging on; 0 to 2 and negative bytes turn it off.
		// For example, setLogLevel(2) leaves logging off.
		if (loglevel >= LOG_LEVEL_INFO) {
			logEnabled =  true;
		} else {
			logEnabled = false ;
		} 
	}
}
