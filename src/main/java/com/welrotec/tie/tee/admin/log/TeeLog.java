/*
 * Thin wrappers over android.util.Log, one for each level, that forward tag, message and throwable
 * only when DEBUG is true. With DEBUG set to false as here, every call logs nothing.
 */
package com.welrotec.tie.tee.admin.log;

import android.util.Log;

public class TeeLog {

    public static final boolean DEBUG = false;

    public static void debug(String tag, String message) {
        if (DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (DEBUG) {
            Log.i(tag, message);
        }
    }
    
    public static void error(String tag, String message) {
        if (DEBUG) {
            Log.e(tag, message);
        }
    }

    public static void error(String tag, String message, Throwable th) {
        if (DEBUG) {
            Log.e(tag, message, th);
        }
    }

    public static void warn(String tag, String message) {
        if (DEBUG) {
            Log.w(tag, message);
        }
    }
}
