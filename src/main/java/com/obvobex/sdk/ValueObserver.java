/*
 * Polls a value at a fixed interval until it changes or a time limit passes, calling onChanged or
 * onExpired once and then stopping. Subclasses supply fetchValue and the two callbacks. Each poll
 * runs through a DelayedAction on the main thread. Running observers are kept in a static registry
 * so stopAll can cancel them together.
 */
package com.obvobex.sdk;

import java.util.Date;
import java.util.Hashtable;

abstract class ValueObserver<T extends Comparable> {
    ValueObserver(int durationMillis, int intervalMillis) {
        MIBLog.logEnter(TAG);

        this.intervalMillis = intervalMillis;
        this.durationMillis = durationMillis;
    }

    private void start() {
        registry.put(this.hashCode(), this);

        startDate = new Date();
        expiryDate = MIBHelpers.addMillisecondsToDate(startDate, durationMillis);

        // The baseline is taken at start, so only changes after start are reported.
        lastValue = fetchValue();

        delayedAction = new DelayedAction(new Task2() {
            @Override
            public void run() {
                Date now = new Date();

                if (now.compareTo(expiryDate) > 0) {
                    onExpired();
                    ValueObserver.this.cancel();
                    return;
                }

                T value = fetchValue();

                T old = lastValue;
                lastValue = value;

                // If the value is unchanged (both null or equal), another poll is scheduled; any
                // difference reports the new value once and stops. With a duration of 10000 and an
                // interval of 1000 and no change, about ten polls happen before expiry.
                if (old == null && value == null || (old != null && old.equals(value))) {
                    delayedAction.reset();
                } else if (old == null && value != null || (old != null && !old.equals(value))) {
                    onChanged(value);
                    changed = true;
                    ValueObserver.this.cancel();
                }
            }
        }, intervalMillis);
    }

    static synchronized void stopAll() {
        if (registry == null) return;

        // Copied to an array first because cancel removes entries from the registry during the
        // loop.
        Object[] observers = registry.values().toArray();

        for (Object observer : observers) {
            ValueObserver valueObserver = (ValueObserver) observer;
            valueObserver.cancel();
        }
    }

    abstract void onChanged(T value);

    abstract T fetchValue();

    abstract void onExpired();

    boolean startIfNotRunning() {
        MIBLog.logEnter(TAG);

        // cancel does not clear delayedAction, so an observer that has been started once always
        // returns false here.
        if (delayedAction != null) {
            MIBLog.logInfo(TAG, "Already started");
            return false;
        }

        start();
        return true;
    }

    void cancel() {
        MIBLog.logEnter(TAG);

        registry.remove(Integer.valueOf(this.hashCode()));

        if (delayedAction != null) {
            delayedAction.cancel();
        } else {
            MIBLog.logError(TAG, "_delayedAction is null, cannot cancel it.");
        }
    }

    private boolean changed;
    // When to trigger the expired callback?
    private Date expiryDate;
    private int durationMillis;
    private int intervalMillis;
    // Last observed value.
    // Used to compare the current value, and trigger the changed callback according to that comparison.
    private T lastValue;
    private Date startDate;
    private DelayedAction delayedAction;
    static Hashtable<Integer, ValueObserver> registry = new Hashtable<Integer, ValueObserver>();

    private static final String TAG = "MIBObserver";
}
