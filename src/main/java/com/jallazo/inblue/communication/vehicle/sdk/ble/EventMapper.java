package com.jallazo.inblue.communication.vehicle.sdk.ble;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * The purpose of this class is to map received events to the corresponding {@link InBlueComLib.Error }.
 */
public class EventMapper {

    /** Maximum number of inconsequential timeout errors that can occur before attempting to reboot */
    private static final int MAX_TIMEOUT_ERRORS = 4;

    /** Delay before we attempt to recover from a timeout errors through a reboot. */
    private static final int REBOOT_MS = 20000;


    /** Classname, used for logging */
    private String tag = "InBlueC." + getClass().getSimpleName();

    /** Number of timeouts */
    private int         timeoutCount = 0;
    /**
     * Handle of the reboot timer subscription. It is null until the first OS_CONNECTION_ERROR arms
     * the timer, and it is disposed by reset() or when the timer fires.
     */
    private Disposable  timeoutDisposable;
    /**
     * Set once the REBOOT_MS timer has elapsed. It stays true until reset(), so every later
     * OS_CONNECTION_ERROR is escalated.
     */
    private boolean     timeoutFired;
    /**
     * setConnectionStatus must be called before any TIMEOUT_OCCURRED is handled, because
     * handleError reads this field with equals().
     */
    InBlueComLib.ConnectionStatus connectionStatus;

    /** Initializes all member variables  */
    public EventMapper() {
        super();
        reset();
    }

    /**
     * Resets all member variables
     */
    private synchronized void reset() {
        // Disposing the pending timer keeps it from setting timeoutFired after a success has
        // already cleared the state.
        if (timeoutDisposable != null)
            timeoutDisposable.dispose();
        timeoutFired  = false;
        timeoutCount  = 0;
    }

    /**
     * Observer which marks the reboot timer as fired.
     *
     * @see #createRebootTimer()
     */
    private Observer<Long> createTimerObserver() {
        return new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        timeoutDisposable = d;
                    }
                    @Override
                    public void onNext(Long tick) {
                        onTimerFired(tick);
                    }
                    @Override
                    public void onError(Throwable e) {
                    }
                    @Override
                    public void onComplete() {
                    }

                    @SuppressWarnings("WeakerAccess")
                    public void onTimerFired(long tick) {
                        // Disposed after its single tick so the subscription reads as finished.
                        // From here on, timeoutFired decides the outcome and the timer is not
                        // re-armed.
                        synchronized (EventMapper.this) {
                            if (timeoutDisposable.isDisposed())
                                return;
                            timeoutDisposable.dispose();
                            timeoutFired  = true;
                        }
                    }
        };
    }

    /**
     * Returns an observable that waits for a predetermined amount of time.
     *
     * @return an observable that waits for a predetermined amount of time.
     */
    private Observable<Long> createRebootTimer()
    {
        // Emits one value after 20000 ms and then completes.
        return Observable.timer(REBOOT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Based on the error object, returns the error to be passed on.
     *
     * @param error the error object
     * @return the error to forward to the application
     */
    public synchronized InBlueComLib.Error handleError(InBlueComLib.Error error) {

        // Errors not listed here are returned unchanged.
        switch (error) {
            case NO_ERROR:
                reset();
                break;

            case TIMEOUT_OCCURRED:

                // Only count timeout errors while connecting
                if (!connectionStatus.equals(InBlueComLib.ConnectionStatus.CONNECTING))
                    break;
                // Pre-increment with a limit of 4: timeouts one to four while connecting pass
                // through, and the fifth and every later one until reset become REBOOT_NEEDED.
                if ((++timeoutCount > MAX_TIMEOUT_ERRORS)) {
                    error = InBlueComLib.Error.REBOOT_NEEDED;
                }
                break;

            // The first error arms a 20 s timer and is still returned as is, and so is every error
            // while the timer runs. Only errors after it fires become REBOOT_NEEDED.
            case OS_CONNECTION_ERROR:

                // The reboot timer has already fired
                if (timeoutFired)
                    error = InBlueComLib.Error.REBOOT_NEEDED;

                // Nothing scheduled, yet another error in the sequence: (re)arm the reboot timer
                else if (timeoutDisposable == null || timeoutDisposable.isDisposed()) {
                    createRebootTimer().subscribe(createTimerObserver());
                }
                break;
        }
        return error;
    }

    /**
     * Provides the connection status, so that this state can be considered
     * when deciding whether to proceed.
     */
    public void setConnectionStatus(InBlueComLib.ConnectionStatus status) {
        connectionStatus = status;
        // Reaching AUTHENTICATED clears the counters and timer, the same as NO_ERROR does.
        if (connectionStatus.equals(InBlueComLib.ConnectionStatus.AUTHENTICATED))
            reset();
    }
}
