/*
 * Queues SDK log records in a local database and uploads them in batches of up to 100 rows as an
 * Android service, which can promote itself to a foreground service with a notification. recordLog
 * passes each record to the listener. When remote logging is on, it also stores non-verbose
 * records and, while the app is in foreground, schedules an alarm through the restarter.
 * onStartCommand loads the notification settings that enableBackgroundMode persisted, then builds
 * one batch and sends it. The request callbacks delete or revert that batch, update a persisted
 * failure counter and stop the service. onDestroy then decides whether to schedule another
 * attempt.
 */
package com.obvobex.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Service that uploads the locally stored logs to the remote log server. **/
public final class MIBRemoteLogService extends Service {

    /**
     * Single binder returned to every bind; its flag records whether background mode was off when
     * the bind happened.
     */
    private final LocalBinder binder = new LocalBinder();
    /**
     * Stays -1 until enableBackgroundMode or loadNotificationSettings sets a resource id.
     */
    static int notificationIconId = -1;
    /**
     * Notification texts are kept in static fields and also persisted, so a service instance
     * created later in a new process can reload them.
     */
    static String notificationChannelTitle, notificationTitle, notificationMessage;
    /**
     * Static copy of the persisted flag; loadNotificationSettings overwrites it from shared
     * settings on each start and destroy.
     */
    static boolean backgroundEnabled = false;
    static boolean startedAsForeground = false;
    /**
     * Holds the most recent upload request and is replaced on each sendBatch.
     */
    static LogDnaRequest logRequest;

    /**
     * Turns on background uploads: stores the icon and texts in static fields, persists them for
     * later service instances and clears the persisted failure counter.
     */
    static void enableBackgroundMode(Context context, int resourceId, String notifChannelTitle,
                                     String notifTitle, String notifMessage) {
        MIBLog.logDebug(TAG, "The remote log background mode is enabled", false);
        backgroundEnabled = true;
        notificationIconId = resourceId;
        notificationChannelTitle = notifChannelTitle;
        notificationTitle = notifTitle;
        notificationMessage = notifMessage;
        // Must run after the assignments above, because it writes the static fields rather than
        // the parameters.
        MIBRemoteLogService.storeNotificationSettings(context);
        resetErrorCount();
    }

    /**
     * Writes each setting as a string, the icon id through concatenation (for example -1 becomes
     * "-1"); a failing write is logged and the keys after it are not written.
     */
    private static void storeNotificationSettings(Context context) {
        try {
            SharedSecureSettings.init(context);
            SharedSecureSettings.putString("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED",
                    backgroundEnabled ? "true" : "false");
            SharedSecureSettings.putString("MIB_BKG_LOG_SERVICE_NOTIFICATION_ICON_ID",
                    notificationIconId + "");
            SharedSecureSettings.putString("MIB_BKG_LOG_SERVICE_NOTIFICATION_CHANNEL_TITLE_ID",
                    notificationChannelTitle);
            SharedSecureSettings.putString("MIB_BKG_LOG_SERVICE_NOTIFICATION_TITLE_ID",
                    notificationTitle);
            SharedSecureSettings.putString("MIB_BKG_LOG_SERVICE_NOTIFICATION_MSG",
                    notificationMessage);
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot store shared settings", e, false);
        }
    }

