/*
 * Writes log lines to MIBLog.txt in the app's external files directory through one shared
 * instance. open must be called first to create the writer; until then, or if open failed, write
 * does nothing. Each line is a timestamp, a one-letter level, the tag and the message separated by
 * slashes. Any stack trace follows, and the output is flushed right away.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class FileLogger {
    Context context;

    private FileLogger() {
    }

    /**
     * Maps android.util.Log priorities to their one-letter codes; an unknown value prints as its
     * number, so 10 becomes "10".
     */
    private static String levelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return String.valueOf(level);
        }
    }

    static synchronized FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
        }
        return instance;
    }

    void open(Context context) {
        this.context = context;

        try {
            File extDir = this.context.getExternalFilesDir(null); // app-specific external files directory
            if (extDir == null) {
                Log.e("MIBLogFile", "No external files dir defined");
                return;
            }

            if (!extDir.exists()) {
                extDir.mkdir();
            }

            File logFile = new File(extDir.getPath() + File.separator + "MIBLog.txt");
            long sizeInBytes = logFile.length();
            // Integer division rounds down, so the file is truncated only once it reaches 6 MiB; a
            // 5.9 MiB file gives 5 and is still appended to.
            long sizeInMo = (sizeInBytes / (1024 * 1024));
            boolean newFile = true;

            if (sizeInMo > 5) {
                newFile = false;
                Log.d("MIBLogFile", "Log file size (" + sizeInBytes + " Mo) is exceeding 5 Mo => clean it");
            }

            // The second argument is the append flag: true keeps the existing content, false
            // truncates the file.
            FileWriter fw = new FileWriter(logFile, newFile);
            BufferedWriter bw = new BufferedWriter(fw);
            writer = new PrintWriter(bw);
        } catch (Exception ex) {
            Log.e("/MIB/MIBLogFile", "Cannot create MIBLog file: " + ex.toString(), ex);
        }
    }

    void close() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (Exception ex) {
            Log.e("/MIB/MIBLogFile", "cannot close MIBLog file: " + ex.toString(), ex);
        }
    }

    void write(int level, String tag, Object message, Throwable logThrowable) {
        if (writer == null) {
            return;
        }

        // Built on each call because SimpleDateFormat instances are not thread-safe, so a shared
        // one would need locking.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
        String date = dateFormat.format(new Date());

        try {
            writer.printf("%s/%s/%s/%s\n", date, levelName(level), tag, message);

            if (logThrowable != null) {
                logThrowable.printStackTrace(writer);
            }

            writer.flush();
        } catch (Exception ex) {
            Log.e("/MIB/MIBLogFile", "Error while writing into file: " + ex.toString());
        }
    }

    private PrintWriter writer;
    private static FileLogger instance;
}
