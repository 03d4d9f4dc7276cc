/*
 * Delivers SDK events to a caller-supplied list of ServiceListener objects, and runs posted tasks
 * one after another, all on a single background thread. Each dispatch method builds a broadcast
 * Runnable with the matching notify method and submits it straight to the executor. post instead
 * appends to pendingTasks. drainQueue starts the head task only when the idle flag can flip from
 * true to false, and the task's completion flips it back and drains again, so posted tasks chain
 * strictly in order. Because both paths share one thread, a broadcast and a posted task never run
 * at the same time. A broadcast submitted while posted tasks still wait in pendingTasks runs
 * before them.
 */
package com.jallazo.inblue.sdk.service;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.event.PairingResult;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The InBlue Dispatcher
 *
 */
public class InBlueDispatcher
{
    static final String TAG = "InBlue.Service";

    /**
     * Duration in milliseconds above which a broadcast logs a warning. A listener call that lasts
     * longer than one second triggers it.
     */
    private static final long BLOCKING_THRESHOLD_MS = 1000;

    /**
     * Tasks handed to post but not yet given to the executor. All access synchronizes on this
     * list, and drainQueue removes from index 0, so tasks leave in the order they were added.
     */
    private final List<Runnable> pendingTasks = new LinkedList<>();
    /**
     * True when no posted task is on the executor. drainQueue sets it to false just before
     * submitting, and the completion sets it back to true, so at most one posted task is
     * outstanding. The dispatch broadcasts never touch it.
     */
    private final AtomicBoolean idle = new AtomicBoolean(true);
    /**
     * A single worker thread, so everything submitted runs one at a time in submission order.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the constructor's list reference, not a copy. Broadcasts read it by index on the
     * executor thread without any lock.
     */
    final ArrayList<ServiceListener> listeners;

    InBlueDispatcher(ArrayList<ServiceListener> listeners) {
        this.listeners = listeners;
    }

    /**
     * Pairs a posted task with a completion that runs on the executor thread right after it. It is
     * this completion that releases the idle flag and pulls the next pending task.
     */
    private TaskWithCompletion wrapWithCompletion(Runnable task) {
        return new TaskWithCompletion(task, new Runnable() {
            @Override
            public void run() {
                // drainQueue set idle to false before submitting this task, so the swap back to
                // true is expected to succeed. If it fails, the mismatch is only logged and
                // draining still proceeds.
                if (!idle.compareAndSet(false, true) ) {
                    LogManager.e(TAG, "programming error, the callback should always run in execute state.");
                }
                // Starts the next pending task, if any. Without this call, a task posted while
                // another was running would sit until some later post.
                drainQueue();
            }
        });
    }

