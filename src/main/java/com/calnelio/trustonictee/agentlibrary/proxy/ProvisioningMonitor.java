/*
 * Tracks the outcome of one provisioning run reported through broadcast intents, held in a single
 * enum instance shared by the process. register attaches a receiver for progress, finished and
 * error actions. While listening is on, the receiver forwards progress values to its listener. On
 * finished or error broadcasts it sets finished, result and errorCode, which callers read through
 * the getters. startListening resets errorCode to -1 and stopListening clears finished, so a run
 * is bracketed by these two calls.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.calnelio.tee.agentlibrary.LogConfig;

enum ProvisioningMonitor {
    INSTANCE;
    private static final String TAG = "ProvisioningReceiver";
    /**
     * Set by the receiver when a finished or error broadcast arrives. Only stopListening clears
     * it, so startListening alone does not reset the flag left by a previous run.
     */
    private transient boolean finished;
    private transient ProvisioningResult result = ProvisioningResult.SUCCESS;
    /**
     * Holds the error extra of the last error broadcast, or NO_ERROR_CODE (-1). A finished
     * broadcast picks SUCCESS or FAILED by comparing this value against -1.
     */
    private transient int errorCode = -1;
    /**
     * Gates only the listener callbacks. The receiver updates finished, result and errorCode
     * whether or not this is on.
     */
    private boolean listening = false;
    private static final int NO_ERROR_CODE = -1;

    boolean getFinished() {
        return this.finished;
    }

    ProvisioningResult getResult() {
        return this.result;
    }

    int getErrorCode() {
        return this.errorCode;
    }

    synchronized void startListening() {
        this.listening = true;
        this.errorCode = NO_ERROR_CODE;
    }

    synchronized void stopListening() {
        this.listening = false;
        this.finished = false;
    }

    /**
     * Each call registers a separate receiver with the given context, so events reach every
     * listener registered this way.
     */
    void register(Context context, final ProgressListener listener) {
        // create a receiver, which listens to progress updates sent by RootPA
        final BroadcastReceiver updateHandler = new ProgressReceiver(listener);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE");
        filter.addAction("com.gd.mobicore.pa.service.PROVISIONING_FINISHED");
        filter.addAction("com.gd.mobicore.pa.service.PROVISIONING_ERROR");
        // register at android to notify this application for every provisioning event
        context.registerReceiver(updateHandler, filter);
    }

    /**
     * Simple interface used to notify listeners of the provisioning progress.
     */
    interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * A broadcast receiver which catches the provisioning events sent by RootPA: progress updates,
     * the end of provisioning and provisioning errors.
     */
    private class ProgressReceiver extends BroadcastReceiver {
        private final transient ProgressListener listener;

        ProgressReceiver(ProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (LogConfig.logEnabled) {
                Log.d(TAG, "Thread:" + Thread.currentThread().getName());
                Log.d(TAG, "Received progress update intent from RootPA.");
            }
            final String action = intent.getAction();

            if (action.equals("com.gd.mobicore.pa.service.PROVISIONING_FINISHED")) {
                // signal the caller that provisioning has finished
                finished = true;
                // no error occurred
                if (errorCode == NO_ERROR_CODE) {
                    result = ProvisioningResult.SUCCESS;
                } else {
                    result = ProvisioningResult.FAILED;
                }
                // A finished broadcast reports the fixed value 1000 rather than a value taken from
                // the intent.
                if (listener != null && listening) {
                    listener.onProgress(1000);
                }

            } else if (action.equals("com.gd.mobicore.pa.service.PROVISIONING_PROGRESS_UPDATE")) {
                // A missing state extra is reported to the listener as 0.
                final int state = intent.getIntExtra("com.gd.mobicore.pa.ifc.State", 0);
                if (listener != null && listening) {
                    listener.onProgress(state);
                }

            } else if (action.equals("com.gd.mobicore.pa.service.PROVISIONING_ERROR")) {
                // provisioning has been aborted with an error
                finished = true;
                result = ProvisioningResult.FAILED;
                // If the extra is absent, errorCode stays -1. A later finished broadcast then
                // recomputes result as SUCCESS; for example, an error without an extra followed by
                // finished ends with SUCCESS.
                errorCode = intent.getIntExtra("com.gd.mobicore.pa.ifc.Error", NO_ERROR_CODE);
                if (LogConfig.logEnabled) {
                    Log.e(TAG, "Provisioning Progress: RootPA returned error " + errorCode + ".");
                }
            }
        }
    }

    // Enum defining provisioning result
    enum ProvisioningResult {
        SUCCESS, FAILED
    }

}
