/*
 * Runs a Runnable once on the main thread after a fixed delay, using a Handler bound to the main
 * Looper. It keeps the task and delay so the run can be cancelled, posted again or rescheduled.
 * While a run is scheduled, the instance records itself in its registry under its handler's hash
 * code.
 */
package com.obvobex.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

class DelayedAction {
    DelayedAction(Runnable runnable, long delayInMs) {
        MIBLog.logEnter(TAG);

        if (registry == null) {
            registry = new Hashtable<Integer, DelayedAction>();
        }

        this.handler = new Handler(Looper.getMainLooper());
        this.task = runnable;
        this.delayMillis = delayInMs;

        this.handler.postDelayed(runnable, delayInMs);
        registry.put(this.handler.hashCode(), this);
    }

    void cancel() {
        MIBLog.logEnter(TAG);

        if (this.handler == null || this.task == null) {
            MIBLog.logVerbose(TAG, "_handler or _runnable null");
            return;
        } else {
            handler.removeCallbacks(this.task);
            registry.remove(Integer.valueOf(this.handler.hashCode()));
        }
    }

    void restart() {
        MIBLog.logEnter(TAG);

        // Posts without removing any pending copy, so calling this while the task is still queued
        // makes it run twice; reset avoids that.
        this.handler.postDelayed(this.task, this.delayMillis);

        if (!registry.contains(this.handler.hashCode()))
            registry.put(this.handler.hashCode(), this);
    }

    void reset() {
        MIBLog.logEnter(TAG);

        if (this.handler != null && this.task != null) {
            this.handler.removeCallbacks(this.task);
        }

        restart();
    }

    private long delayMillis;
    private Runnable task;
    private Handler handler;
    private Hashtable<Integer, DelayedAction> registry;

    private static String TAG = "MIBDelayedAction";
}
