package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.sdk.vehiclemanager.InternalVehicle;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleEventListener;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Repeatedly notifies a VehicleEventListener with onAccessTimeout while a vehicle stays in its
 * start position and keeps producing scan updates. A scan update records its time and, if no loop
 * is running and the vehicle is in start position, starts one. Each round checks the position and
 * that the last scan is under 8000 ms old, then calls the listener at once and arms a 6500 ms
 * timer for the next round. For example, with one scan at t=0, calls happen at 0 and 6500. At
 * 13000 the last scan is 13000 ms old, so the loop stops. lastScanNanos and taskRunning are shared
 * between the scan callback and the timer thread, and access to them is synchronized on the
 * watcher.
 */
public class AccessTimeoutWatcher {
    static final String TAG = "InBlue.AccessEvent";

    private static final int REPEAT_DELAY_MS = 6500;
    private static final int MAX_WINDOW_MS = 8000;

    private final VehicleEventListener listener;
    private InternalVehicle vehicle;
    private Disposable timeoutDisposable;
    /**
     * Keeps scan updates from starting a second loop while one is already repeating.
     */
    private boolean taskRunning = false;
    /**
     * System.nanoTime is monotonic, so the age check is not affected by wall-clock changes.
     */
    private long lastScanNanos = 0;

    public AccessTimeoutWatcher(VehicleEventListener listener, InternalVehicle vehicle) {
        this.listener = listener;
        this.vehicle = vehicle;
        // Subscribing in the constructor means the vehicle must already provide its scan
        // observable when the watcher is built.
        subscribeToScanUpdates();
    }

    private void subscribeToScanUpdates() {
        vehicle.getScanObservable()
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        synchronized (AccessTimeoutWatcher.this) {
                        // Every scan refreshes the timestamp, even while a loop is running; this
                        // is what keeps an active loop alive past the 8000 ms window.
                        lastScanNanos = System.nanoTime();
                        if (!taskRunning) {
                            if (isOnStartPosition()) {
                                LogManager.d(TAG, "vehicle onScanUpdate: starting the task");
                                taskRunning = true;
                                scheduleAccessTask();
                            }
                        }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.e(TAG, "onScanUpdate Error" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private Observer<Long> createTimeoutObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Stored so that onNext can dispose the finished timer before the next round arms
                // a new one.
                timeoutDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                LogManager.d(TAG, "AccessEvent timeoutObserver onNext");
                timeoutDisposable.dispose();
                scheduleAccessTask();
            }

            @Override
            public void onError(Throwable e) {
                LogManager.d(TAG, "AccessEvent timeoutObserver onError: " + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Synchronized because it runs both from the scan callback and from the timer thread.
     */
    private synchronized void scheduleAccessTask() {
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastScanNanos);

        if (isOnStartPosition() && elapsedMillis < MAX_WINDOW_MS) {
            // The timer is armed before the listener call, so the next round is already scheduled
            // while the listener runs.
            createTimer()
                    .subscribe(createTimeoutObserver());
            listener.onAccessTimeout(vehicle);
        } else {
            // Clearing the flag lets the next scan taken in start position restart the loop.
            taskRunning = false;
        }
    }

    private Observable<Long> createTimer() {
        return Observable.timer(REPEAT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private boolean isOnStartPosition() {
        return vehicle.isOnStartPosition();
    }

}
