/*
 * Uploads stored log entries for one tenant in the background through WorkManager. initLogging
 * watches the logging table, and each emitted entry not already in flight becomes a one-time
 * LoggingWorker request that needs a network connection and is tagged so it can be cancelled as a
 * group. When a request succeeds, the observer deletes the entry by the timestamp the worker hands
 * back. The command timestamp is the identity used both for the in-flight list and for deletion.
 * The lifecycle owner bounds the process: its destruction disposes the query, cancels tagged work
 * and clears the list.
 */
package com.caltelix.mia.logging;

import android.database.Cursor;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.squareup.sqlbrite2.SqlBrite;
import com.caltelix.mia.db.DataBaseManager;
import com.caltelix.mia.model.CommandData;
import com.caltelix.mia.model.LoggingModel;
import com.caltelix.mia.utils.CrashUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoggingManager {
    public static final String TAG = LoggingManager.class.getSimpleName();
    public static final String LOG_TASK_REQUEST_TAG = "log_task_request_tag";

    /**
     * Volatile, so an instance published inside the lock is seen fully built by threads that read
     * it without the lock.
     */
    private static volatile LoggingManager instance = null;
    /**
     * Weak, so a finished owner can be collected; a cleared reference stops new scheduling.
     */
    private WeakReference<LifecycleOwner> activityRef;

    /**
     * Timestamps of entries already scheduled; this guards against enqueuing the same entry again
     * when the query emits before earlier work has deleted it.
     */
    private final List<Long> mLogsInProcess = new ArrayList<>();

    // private constructor
    private LoggingManager() {
    }

    /**
     * Main Static method which handle the singleton pattern implementation
     * @return LoggingManager instance
     */
    public static LoggingManager getInstance() {
        LoggingManager localInstance = instance;
        // Checked once without the lock and again inside it, so racing first callers create only
        // one instance.
        if (instance == null){
            synchronized (LoggingManager.class){
                localInstance = instance;
                if (instance == null){
                    instance = localInstance = new LoggingManager();
                }
            }
        }
        return localInstance;
    }

    public void initLogging(String clientId, String tenantId, LifecycleOwner activity) {
        Log.d(TAG, "init logging for tenant "+tenantId);
        // A later call replaces the owner reference for all following scheduling.
        activityRef = new WeakReference<>(activity);
        final DisposableObserver<SqlBrite.Query> subscription = DataBaseManager.getInstance().getQueryObservableForLogging(tenantId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<SqlBrite.Query>() {
                    @Override
                    public void onNext(SqlBrite.Query query) {
                        // The cursor is closed by try-with-resources, and any parse or scheduling
                        // failure is only printed.
                        try (Cursor cursor = query.run()) {
                            List<LoggingModel> entries = DataBaseManager.getInstance().parseLogEntriesFromCursor(cursor);
                            for (LoggingModel model : entries) {
                                scheduleSendNewLogEntry(clientId, model);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CrashUtil.parseThrowable(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        // cancel scheduled log tasks when the owner is destroyed
        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                Log.d(TAG, "Cancel scheduled log tasks");
                subscription.dispose();
                // The tag is shared by all requests, so this cancels log work scheduled by any
                // initLogging call, not only this owner's.
                WorkManager.getInstance().cancelAllWorkByTag(LOG_TASK_REQUEST_TAG);
                synchronized (mLogsInProcess) {
                    mLogsInProcess.clear();
                }
            }
        });
    }

    private void scheduleSendNewLogEntry(String clientId, LoggingModel entry) {
        synchronized (mLogsInProcess) {
            // The check and the add happen under one lock, so only the first of two entries with
            // the same timestamp is scheduled.
            if (!mLogsInProcess.contains(entry.getCommandData().getTimestamp()))
                mLogsInProcess.add(entry.getCommandData().getTimestamp());
            else
                return;
        }
        LifecycleOwner owner = activityRef.get();
        if (owner == null) {
            // With no owner the entry is unmarked again, so a later emission can schedule it.
            synchronized (mLogsInProcess) {
                mLogsInProcess.remove(Long.valueOf(entry.getCommandData().getTimestamp()));
            }
            return;
        }
        Log.d(TAG, "Schedule log sending for resource "+entry.getResourceId() + " command "+entry.getCommandData().getValue());
        CommandData commandData = entry.getCommandData();
        // Everything the worker needs travels as input data under the shared Constants keys, and
        // the timestamp is what comes back for deletion.
        Data inputData = new Data.Builder()
                .putString(Constants.REQUEST_PARAM_TENANT_ID, entry.getTenantId())
                .putString(Constants.REQUEST_PARAM_RESOURCE_ID, entry.getResourceId())
                .putString(Constants.JSON_PARAM_PROVIDER, commandData.getProvider())
                .putString(Constants.JSON_PARAM_VALUE, commandData.getValue())
                .putLong(Constants.JSON_PARAM_TIMESTAMP, commandData.getTimestamp())
                .putBoolean(Constants.JSON_PARAM_SUCCESSFUL, commandData.getSuccessful())
                .putString(Constants.PARAM_CLIENT_ID, clientId)
                .build();
        // Work waits until a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest logRequest = new OneTimeWorkRequest.Builder(LoggingWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .addTag(LOG_TASK_REQUEST_TAG)
                .build();
        WorkManager workManager = WorkManager.getInstance();
        workManager.enqueue(logRequest);
        // Observing with the owner ends observation when the owner is destroyed.
        workManager.getWorkInfoByIdLiveData(logRequest.getId())
                .observe(owner, mWorkObserver);
    }

    /**
     * One observer is shared by every request and ignores all other states, so a failed or
     * cancelled entry keeps its timestamp in mLogsInProcess until the owner is destroyed.
     */
    Observer<WorkInfo> mWorkObserver = new Observer<WorkInfo>() {
        @Override
        public void onChanged(WorkInfo workInfo) {
            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                Data outputData = workInfo.getOutputData();
                // The worker returns its input data as output on success, so this is the entry's
                // own timestamp; 0 is the fallback if it is missing.
                long timestamp = outputData.getLong(Constants.JSON_PARAM_TIMESTAMP, 0);
                DataBaseManager.getInstance().deleteLogEntry(timestamp);
                mLogsInProcess.remove(Long.valueOf(timestamp));
                Log.d(TAG, "Log sent for resource "+outputData.getString(Constants.REQUEST_PARAM_RESOURCE_ID) +" | command "+outputData.getString(Constants.JSON_PARAM_VALUE)+" | timestamp "+timestamp);
            }
        }
    };
}