    /**
     * Builds the key status broadcast; every notify method below has the same shape. Listeners are
     * visited from the highest index down to 0. An exception from one listener is logged as a gone
     * client and the loop moves on.
     */
    private Runnable notifyKeyStatus(final InBlueLib.KeyStatus keyStatus) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onKeyLoading(): " + "beginBroadcast()");
                int i = listeners.size();
                long beforeNanos = 0;
                long afterNanos = 0;
                // Counting down from the size captured before the loop, so the listener at the
                // last index is called first.
                while (i > 0) {
                    i--;
                    try {
                        beforeNanos = System.nanoTime();
                        listeners.get(i).onKeyStatus( keyStatus );
                        afterNanos = System.nanoTime();
                    }
                    catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                // Both stamps are overwritten on each pass, so this measures a single call, not
                // the whole broadcast. Example: listeners at indices 2, 1 and 0 take 1500, 200 and
                // 300 ms. The stamps left are from index 0, so elapsedMs is 300 and no warning is
                // logged. With an empty list both stamps stay 0 and elapsedMs is 0.
                long elapsedMs = TimeUnit.MILLISECONDS.convert(afterNanos - beforeNanos, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onKeyLoading(): " + "finishBroadcast(): " + elapsedMs + "ms");
                if (elapsedMs > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }
    /**
     * Same broadcast as notifyKeyStatus, delivering the error to each listener's onError.
     */
    private Runnable notifyError(final InBlueLibError error) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onError(): beginBroadcast()");
                int i = listeners.size();
                long beforeNanos = 0;
                long afterNanos = 0;
                while (i > 0) {
                    i--;
                    try {
                        beforeNanos = System.nanoTime();
                        listeners.get(i).onError( error );
                        afterNanos = System.nanoTime();
                    }
                    catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long elapsedMs = TimeUnit.MILLISECONDS.convert(afterNanos - beforeNanos, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onError(): " + "finishBroadcast(): " + elapsedMs + "ms");
                if (elapsedMs > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    /**
     * Same broadcast pattern, passing the new state to onStateChanged.
     */
    private Runnable notifyStateChanged(final InBlueState state) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onStateHasChanged(): beginBroadcast()");
                int i = listeners.size();
                long beforeNanos = 0;
                long afterNanos = 0;
                while (i > 0) {
                    i--;
                    try {
                        beforeNanos = System.nanoTime();
                        listeners.get(i).onStateChanged( state );
                        afterNanos = System.nanoTime();
                    }
                    catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long elapsedMs = TimeUnit.MILLISECONDS.convert(afterNanos - beforeNanos, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onStateHasChanged(): " + "finishBroadcast(): " + elapsedMs + "ms");
                if (elapsedMs > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    /**
     * Same broadcast pattern, passing the vehicle whose pin code is requested.
     */
    private Runnable notifyPinCodeRequested(final VehicleView vehicleView) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onPinCodeRequested(): beginBroadcast()");
                int i = listeners.size();
                long beforeNanos = 0;
                long afterNanos = 0;
                while (i > 0) {
                    i--;
                    try {
                        beforeNanos = System.nanoTime();
                        listeners.get(i).onPinCodeRequested( vehicleView );
                        afterNanos = System.nanoTime();
                    }
                    catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long elapsedMs = TimeUnit.MILLISECONDS.convert(afterNanos - beforeNanos, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onPinCodeRequested(): " + "finishBroadcast(): " + elapsedMs + "ms");
                if (elapsedMs > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    /**
     * Same broadcast pattern for pairing results.
     */
    private Runnable notifyPairingEvent(final PairingResult pairingEvent) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onPairingEvent(): beginBroadcast()");
                int i = listeners.size();
                long beforeNanos = 0;
                long afterNanos = 0;
                while (i > 0) {
                    i--;
                    try {
                        beforeNanos = System.nanoTime();
                        listeners.get(i).onPairingEvent( pairingEvent );
                        afterNanos = System.nanoTime();
                    }
                    catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long elapsedMs = TimeUnit.MILLISECONDS.convert(afterNanos - beforeNanos, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onPairingEvent(): " + "finishBroadcast(): " + elapsedMs + "ms");
                if (elapsedMs > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    /**
     * Same broadcast pattern. Every listener receives the same list object.
     */
    private Runnable notifyUpdate(final List<VehicleView> vehicleViewList) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onUpdate(): " + "beginBroadcast()");
                int i = listeners.size();
                long beforeNanos = 0;
                long afterNanos = 0;
                while (i > 0) {
                    i--;
                    try {
                        beforeNanos = System.nanoTime();
                        listeners.get(i).onUpdate( vehicleViewList );
                        afterNanos = System.nanoTime();
                    }
                    catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long elapsedMs = TimeUnit.MILLISECONDS.convert(afterNanos - beforeNanos, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onUpdate(): " + "finishBroadcast(): " + elapsedMs + "ms");
                if (elapsedMs > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    /**
     * Hands at most one pending task to the executor. Example: post(A) then post(B) while A runs.
     * A's drain swaps idle to false and submits A, B's drain fails the swap and leaves B queued,
     * then A's completion sets idle to true and drains, submitting B.
     */
    private void drainQueue() {
        synchronized (pendingTasks) {
            // The emptiness check comes first, so an empty queue never flips idle to false and the
            // next post can still start. Doing the check, swap and removal under one lock stops
            // two callers from both starting a task.
            if ( !pendingTasks.isEmpty() && idle.compareAndSet(true, false)) {
                Runnable task = pendingTasks.remove(0);
                executor.execute(wrapWithCompletion(task));
            }
        }
    }

    /**
     * Same broadcast pattern, with no argument passed to onInitSuccess.
     */
    private Runnable notifyInitSuccess() {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(TAG, "onInitSuccess(): " + "beginBroadcast()");
                int i = listeners.size();
                long beforeNanos = 0;
                long afterNanos = 0;
                while (i > 0) {
                    i--;
                    try {
                        beforeNanos = System.nanoTime();
                        listeners.get(i).onInitSuccess();
                        afterNanos = System.nanoTime();
                    }
                    catch (Exception e) {
                        LogManager.w(TAG, "Client is gone");
                    }
                }
                long elapsedMs = TimeUnit.MILLISECONDS.convert(afterNanos - beforeNanos, TimeUnit.NANOSECONDS);
                LogManager.d(TAG, "onInitSuccess(): " + "finishBroadcast(): " + elapsedMs + "ms");
                if (elapsedMs > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }


    /**
     * Broadcasts bypass pendingTasks and the idle flag and go straight onto the executor. The
     * returned Future is dropped.
     */
    void dispatchInitSuccess() {
        executor.submit( notifyInitSuccess() );
    }


    void dispatchKeyStatus(InBlueLib.KeyStatus keyStatus) {
        executor.submit( notifyKeyStatus(keyStatus) );
    }

    void dispatchError(InBlueLibError libError) {
        executor.submit( notifyError(libError) );
    }

    void dispatchStateChanged(final InBlueState inBlueState) {
        executor.submit( notifyStateChanged(inBlueState) );
    }

    void dispatchPinCodeRequested(final VehicleView vehicleView) {
        executor.submit( notifyPinCodeRequested(vehicleView) );
    }

    void dispatchPairingEvent(PairingResult pairingEvent) {
        executor.submit( notifyPairingEvent(pairingEvent) );
    }

    /**
     * Entry point for serialized work. The task is added under the lock, then drainQueue is called
     * after the lock is released. drainQueue takes the same lock again, so adds keep their order
     * whichever thread calls.
     */
    public void post(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task) ;
        }
        drainQueue();
    }

    void dispatchUpdate(List<VehicleView> vehicleViewList) {
        executor.submit( notifyUpdate(vehicleViewList) );
    }

    /**
     * Runs a task and then its completion, catching Exception from each one separately so that a
     * failure in one still lets the executor thread continue.
     */
    static class TaskWithCompletion implements Runnable {
        private final Runnable task;
        private final Runnable completion;

        public TaskWithCompletion(Runnable task, Runnable completion) {
            this.task = task;
            this.completion = completion;
        }

        @Override
        public void run() {
            // The finally block runs the completion even when the task throws. Without it, idle
            // would stay false and no later posted task would ever start.
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Send notification that executor is available
                try {
                    completion.run();
                } catch (Exception e) {
                    e.printStackTrace();
                };
            }
        }
    }
}
