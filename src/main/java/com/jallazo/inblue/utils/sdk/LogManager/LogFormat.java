package com.jallazo.inblue.utils.sdk.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One log entry and its line in the CSV log file: date, type, tag and message, separated by
 * semicolons. The type is one level flag (error 1, warning 2, debug 4, info 8, verbose 16).
 */
public class LogFormat {

    private static final String SEPARATOR = ";";
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private final Date date;
    private final int type;
    private final String tag;
    private final String message;

    /**
     * @throws IllegalArgumentException if a field is missing or the tag holds a separator
     */
    public LogFormat(Date date, int type, String tag, String message) {
        if (date == null || tag == null || message == null || tag.contains(SEPARATOR)) {
            throw new IllegalArgumentException("Invalid log entry");
        }
        this.date = date;
        this.type = type;
        this.tag = tag;
        // one entry per line
        this.message = message.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Reads back a line written by {@link #toString()}.
     *
     * @throws IllegalArgumentException if the line is not a log entry
     */
    public LogFormat(String line) {
        String[] fields = line.split(SEPARATOR, 4);
        if (fields.length != 4) {
            throw new IllegalArgumentException("Not a log line: " + line);
        }
        try {
            this.date = new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(fields[0]);
            this.type = Integer.parseInt(fields[1]);
        } catch (ParseException | NumberFormatException e) {
            throw new IllegalArgumentException("Not a log line: " + line, e);
        }
        this.tag = fields[2];
        this.message = fields[3];
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date) + SEPARATOR + type
                + SEPARATOR + tag + SEPARATOR + message;
    }
}
