/*
 * Static logger that mirrors messages to Logcat and appends them as lines to a single log file.
 * Each level method formats an entry and pushes it into a serialized subject. After init, one
 * LogWriter, fed through a 500 ms buffer on the io scheduler, appends each batch to the file.
 * isLogEnabled selects both Logcat mirroring and the file location: the external cache dir when
 * true, the private files dir otherwise; reads, deletion and the size check follow the same
 * choice. init must run first, since every level method does nothing while no context is set.
 */
package com.jallazo.inblue.utils.sdk.LogManager;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.UnicastSubject;
import io.reactivex.subjects.Subject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LogManager {

    /**
     * The limit is in kilobytes and is compared with the file length divided by 1024, so init
     * deletes files above 5120 KB.
     */
    private static final int FILE_SIZE_MAX = 5120;
    private static final TimeUnit BUFFER_TIME_UNIT = TimeUnit.MILLISECONDS;
    private static final long BUFFER_PERIOD = 500;
    private static final String LOG_FILE_NAME = "inBlue-logs.csv";
    private static final String TAG = LogManager.class.getSimpleName();

    /**
     * Also selects the file location. Changing it after init makes later writes, reads and
     * deletions use the other directory.
     */
    public static boolean isLogEnabled   = false;
    
    /**
     * Only errors are written by default; init with logging enabled turns every level on.
     */
    private static boolean _isWriteDebugEnabled = false;
    private static boolean _isWriteErrorEnabled  = true;
    private static boolean _isWriteInfoEnabled = false;
    private static boolean _isWriteVerboseEnabled = false;
    private static boolean _isWriteWarningEnabled = false;
    private static Context _context = null;
    private static boolean _isLogWriterStarted = false;
    /**
     * Serialized, so levels may be called from any thread. A UnicastSubject holds messages only
     * until its single subscriber has received them.
     */
    private static Subject<String> logs = UnicastSubject.<String>create().toSerialized();

    /**
     * Write debug log.
     * @param tag The Log Tag.
     * @param msg The Log Message.
     */
    public static void d(String tag, String msg) {
        // Returns silently when the level is off or init has not set a context, so nothing is
        // queued before init.
        if (!_isWriteDebugEnabled || (_context == null)) {
            return;
        }

        if(isLogEnabled) Log.d(tag, msg);

        try {
            Date date = new Date();
            // Type codes are bit flags that readLastLogs masks against: 1 error, 2 warning, 4
            // debug, 8 info, 16 verbose. If LogFormat throws IllegalArgumentException, the trace
            // is printed and the entry is dropped.
            LogFormat logFormat = new LogFormat(date, 4, tag, msg);
            write(logFormat.toString());
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write error log.
     *
     * @param tag The Label Tag.
     * @param msg The Label Message.
     */
    public static void e(String tag, String msg) {
        if (!_isWriteErrorEnabled || (_context == null)) {
            return;
        }

        if(isLogEnabled) Log.e(tag, msg);

        try {
            Date date = new Date();
            LogFormat logFormat = new LogFormat(date, 1, tag, msg);
            write(logFormat.toString());
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write error with exception log.
     *
     * @param tag The Label Tag.
     * @param msg The Label Message.
     * @param e The Label Exception.
     */
    public static void e(String tag, String msg, Exception e) {
        if (!_isWriteErrorEnabled || (_context == null)) {
            return;
        }

        // The exception reaches only Logcat; the file entry records just the message.
        if(isLogEnabled) Log.e(tag, msg, e);

        try {
            Date date = new Date();
            LogFormat logFormat = new LogFormat(date, 1, tag, msg);
            write(logFormat.toString());
        } catch(IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    private static int getFileSize() {
        String fileName = LOG_FILE_NAME;

        return (isLogEnabled) ? getVisibleFileSize(fileName) : getHiddenFileSize(fileName);
    }

    private static int getHiddenFileSize(String fileName) {
        File file = _context.getFilesDir();
        File target = new File(file, fileName);

        // Length in whole kilobytes, truncated; a missing file has length 0.
        return Integer.parseInt(String.valueOf(target.length() / 1024));
    }

    private static int getVisibleFileSize(String fileName) {
        File file = _context.getExternalCacheDir();
        File target = new File(file, fileName);

        return Integer.parseInt(String.valueOf(target.length() / 1024));
    }

    /**
     * Write info log.
     *
     * @param tag The Label Tag.
     * @param msg The Label Message.
     */
    public static void i(String tag, String msg) {

        if (!_isWriteInfoEnabled || (_context == null)) {
            return;
        }

        if(isLogEnabled) Log.i(tag, msg);

        try {
            Date date = new Date();
            LogFormat logFormat = new LogFormat(date, 8, tag, msg);
            write(logFormat.toString());

        } catch (IllegalArgumentException e) {
            e.printStackTrace();

        }
    }

    public static void init(Context context, boolean isLogEnabled) {
        _context = context;
        LogManager.isLogEnabled = isLogEnabled;

        // Enabling logging forces all five levels on; a later setConfiguation call can narrow them
        // again.
        if(isLogEnabled) {
            _isWriteErrorEnabled = true;
            _isWriteWarningEnabled = true;
            _isWriteDebugEnabled = true;
            _isWriteInfoEnabled = true;
            _isWriteVerboseEnabled= true;
        }

        // The size limit is checked only here, so the file can grow past it until the next init.
        // Deletion uses the directory chosen by the flag just set.
        if(getFileSize() > FILE_SIZE_MAX) removeFile();
        // Only the first call subscribes a LogWriter.
        initLogWriter();
    }

    private static void initLogWriter() {
        if (_isLogWriterStarted) return;
        _isLogWriterStarted = true;
        // buffer emits a list every 500 ms, including empty lists, which the file writers skip.
        // Entries pushed before this subscription are held by the UnicastSubject and delivered
        // once it subscribes.
        logs
                .buffer(BUFFER_PERIOD, BUFFER_TIME_UNIT)
                .subscribeOn(Schedulers.io())
                .subscribe(new LogWriter());
    }

    private static BufferedReader readFromHiddenFile(String fileName) {
        BufferedReader bufferedReader = null;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = _context.openFileInput(fileName);
            bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }

        return bufferedReader;
    }

    private static BufferedReader readFromVisibleFile(String fileName) {
        File file = _context.getExternalCacheDir();
        File target = new File(file, fileName);
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new FileReader(target));
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }

        return bufferedReader;
    }

    public static List<LogFormat> readLastLogs(int line, int type) {
        List<LogFormat> lastLogs = new ArrayList<>();
        List<LogFormat>  results = new ArrayList<>();
        BufferedReader bufferedReader = (isLogEnabled) ? readFromVisibleFile(LOG_FILE_NAME) : readFromHiddenFile(LOG_FILE_NAME);

        // A missing file yields a single info-typed NO_LOGS placeholder rather than an empty list.
        if (bufferedReader == null) {
            results.add(new LogFormat(new Date(), 8, "readLastLogs", "NO_LOGS"));
            return results;
        }

        try {
            String logLine;

            while((logLine = bufferedReader.readLine()) != null) {
                try {
                    LogFormat logFormat = new LogFormat(logLine);
                    // type is a mask, so 3 selects errors and warnings. Lines that fail to parse
                    // are skipped, and reading continues.
                    if ((logFormat.getType() & type) != 0) {
                        lastLogs.add(logFormat);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            bufferedReader.close();

            if(lastLogs.size() <= 0) {
                results.add(new LogFormat(new Date(), 8, "readLastLogs", "NO_LOGS"));
                return results;
            }

            return lastLogs.subList(Math.max(lastLogs.size() - line, 0), lastLogs.size());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an IOException while reading, giving an empty list.
        return results;
    }

    private static void removeFile() {
        String fileName = LOG_FILE_NAME;

        if (isLogEnabled) {
            removeVisibleFile(fileName);
        } else {
            removeHiddenFile(fileName);
        }
    }

    private static void removeHiddenFile(String fileName) {
        File file = _context.getFilesDir();
        File target = new File(file, fileName);

        target.delete();
    }

    private static void removeVisibleFile(String fileName) {
        File file = _context.getExternalCacheDir();
        File target = new File(file, fileName);

        target.delete();
    }

    /**
     *  Set configuration settings for logs.
     * @param wE TRUE log Error message.
     * @param wW TRUE log Warning message.
     * @param wD TRUE log Debug message.
     * @param wI TRUE log Info message.
     * @param wV TRUE log Verbose message.
     */
    public static void setConfiguation(boolean wE, boolean wW, boolean wD, boolean wI, boolean wV) {
        // Replaces all five level flags at once, overriding what init set. It touches neither
        // isLogEnabled nor the context.
        _isWriteDebugEnabled = wD;
        _isWriteErrorEnabled = wE;
        _isWriteInfoEnabled = wI;
        _isWriteVerboseEnabled = wV;
        _isWriteWarningEnabled = wW;
    }

    /**
     * Write verbose log.
     *
     * @param tag The Label Tag.
     * @param msg The Label Message.
     */
    public static void v(String tag, String msg) {
        if (!_isWriteVerboseEnabled || (_context == null)) {
            return;
        }

        if(isLogEnabled) Log.v(tag, msg);

        try {
            Date date = new Date();
            LogFormat logFormat = new LogFormat(date, 16, tag, msg);
            write(logFormat.toString());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write warning log.
     *
     * @param tag The Label Tag.
     * @param msg The Label Message.
     */
    public static void w(String tag, String msg) {

        if (!_isWriteWarningEnabled || (_context == null)) {
            return;
        }

        if(isLogEnabled) Log.w(tag, msg);

        try {
            Date date = new Date();
            LogFormat logFormat = new LogFormat(date, 2, tag, msg);
            write(logFormat.toString());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private static void write(String log) {
        // The line separator is added here, so the file writers append each string unchanged.
        logs.onNext(log + System.lineSeparator());
    }

    private static void writeToHiddenFile(String filename, final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (data == null || data.equals("")) return;
                FileOutputStream fos;
                try {
                    fos = _context.openFileOutput(filename, Context.MODE_APPEND);
                    fos.write(data.getBytes());
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void writeToHiddenFile(String fileName, List<String> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }

        // openFileOutput with MODE_APPEND writes into the app's private files directory, the same
        // place getFilesDir points to. try-with-resources closes the stream after the batch, and
        // write failures go only to Logcat.
        try (FileOutputStream fos = _context.openFileOutput(fileName, Context.MODE_APPEND)) {
            for (String log: logs) {
                fos.write(log.getBytes());
            }
        } catch(IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private static void writeToVisibleFile(String fileName, List<String> logs) {
        if (logs == null || logs.isEmpty()) {
            return;
        }

        File file = _context.getExternalCacheDir();
        File target = new File(file, fileName);

        // The true flag appends to the external cache file, creating it when absent.
        try (FileOutputStream fos = new FileOutputStream(target, true)) {
            for (String log: logs) {
                fos.write(log.getBytes());
            }
        } catch(IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Receives each buffered batch on the io scheduler and appends it to the file picked by
     * isLogEnabled at that moment.
     */
    private static class LogWriter implements Observer<List<String>> {

        @Override
        public void onComplete() {
            Log.i(TAG, "LogWriter onComplete()");
        }

        @Override
        public void onError(Throwable e) {
            // Under the Observer contract no further batches follow an error, and initLogWriter
            // does not subscribe again.
            Log.e(TAG, "LogWriter onError(), " + e.getMessage(), e);
        }

        @Override
        public void onNext(List<String> list) {
            if (isLogEnabled) {
                writeToVisibleFile(LOG_FILE_NAME, list);
            } else {
                writeToHiddenFile(LOG_FILE_NAME, list);
            }
        }

        @Override
        public void onSubscribe(Disposable d) {
            Log.i(TAG, "LogWriter onSubscribe()");
        }
    }
}
