/*
 * Scans the device's error-level logcat output for known InBlue and TEE failure messages and keeps
 * the matches as ErrorEntry records. A shared instance holds a fixed list of regex patterns,
 * registered once in getInstance. start opens a recording window that begins at the manager's init
 * date. readLogcat then dumps the log buffer, forwards InBlue/TEE error lines to the remote log
 * service and classifies each line against the patterns, keeping only errors dated at or after the
 * window start. findError tells callers whether a given error name was seen.
 */
package com.obvobex.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LogcatReader {
    /**
     * Pairs a regex with the specific error name and the broader category it signals. The tag
     * appears only in toString and plays no part in matching.
     */
    static class LogcatErrorPattern {

        LogcatErrorPattern(MIBError.Name name, MIBError.Name category, String tag, String pattern) {
            this.name = name;
            this.category = category;
            this.tag = tag;

            try {
                this.pattern = Pattern.compile(pattern);
            }
            catch (Exception ex) {
                MIBLog.logDebug(TAG, "Failed to compile regex: \'" + pattern + "'", ex);
            }
        }

        MIBError.Name getCategory() {
            return category;
        }

        MIBError.Name getName() {
            return name;
        }

        Pattern getPattern() {
            return pattern;
        }

        @Override
        public String toString() {
            return "{ name = " + name.name() + ", category = " + category.name() + ", tag = " + tag + " }";
        }

        private MIBError.Name name;
        private MIBError.Name category;
        private String tag;
        private Pattern pattern;
    }

    private LogcatReader() {

    }

    /**
     * Order matters because findPattern returns the first match. A "provideMonitoringData() error:
     * Failed to connect to" line also contains "error: Failed to connect", which the later
     * InstallationManager pattern looks for, but it is classified as
     * TA_PROVIDE_MONITORING_CONNECTION_ERROR because that entry comes first.
     */
    private void registerPatterns() {
        MIBLog.logEnter(TAG);

        instance.patterns.add(
                new LogcatErrorPattern(MIBError.Name.TA_PROVIDE_MONITORING_CONNECTION_ERROR,
                        MIBError.Name.INBLUE_NETWORK_CNX_ERROR,
                        "InBlue.Service",
                        "provideMonitoringData[(][)] error: Failed to connect to"));

        patterns.add(
                new LogcatErrorPattern(MIBError.Name.TA_SUBSCRIBE_AVAILABLE_TIMEOUT,
                        MIBError.Name.INBLUE_NETWORK_CNX_ERROR,
                        "InBlue.Credentials",
                        "subscribeToTaOperationAvailable error: timeout"));

        patterns.add(
                new LogcatErrorPattern(MIBError.Name.TA_SUBSCRIBE_AVAILABLE_CONNECTION_ERROR,
                        MIBError.Name.INBLUE_NETWORK_CNX_ERROR,
                        "InBlue.Credentials",
                        "subscribeToTaOperationAvailable error: Failed to connect to"));

        // The two literals are joined with no space, so this pattern needs "onError()" directly
        // followed by "Failed to connect to".
        patterns.add(
                new LogcatErrorPattern(MIBError.Name.TA_ACK_DEPLOYMENT_CONNECTION_ERROR,
                        MIBError.Name.INBLUE_NETWORK_CNX_ERROR,
                        "InBlue.Credentials",
                        "acknowledgeTaDeployment: onError[(][)]" + "Failed to connect to"));

        patterns.add(
                new LogcatErrorPattern(MIBError.Name.TA_INSTALLATION_5001_ERROR,
                        MIBError.Name.INBLUE_NETWORK_CNX_ERROR,
                        "InBlue.TeeManager",
                        "Error during TA installation: 5001"));

        patterns.add(
                new LogcatErrorPattern(MIBError.Name.TA_INSTALLATION_5003_ERROR,
                        MIBError.Name.INBLUE_NETWORK_CNX_ERROR,
                        "InBlue.TeeManager",
                        "Error during TA installation: 5003"));

        patterns.add(
                new LogcatErrorPattern(MIBError.Name.DEBUGGER_DETECTED,
                        MIBError.Name.DEBUGGER_DETECTED,
                        "InBlue.Service",
                        "Please remove the debugger"));

        patterns.add(
                new LogcatErrorPattern(MIBError.Name.WRONG_APP_SIGNATURE,
                        MIBError.Name.WRONG_APP_SIGNATURE,
                        "TEE.APP",
                        "Wrong app signature"));

        patterns.add(
                new LogcatErrorPattern(MIBError.Name.TA_GTO_PROVIDER_NETWORK_ERROR,
                        MIBError.Name.INBLUE_NETWORK_CNX_ERROR,
                        "InBlue.InstallationManager",
                        "error: Failed to connect"));

        patterns.add(
                new LogcatErrorPattern(MIBError.Name.TA_GTO_PROVIDER_ERROR_7,
                        MIBError.Name.TA_CORRUPTED,
                        "user\u00A0init\u00A0failed",
                        "numero7"));

        patterns.add(
                new LogcatErrorPattern(MIBError.Name.TA_GTO_PROVIDER_ERROR_NO_HOSTNAME,
                        MIBError.Name.TA_CORRUPTED,
                        "InBlue.InstallationManager",
                        "provideGtoData[(][)] error: Error with platform request: *$"));

        patterns.add(
                new LogcatErrorPattern(MIBError.Name.TA_INSTALLATION_5004_ERROR,
                        MIBError.Name.INBLUE_SERVER_ERROR,
                        "InBlue.TeeManager",
                        "Error during TA installation: 5004"));

        patterns.add(
                new LogcatErrorPattern(MIBError.Name.TA_INSTALLATION_5006_ERROR,
                        MIBError.Name.TA_CORRUPTED,
                        "InBlue.TeeManager",
                        "Error during TA installation: 5006"));
    }

    /**
     * Patterns are registered right after construction, inside the synchronized method, so every
     * caller sees the full list.
     */
    public static synchronized LogcatReader getInstance() {
        if (instance == null) {
            instance = new LogcatReader();
            instance.registerPatterns();
        }
        return instance;
    }

    private String getLogFilter() {
        MIBLog.logEnter(TAG);

        // Logcat filterspec for all tags at error priority and above.
        return "*:E";
    }

    boolean start() {
        MIBLog.logEnter(TAG);

        MIBLog.logDebug(TAG, "Start recording log cat");

        if (recording) {
            MIBLog.logDebug(TAG, "Start record already running => ignore");
            return false;
        }

        // The window starts at the manager's init date, not at the time of this call, so errors
        // logged between init and start still count.
        startDate = MIBManager.getInstance().getInitDate();
        Log.d(TAG, "Dtart date: " + startDate);
        // Each start discards errors from an earlier session; stop leaves the list in place, so
        // findError still answers after stopping.
        errors = new ArrayList<ErrorEntry>();
        recording = true;

        return true;
    }

    void stop() {
        MIBLog.logEnter(TAG);

        MIBLog.logDebug(TAG, "Stop recording log cat");

        recording = false;
        startDate = null;
    }

    private void addIfAfterStart(ErrorEntry error) {
        MIBLog.logEnter(TAG);
        if (!recording) {
            return;
        }

        Date date = error.getDate();
        // Keeps entries dated at or after the start date: with a start of 10:00:00.000, an error
        // at 10:00:00.000 is kept and one at 09:59:59.999 is dropped.
        if (startDate.compareTo(date) <= 0) {
            MIBLog.logDebug(TAG, "Date is ok, add it to error list");
            errors.add(error);
        }
        else {
            MIBLog.logDebug(TAG, "Date not ok, don't add it to error list");
        }
    }

    /**
     * find searches anywhere in the full raw line, including the timestamp and tag prefix, not
     * only the message text.
     */
    private LogcatErrorPattern findPattern(String logLine) {
        MIBLog.logEnter(TAG);
        for (LogcatErrorPattern pattern : patterns) {
            Matcher matcher = pattern.getPattern().matcher(logLine);
            if (matcher.find()) {
                return pattern;
            }
        }
        return null;
    }

    private static Date parseDate(String dateString, Matcher logLineMatcher) {
        try {
            // Reads group 1 of the already matched line; dateString is used only in the failure
            // message. The format has month, day and time but no year.
            Date date = MIBHelpers.stringAsDate(logLineMatcher.group(1), "MM-dd HH:mm:ss.S");
            date.setYear(new Date().getYear()); // the log line has no year: use the current one
            return date;
        }
        catch (ParseException e) {
            MIBLog.logDebug(TAG, String.format("cannot parse date '%s'", dateString), e);
            return null;
        }
    }

    /**
     * Re-matches the line with the shared log-line regex and returns null when the layout differs.
     * The date in the entry may itself be null if parsing failed.
     */
    static ErrorEntry parseEntry(LogcatErrorPattern errorType, String logLine) {
        MIBLog.logEnter(TAG);

        Matcher logLineMatcher = instance.logLinePattern.matcher(logLine);
        if (!logLineMatcher.matches()) {
            MIBLog.logError(TAG, "log line doesn't match");
            return null;
        }

        String dateString = logLineMatcher.group(1);
        Date date = parseDate(dateString, logLineMatcher);
        String tag = logLineMatcher.group(3);

        return new ErrorEntry(errorType.getCategory(), errorType.getName(), tag, date);
    }

    ErrorEntry findError(MIBError.Name errorName) {
        MIBLog.logEnter(TAG);

        if (errors == null) {
            return null;
        }

        for (ErrorEntry error : errors) {
            if (error.getName() == errorName) {
                return error;
            }
        }
        return null;
    }

    void readLogcat() {
        MIBLog.logEnter(TAG);

        MIBLog.logDebug(TAG, "Start logcat parsing");

        // getLogFilter always returns a value, so the -s branch is always taken and the command
        // becomes logcat -d -b main -s *:E.
        String filter = getLogFilter();
        String logcatCommand = "logcat -d -b main ";

        if (filter != null) {
            logcatCommand += " -s " + filter;
        }

        MIBLog.logDebug(TAG, "logcat command: " + logcatCommand);

        BufferedReader bufferedReader = null;
        Process process = null;

        try {
            // -d dumps the current buffer and exits, so the read loop ends at the end of the
            // output instead of blocking.
            process = Runtime.getRuntime().exec(logcatCommand);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String aLine;
            while ((aLine = bufferedReader.readLine()) != null) {
                Log.d(TAG, "line: " + aLine);

                // Add InBlue and TEE errors to remote log
                LogLine logLine = LogLine.parse(aLine);

                if (logLine != null) {
                    MIBLog.logDebug(TAG, String.format("date: %s, level: %s, tag: %s, text: %s",
                            logLine.date.toString(), logLine.level, logLine.tag, logLine.text));
                }

                // Only error-level lines whose tag starts with InBlue or TEE are forwarded. Lines
                // that did not parse skip forwarding but are still checked against the error
                // patterns below.
                if (logLine != null
                    && logLine.level == MIBLog.Level.ERROR
                    && tagFilterPattern.matcher(logLine.tag).matches()) {
                    MIBLog.logDebug(TAG, "Line added to Remote Log");

                    MIBRemoteLogService.recordLog(
                            MIBManager.getInstance().getContext(),
                            logLine.level,
                            logLine.tag,
                            logLine.text,
                            null);
                }

                LogcatErrorPattern errorType = findPattern(aLine);
                if (errorType == null) {
                    continue;
                }

                MIBLog.logDebug(TAG, "errorType: " + errorType.toString());

                // The entry's tag comes from the log line itself, not from the pattern.
                ErrorEntry error = parseEntry(errorType, aLine);
                if (error == null) {
                    continue;
                }

                MIBLog.logDebug(TAG, "error: " + error.toString());

                addIfAfterStart(error);
            }
        }
        catch (Exception ex) {
            // Any exception, whether from exec or from handling a single line, ends the whole
            // scan; entries already added stay in the list.
            MIBLog.logDebug(TAG, "Fail to start logcat reader", ex);
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException e) {
                    MIBLog.logDebug(TAG, "Fail to close bufferedReader", e);
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static class LogLine {
        Date date;
        MIBLog.Level level;
        String text;
        String tag;

        /**
         * Returns null, logging an error, for any line not in this layout, such as buffer header
         * lines. The level comes from MIBLog.levelFromCode applied to the one-letter code.
         */
        static LogLine parse(String aLine) {
            LogLine logLine = new LogLine();

            try {
                Matcher logLineMatcher = instance.logLinePattern.matcher(aLine);
                if (!logLineMatcher.matches())
                    throw new Exception("Log line doesn't match: '" + aLine + "'");

                logLine.date = parseDate(logLineMatcher.group(1), logLineMatcher);
                logLine.level = MIBLog.levelFromCode(logLineMatcher.group(2));
                logLine.tag = logLineMatcher.group(3);
                logLine.text = logLineMatcher.group(4);

                return logLine;
            }
            catch (Exception ex) {
                MIBLog.logError(TAG, ex.getMessage());
                return null;
            }
        }
    }

    private static LogcatReader instance;
    private ArrayList<ErrorEntry> errors;
    private final ArrayList<LogcatErrorPattern> patterns = new ArrayList<LogcatErrorPattern>();
    private Date startDate;
    private boolean recording;
    /**
     * Group 1 is the "MM-dd HH:mm:ss.mmm" timestamp, group 2 the level letter, group 3 the tag
     * before the first colon and group 4 the message; pid and tid are matched but not captured.
     * For "01-02 03:04:05.678  123  456 E InBlue.Service: boom" this gives E, "InBlue.Service" and
     * "boom".
     */
    private final Pattern logLinePattern = Pattern.compile("^ *(\\d\\d-\\d\\d +\\d\\d:\\d\\d:\\d\\d[.]\\d+) +\\d+ +\\d+ +([A-Z]) +([^:]+) *: *(.+)$");
    /**
     * Used with matches(), so the tag must begin with InBlue or TEE; anything may follow.
     */
    private final Pattern tagFilterPattern = Pattern.compile("^(InBlue|TEE).*");

    private static final String TAG = "MIBLogcatReader";
}
