/*
 * Sends SDK log messages to Android logcat and, depending on configuration, to a remote log
 * service and a log file. Every level method follows the same path: compare the configured level's
 * rank with the message's rank, truncate the text, write it to logcat under a "MIB/<tag>/" tag,
 * then record it remotely and append it to the file. Remote recording borrows the context held by
 * fileLogger, so before init has run with enabled set to true, messages reach only logcat. clear
 * closes the file logger and resets the initialized flag, which lets a later init open it again.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.util.Log;

public class MIBLog
{
    private static String tag = "MIBLog";

    private static boolean initialized = false;
    private static boolean fileLoggingEnabled = false;

    private static FileLogger fileLogger;
    /**
     * Starts at ERROR, so until setLevel is called only error messages pass the rank filter and
     * warnings and below are dropped.
     */
    private static Level level = Level.ERROR;

    public enum Level {
        VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, NONE;
    }

    /**
     * Only the first call with enabled true opens the file logger. A call with enabled false
     * changes nothing and leaves initialized false, so a later call with true can still open the
     * file. Once initialized, repeat calls only print a note to logcat.
     */
    static synchronized void init(Context context, boolean enabled)
    {
        if (initialized) {
            Log.d("/MIB/MIBLog", "Log already initialized");
        }

        if (enabled && !initialized) {
            initialized = true;
            fileLoggingEnabled = true;
            fileLogger = FileLogger.getInstance();
            fileLogger.open(context);
        }
    }

    /**
     * Matching is exact and case-sensitive and does not accept ASSERT. For null or any other
     * string it logs an error and throws MIBException; that log line is itself subject to the
     * current level filter.
     */
    static Level levelFromName(String name) throws MIBException {
        if (Level.VERBOSE.name().equals(name)) {
            return Level.VERBOSE;
        }
        else if (Level.DEBUG.name().equals(name)) {
            return Level.DEBUG;
        }
        else if (Level.INFO.name().equals(name)) {
            return Level.INFO;
        }
        else if (Level.WARN.name().equals(name)) {
            return Level.WARN;
        }
        else if (Level.ERROR.name().equals(name)) {
            return Level.ERROR;
        }
        else if (Level.NONE.name().equals(name)) {
            return Level.NONE;
        }
        else {
            logError(tag, "getLevelFromName: unknown enum name " + name);
            throw new MIBException(MIBError.Name.UNKOWN_LOG_LEVEL_NAME);
        }
    }

    /**
     * For example, "Net" becomes "MIB/Net/".
     */
    private static String buildTag(String tag) {
        return "MIB/"+tag+"/";
    }

    static void logEnter(String tag) {
        // frames[0] is logEnter itself and frames[1] is its caller, so the caller's class, method
        // and line are logged. The length check guards against a trace with no caller frame. The
        // remote flag is false, so this goes to logcat and the file only.
        StackTraceElement[] frames = (new Throwable()).fillInStackTrace().getStackTrace();
        if (frames.length <= 1) return;
        logVerbose(tag, "--> enter: " + frames[1].getClassName()+"."+frames[1].getMethodName() + ":" + frames[1].getLineNumber(), false);
    }

    /**
     * Caps messages at 1024 characters. A 1500-character message becomes its first 1024 characters
     * plus "...", 1027 in all. Input for which MIBHelpers.isNullOrEmpty holds comes back as "".
     */
    private static String truncate(String str)
    {
        final int maxlen = 1024;

        if (MIBHelpers.isNullOrEmpty(str)) {
            return "";
        }

        if (str.length() > maxlen) {
            return str.substring(0, maxlen) + "...";
        }
        else {
            return str;
        }
    }

    static void logError(String tag, String message) {
        logError(tag, message, true);
    }

    static void logDebug(String tag, String message) {
        logDebug(tag, message, true);
    }

    static void logInfo(String tag, String message) {
        logInfo(tag, message, true);
    }

    static void logWarn(String tag, String message) {
        logWarn(tag, message, true);
    }

    static void logVerbose(String tag, String message) {
        logVerbose(tag, message, true);
    }

    /**
     * The remote flag controls only the remote service; logcat and the file still receive the
     * message when it passes the filter.
     */
    static void logError(String tag, String message, boolean remote) {
        if (levelRank(level) < levelRank(Level.ERROR)) return;  // filtered

        message = truncate(message);
        Log.e(buildTag(tag), message);

        // fileLogger must be non-null because its context is passed to the remote service. This is
        // why remote logging waits for init with enabled true.
        if (remote && fileLogger != null) {
            MIBRemoteLogService.recordLog(fileLogger.context, Level.ERROR, tag, message.toString(), null);
        }

        // The file write uses the FileLogger singleton directly, not the fileLogger field.
        if (fileLoggingEnabled) {
            FileLogger.getInstance().write(Log.ERROR, tag, message, null);
        }
    } // logError

    static void logWarn(String tag, String message, Throwable error, boolean remote) {
        if (levelRank(level) < levelRank(Level.WARN)) return;  // filtered

        message = truncate(message);
        Log.w(buildTag(tag), message, error);

        if (remote && fileLogger != null) {
            MIBRemoteLogService.recordLog(fileLogger.context, Level.WARN, tag, message, error);
        }

        if (fileLoggingEnabled) {
            FileLogger.getInstance().write(Log.WARN, tag, message, error);
        }
    } // logWarn with Throwable exception

    static void logError(String tag, String message, Throwable error, boolean remote) {
        if (levelRank(level) < levelRank(Level.ERROR)) return;  // filtered

        message = truncate(message);
        Log.e(buildTag(tag), message, error);

        if (remote && fileLogger != null) {
            MIBRemoteLogService.recordLog(fileLogger.context, Level.ERROR, tag, message.toString(), error);
        }

        if (fileLoggingEnabled) {
            FileLogger.getInstance().write(Log.ERROR, tag, message, error);
        }
    } // logError with Throwable exception

    static void logWarn(String tag, String message, Throwable error) {
        logWarn(tag, message, error, true);
    }

    static void logError(String tag, String message, Throwable error) {
        logError(tag, message, error, true);
    }

    static void logDebug(String tag, String message, Throwable error) {
        if (levelRank(level) < levelRank(Level.DEBUG)) return;  // filtered

        message = truncate(message);
        Log.d(buildTag(tag), message, error);

        // Unlike the other variants, this overload has no remote flag and records remotely
        // whenever fileLogger exists.
        if (fileLogger != null) {
            MIBRemoteLogService.recordLog(fileLogger.context, Level.DEBUG, tag, message, error);
        }

        if (fileLoggingEnabled) {
            FileLogger.getInstance().write(Log.DEBUG, tag, message, error);
        }
    } // logDebug with Throwable exception

    static void logDebug(String tag, String message, boolean remote) {
        if (levelRank(level) < levelRank(Level.DEBUG)) return;  // filtered

        message = truncate(message);
        Log.d(buildTag(tag), message);

        if (remote && fileLogger != null) {
            MIBRemoteLogService.recordLog(fileLogger.context, Level.DEBUG, tag, message.toString(), null);
        }

        if (fileLoggingEnabled) {
            FileLogger.getInstance().write(Log.DEBUG, tag, message, null);
        }
    }

    static void logInfo(String tag, String message, boolean remote) {
        if (levelRank(level) < levelRank(Level.INFO)) return;  // filtered

        message = truncate(message);
        Log.i(buildTag(tag), message);

        if (remote && fileLogger != null) {
            MIBRemoteLogService.recordLog(fileLogger.context, Level.INFO, tag, message, null);
        }

        if (fileLoggingEnabled) {
            FileLogger.getInstance().write(Log.INFO, tag, message, null);
        }
    }

    static void logWarn(String tag, String message, boolean remote) {
        if (levelRank(level) < levelRank(Level.WARN)) return;  // filtered

        message = truncate(message);
        Log.w(buildTag(tag), message);

        if (remote && fileLogger != null) {
            MIBRemoteLogService.recordLog(fileLogger.context, Level.WARN, tag, message, null);
        }

        if (fileLoggingEnabled) {
            FileLogger.getInstance().write(Log.WARN, tag, message, null);
        }
    }

    static void logVerbose(String tag, String message, boolean remote) {
        if (levelRank(level) < levelRank(Level.VERBOSE)) return;  // filtered

        message = truncate(message);
        Log.v(buildTag(tag), message.toString());

        if (remote && fileLogger != null) {
            MIBRemoteLogService.recordLog(fileLogger.context, Level.VERBOSE, tag, message, null);
        }

        if (fileLoggingEnabled) {
            FileLogger.getInstance().write(Log.VERBOSE, tag, message, null);
        }
    }


    /**
     * Only the initialized flag is reset here; fileLoggingEnabled and fileLogger keep their
     * values.
     */
    static synchronized void clear()
    {
        if(FileLogger.getInstance() != null) {
            FileLogger.getInstance().close();
        }
        initialized = false;
    }

    /**
     * A higher rank means more verbose. A message passes when the configured rank is at least the
     * message's rank. For example, INFO (2) lets WARN (1) and ERROR (0) through but drops DEBUG
     * (3). ASSERT and NONE reach the default of -1, which is below every message rank, so all
     * messages are dropped and "Unknown level" is printed to logcat on each check.
     */
    private static int levelRank(Level level) {
        switch (level) {
            case VERBOSE:
                return 4;
            case DEBUG:
                return 3;
            case INFO:
                return 2;
            case WARN:
                return 1;
            case ERROR:
                return 0;
            default:
                Log.e(buildTag(tag), "Unknown level: " + level.name());
                return -1;
        }
    }

    /**
     * Takes effect at once for every later log call, since every filter reads this static field.
     */
    static void setLevel(Level level) {
        MIBLog.level = level;
    }

    /**
     * Maps single-letter codes to levels. It accepts "A" for ASSERT but has no code for NONE, the
     * reverse of levelFromName. Any other code, including null, logs an error and throws.
     */
    static Level levelFromCode(String code) throws MIBException {
        if ("V".equals(code)) {
            return Level.VERBOSE;
        }
        else if ("D".equals(code)) {
            return Level.DEBUG;
        }
        else if ("I".equals(code)) {
            return Level.INFO;
        }
        else if ("W".equals(code)) {
            return Level.WARN;
        }
        else if ("E".equals(code)) {
            return Level.ERROR;
        }
        else if ("A".equals(code)) {
            return Level.ASSERT;
        }
        else {
            logError(tag, "getLevelFromName: unknown code " + code);
            throw new MIBException(MIBError.Name.UNKOWN_LOG_LEVEL_NAME);
        }
    }
}