    /**
     * Reads the persisted flag rather than the static field; a missing value or a read failure
     * yields false.
     */
    static boolean isBackgroundEnabled() {
        boolean isBackgroundEnabled = false;
        try {
            isBackgroundEnabled = "true".equals(SharedSecureSettings.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED"));
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot read backgroundServiceIsEnabled from shared settings", e, false);
        }
        return isBackgroundEnabled;
    }

    /**
     * Returns the persisted number of failed uploads, or 0 when the key is absent or cannot be
     * read.
     */
    static int getErrorCount() {
        int errorCount = 0;
        try {
            Integer errorCountSettings = SharedSecureSettings.getInteger("REMOTE_LOG_ERR_CNT");
            return errorCountSettings == null ? errorCount : errorCountSettings;
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot get remote log error count ", false);
        }
        return errorCount;
    }

    /**
     * Read-modify-write of the counter, so a stored 3 becomes 4; if the write fails, the stored
     * value stays 3.
     */
    static void incrementErrorCount() {
        int errorCount = getErrorCount();
        errorCount++;
        try {
            SharedSecureSettings.putInt("REMOTE_LOG_ERR_CNT", errorCount);
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot increase remote log error count", false);
        }
    }

    /**
     * Called after a successful upload and whenever background mode is enabled.
     */
    static void resetErrorCount() {
        try {
            SharedSecureSettings.putInt("REMOTE_LOG_ERR_CNT", 0);
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot reset remote log error count", false);
        }
    }

    static String TAG = "MIBRemoteLogService";

    /**
     * Bound clients reach this running instance through getService.
     */
    class LocalBinder extends Binder {
        boolean isDisabledAtBind;

        MIBRemoteLogService getService() {
            return MIBRemoteLogService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The binder is shared, so each bind overwrites the flag with the background state at that
        // moment.
        binder.isDisabledAtBind = !backgroundEnabled;
        return binder;
    }

    @Override
    public void onCreate() {
        final String tag = "/MIB/" + TAG;

        // Logging is set up before anything else logs; if setup fails, the method returns without
        // the debug line.
        if (getBaseContext() != null) {
            try {
                /* Ensure that the logging is correctly initialized before the log processing */
                MIBManager.getInstance().initLogging(getBaseContext());
            } catch (MIBException e) {
                Log.e(tag, "onCreate: fail to initLog", e);
                return;
            }
        }

        Log.d(tag, "Instantiate service");
    }

    @Override
    public void onDestroy() {
        try {

            // Initializes logging before the log calls below, as onCreate does.
            if (getBaseContext() != null) {
                MIBManager.getInstance().initLogging(getBaseContext());
            }

            MIBLog.logDebug(TAG, "onDestroy", false);
            // Refreshes backgroundEnabled from storage, so the decision below uses the persisted
            // flag and not a stale static value.
            loadNotificationSettings();

            boolean hasLogsToSend = false;
            // Pending rows are only counted in background mode; otherwise hasLogsToSend stays
            // false.
            if (backgroundEnabled) {
                hasLogsToSend =  RemoteLogDb.getInstance().hasEntries();
                if (!hasLogsToSend) {
                    MIBLog.logDebug(TAG, "Has no log to send", false);
                }
            }

            // Counts as foreground only when the app is visible and the device is neither locked
            // nor idle.
            boolean isAppInForeground = MIBHelpers.isAppInForeground(this) &&
                    !MIBHelpers.isDeviceLockedOrIdle(this);
            boolean logsAwaited = backgroundEnabled && MIBManager.getInstance().isRemoteLogEnabled() && hasLogsToSend;

            // An alarm is scheduled when the user is in the app, or when background mode, remote
            // logging and pending rows all hold; a backgrounded app with no pending rows gets
            // none.
            if (isAppInForeground || logsAwaited) {
                if (isAppInForeground) {
                    MIBLog.logDebug(TAG, "Since the app is in foreground, schedule a new attempt.", false);
                } else {
                    MIBLog.logDebug(TAG, "Since app is not in foreground and all logs aren't already, schedule a new attempt.", false);
                }
                new MIBRemoteLogServiceRestarter(this).scheduleAlarm();
            } else {
                MIBLog.logDebug(TAG, "Since the app is down or in background or device is locked and " +
                        "no more logs are awaited or the background log is disabled, do not relaunch the log service.", false);
            }

            // Closed only after hasEntries has been read above.
            RemoteLogDb.getInstance().close();

        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot check if has log to send", e, false);
        } finally {
            // The finally block keeps super.onDestroy running even when the checks throw.
            super.onDestroy();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        MIBLog.logDebug(TAG, "onStartCommand => id: " + startId, false);
        loadNotificationSettings();
        SharedSecureSettings.remove("MIB_BKG_LOG_RESTART_TIME");
        // Promotes to foreground only in background mode while the user is not actively in the
        // app; the notification channel API needs Android O or later, so older versions run as a
        // plain started service.
        if (backgroundEnabled && (!MIBHelpers.isAppInForeground(this) || MIBHelpers.isDeviceLockedOrIdle(this))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundNotification();
            }
        } else {
            MIBLog.logDebug(TAG, "Start a background service", false);
        }
        handleLogRequest(intent);
        // START_STICKY lets the system recreate the service after it is killed; the intent may
        // then be null, and handleLogRequest does not read it.
        return START_STICKY;
    }

    /**
     * Reloads the static settings from storage; when the flag is off, it returns early and leaves
     * the icon and texts unchanged.
     */
    void loadNotificationSettings() {
        try {
            backgroundEnabled = "true".equals(SharedSecureSettings.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED"));
            if (!backgroundEnabled) {
                return;
            }
            // A missing icon keeps the previous notificationIconId, which is -1 in a fresh
            // process.
            Integer iconId = SharedSecureSettings.getInteger("MIB_BKG_LOG_SERVICE_NOTIFICATION_ICON_ID");
            if (iconId != null) {
                notificationIconId = iconId;
            } else {
                MIBLog.logError(TAG, "Icon resource Id not found in shared settings " +
                        " => no icon displayed in notification", false);
            }
            notificationChannelTitle = SharedSecureSettings.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_CHANNEL_TITLE_ID");
            notificationTitle = SharedSecureSettings.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_TITLE_ID");
            notificationMessage = SharedSecureSettings.getString("MIB_BKG_LOG_SERVICE_NOTIFICATION_MSG");
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot read shared settings", e, false);
        }
    }

    /**
     * Creates a low-importance channel with a fixed id, using titles reloaded just before, and
     * posts the notification through startForeground. Creating a channel that already exists again
     * is allowed by Android.
     */
    void startForegroundNotification() {
        MIBLog.logDebug(TAG, "Start a foreground service", false);
        loadNotificationSettings();
        NotificationChannel chan = new NotificationChannel("com.obvobex.sdk.MIB_NOTIF_CHANNEL",
                notificationChannelTitle, NotificationManager.IMPORTANCE_LOW);

        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Without a notification manager, the service keeps running without a foreground
        // notification.
        if (manager == null) {
            MIBLog.logError(TAG, "Cannot get NOTIFICATION_SERVICE", false);
            return;
        }
        manager.createNotificationChannel(chan);

        Notification.Builder notificationBuilder = new Notification.Builder(this, "com.obvobex.sdk.MIB_NOTIF_CHANNEL");
        Notification notification = notificationBuilder.setSmallIcon(notificationIconId)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .build();
        startForeground(6666003, notification);
    }

    /**
     * Posts one batch and leaves cleanup to the callbacks. On failure, they raise the error
     * counter and revert the rows to new for a later fetch. On success, they delete the sent rows
     * and clear the counter. Both paths call stopSelf, which leads to onDestroy and its
     * rescheduling decision.
     */
    void sendBatch(RemoteLogDb.LogEntries entries, JSONObject body) {
        ArrayList<String> tags = new ArrayList<>();
        tags.add("MIBSDK_ANDROID");
        tags.add("MIBSDK_ANDROID_4.6.8");

        // The anonymous subclass captures entries, so each callback acts on exactly the rows of
        // this batch.
        logRequest = new LogDnaRequest(this, tags) {
            @Override
            protected void onErrorResponse(MIBException error) {
                MIBLog.logError("MIBRequestPostLogDna", "Failed to send logs", error, false);
                MIBRemoteLogService.incrementErrorCount();
                try {
                    entries.revertAllToNew(MIBRemoteLogService.this.getBaseContext());
                } catch (MIBException e) {
                    MIBLog.logError("MIBRequestPostLogDna", "hasFailedToSend error", e, false);
                }
                MIBRemoteLogService.this.stopSelf();
            }

            @Override
            protected void onResponse(JSONObject response) throws JSONException {
                MIBLog.logDebug("MIBRequestPostLogDna", "Remote log successfully sent", false);
                try {
                    entries.deleteSent(MIBRemoteLogService.this.getBaseContext());
                } catch (MIBException e) {
                    MIBLog.logError("MIBRequestPostLogDna", "isSuccessfullySent error", e, false);
                }
                MIBRemoteLogService.resetErrorCount();
                MIBRemoteLogService.this.stopSelf();
            }
        };
        logRequest.launch(body, false);
    }

    /**
     * Fetches up to 100 rows and turns each one into a JSON line with its timestamp, level, the
     * app package from the device info, tag and text, and context metadata, then sends them. Any
     * exception reverts the fetched rows and stops the service.
     */
    void handleLogRequest(final Intent intent) {
        MIBLog.logDebug(TAG, "Processing push Log request", false);
        final int NB_OF_LINES_BY_REQ = 100;
        RemoteLogDb.LogEntries entries = null;
        try {
            RemoteLogDb.init(this);

            // Read the next 100 lines to send
            entries = RemoteLogDb.getInstance().fetchEntries(NB_OF_LINES_BY_REQ);

            // Build the request body
            JSONObject body = new JSONObject();
            JSONArray lines = new JSONArray();

            JSONObject deviceInfo = MIBHelpers.getDeviceInfoJson(getBaseContext());

            for (RemoteLogDb.LogEntry entry : entries.getEntries()) {
                JSONObject line = new JSONObject();
                line.put("timestamp", entry.getTimestamp());
                line.put("level", entry.getLevel());
                line.put("app", deviceInfo.get("APP_PKG_NAME"));
                // A tag "Net" with text "timeout" becomes "/Net/ timeout".
                line.put("line", String.format("/%s/ %s", entry.getTag(), entry.getText()));
                line.put("meta", entry.getCtxInfoJson());
                lines.put(line);
            }

            // An empty batch stops the service at once; with no pending rows, onDestroy then
            // schedules another attempt only if the app is in foreground.
            if (lines.length() != 0) {
                body.put("lines", lines);
                sendBatch(entries, body);
                MIBLog.logDebug(TAG, "Attempt to send all data to server", false);
            } else {
                // No log line to send. Stop the service.
                MIBLog.logDebug(TAG, "No log lines to send. Stop the service", false);
                stopSelf();
            }

        } catch (MIBException e) {
            MIBLog.logError(TAG, "Fail to process log", e, false);
            abortBatch(entries);
        } catch (JSONException e) {
            MIBLog.logError(TAG, "Failed to create json", e, false);
            abortBatch(entries);
        }
    }

    /**
     * entries is null when fetchEntries itself threw, and then nothing is reverted; the service
     * stops in either case.
     */
    private void abortBatch(RemoteLogDb.LogEntries entries) {
        if (entries != null) {
            try {
                entries.revertAllToNew(getBaseContext());
            } catch (MIBException e) {
                MIBLog.logError(TAG, "Cannot revert log entries", e, false);
            }
        }
        stopSelf();
    }

    /**
     * Initializes the database before scheduling an alarm with the given context.
     */
    static void scheduleLogRestart(Context context) {
        RemoteLogDb.init(context);
        MIBRemoteLogServiceRestarter restarter = new MIBRemoteLogServiceRestarter(context);
        restarter.scheduleAlarm();
    }

    /**
     * Receives every SDK log record, whatever its level.
     */
    static void recordLog(Context context, MIBLog.Level level, String tag, String log, Throwable throwable) {
        if (context == null) {
            return;
        }

        // Before processing remote logging, send the log directly to the listener
        final MIBListener listener = MIBManager.getInstance().getListener();
        // The listener sees every level, including verbose, even when remote logging is off.
        if (listener != null) {
            listener.onLog(level, tag, log, throwable);
        }

        if (!MIBManager.getInstance().isRemoteLogEnabled()) {
            return;
        } // The following algo is dedicated to remote logs

        // Verbose records are never stored and never trigger an upload.
        if (level == MIBLog.Level.VERBOSE) {
            return;
        } // Do not insert db / attempt to restart the service to upload logs into db


        RemoteLogDb.init(context);
        JSONObject logContext = MIBManager.getInstance().getLogContext();

        try {
            RemoteLogDb.getInstance().insert(level, tag, log, logContext, throwable);
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Fail to add log to db", e, false);
        }

        // In background, rows only accumulate here; rescheduling there is left to the service's
        // onDestroy.
        if (!MIBHelpers.isAppInForeground(context)) {
            return;
        } // Do not attempt to restart when the app is in background

        // Schedules when no restart is recorded, when the recorded one is further away than the
        // allowed delay, or when it is already past. With a 5000 ms delay, a restart due in 12000
        // ms gets a new alarm, while one due in 3000 ms is left alone.
        final long delay = MIBManager.Configuration.getDelayRemoteLogForeground();
        long currentTime = System.currentTimeMillis();
        Long restartTime = MIBRemoteLogServiceRestarter.getRestartTime();
        if (restartTime == null
                || restartTime - currentTime > delay
                || restartTime - currentTime < 0) {
            new MIBRemoteLogServiceRestarter(context).scheduleAlarm();
        }
    }
}
