/*
 * Tracks one device's range and connection status by combining transport-protocol events from an
 * attached connection, BLE on/off states from the scanner, and a one-second polling timer that
 * measures time since the last activity. Connection events map directly to a status, while the
 * timer escalates silence first to a busy signal and then to out of range. Status changes are
 * written onto the device and, in most paths, republished on the device stream. The device,
 * timestamp, busy flag and subscriptions are shared by the timer callbacks, the event observer and
 * the public methods. A caller attaches a connection and calls startRangeTimer once the device is
 * seen.
 */
package com.jallazo.inblue.communication.vehicle.sdk.device;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ble.scanning.BleState;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

/**
 * Device Status Monitor allows publishing changes of a device's status reactively.
 */
public class DeviceStatusMonitor {

    /**
     * Silence, in milliseconds, after which a device that is not in connection is flagged busy
     * once; the long threshold marks it out of range.
     */
    private final static int NOT_SEEN_SHORT_MS = 5000;
    private final static int NOT_SEEN_LONG_MS = 15000;
    private String tag = "InBlueC." + getClass()
                                           .getSimpleName();
    private InBlueDevice device;
    private Disposable timerSubscription;
    private Disposable tpEventsSubscription;
    /**
     * True once the short threshold has fired a busy signal; resetActivityTimestamp clears it, so
     * the signal is emitted at most once per silent stretch.
     */
    private boolean communicationBusy;
    private boolean bleEnabled;
    private DeviceScan scanner;
    /**
     * Comes from System.nanoTime, so only differences against it carry meaning.
     */
    private long lastActivityNanos;

    private PublishSubject<InBlueDevice> deviceSubject = PublishSubject.create();
    private PublishSubject<Boolean> busySubject = PublishSubject.create();

    public DeviceStatusMonitor(final InBlueDevice device, final DeviceScan scanner) {
        this.communicationBusy = false;
        this.bleEnabled = true;
        resetActivityTimestamp();
        this.device = device;
        this.scanner = scanner;
        // Subscribes to BLE states right away, so the scanner passed in must not be null.
        observeBleState();
    }

    /**
     * Connection-side events map to IN_CONNECTION, a clean disconnect or receive timeout keeps the
     * device IN_RANGE, an OS connection error means NOT_IN_RANGE, and any other event falls to
     * UNAVAILABLE.
     */
    private InBlueDevice.Status mapEventToStatus(final InBlueConnection.TransportProtocolEvent event) {
        switch (event) {
            case PAIRED:
                return InBlueDevice.Status.IN_CONNECTION;
            case CONNECTING:
                return InBlueDevice.Status.IN_CONNECTION;
            case CONNECTED:
                return InBlueDevice.Status.IN_CONNECTION;
            case DISCONNECTED:
                return InBlueDevice.Status.IN_RANGE;
            case RCV_PACKET_TIMEOUT:
                return InBlueDevice.Status.IN_RANGE;
            case OS_CONNECTION_ERROR:
                return InBlueDevice.Status.NOT_IN_RANGE;
            default:
                return InBlueDevice.Status.UNAVAILABLE;

        }
    }

    /**
     * Called by the timer only after more than a second of silence. Example: at 6000 ms with no
     * connection, the busy flag flips and true is published once; ticks at 7000 and 8000 ms emit
     * nothing; at 15000 ms the device becomes NOT_IN_RANGE and the timer stops. While the status
     * is IN_CONNECTION the timestamp is reset instead, so silence never builds up.
     */
    private void onNotSeen(long notSeenMs) {
        // Communication is still in progress, reset the timer
        final boolean communicationIsBusy = InBlueDevice.Status.IN_CONNECTION.equals(getCurrentStatus());
        if (!communicationIsBusy) {
            scanner.isScanLimitReached();
        }
        LogManager.d(tag, "Device with Cidpu "
            + (device != null ? device.getCidpu() : "")
            + " (Not seen for "
            + notSeenMs
            + "ms) and communicationIsBusy = "
            + Boolean.toString(communicationIsBusy));
        if (communicationIsBusy) {
            setOutOfRange(false);
        } else if (notSeenMs >= NOT_SEEN_LONG_MS) {
            setOutOfRange(true);
        } else if (notSeenMs >= NOT_SEEN_SHORT_MS && !this.communicationBusy) {
            this.communicationBusy = true;
            busySubject.onNext(true);
        }
    }

    private void setCurrentStatus(final InBlueDevice.Status newStatus) {
        if (device != null) {
            LogManager.d(tag, "setCurrentStatus(), new status = " + newStatus.name());
            device.setStatus(newStatus);
        }
    }

    /**
     * With notify, disposing the timer ends polling until startRangeTimer starts a new one;
     * without notify, only the silence clock and busy flag are reset.
     */
    private void setOutOfRange(boolean withNotify) {
        if (withNotify) {
            if (timerSubscription != null) {
                timerSubscription.dispose();
            }
            setCurrentStatus(InBlueDevice.Status.NOT_IN_RANGE);
            notifyDeviceChanged();
        } else {
            resetActivityTimestamp();
        }
    }

    private InBlueDevice.Status getCurrentStatus() {
        return device != null ? device.getStatus() : InBlueDevice.Status.UNAVAILABLE;
    }

    private void notifyDeviceChanged() {
        if (device != null) {
            deviceSubject.onNext(device);
        }
    }

    /**
     * IN_RANGE and IN_CONNECTION both count as in range.
     */
    private boolean isInRange() {
        final InBlueDevice.Status status = getCurrentStatus();
        return status != InBlueDevice.Status.NOT_IN_RANGE
            && status != InBlueDevice.Status.UNAVAILABLE;
    }

    private Observer<InBlueConnection.TransportProtocolEvent> createTpEventObserver() {
        return new Observer<InBlueConnection.TransportProtocolEvent>() {
            @Override
            public void onSubscribe(final Disposable d) {
                tpEventsSubscription = d;
            }

            @Override
            public void onNext(final InBlueConnection.TransportProtocolEvent i) {
                // A null status comes from a device whose own status is unset, and it is treated
                // as a change so the first event always publishes. Otherwise the device is
                // published only when the mapped status differs, yet every event counts as
                // activity.
                final InBlueDevice.Status currentStatus = getCurrentStatus();
                if (currentStatus == null) {
                    LogManager.d(tag,
                        "Status is going to: "
                            + mapEventToStatus(i)
                            .name());
                    setCurrentStatus(mapEventToStatus(i));
                    notifyDeviceChanged();
                } else if (currentStatus != mapEventToStatus(i)) {
                    LogManager.d(tag,
                        "Status is switching from "
                            + currentStatus.name()
                            + " to "
                            + mapEventToStatus(i)
                            .name());
                    setCurrentStatus(mapEventToStatus(i));
                    notifyDeviceChanged();
                }
                resetActivityTimestamp();
            }

            @Override
            public void onError(final Throwable e) {
                LogManager.e(tag, "getTpEventObserver error: " + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Each tick disposes its own finished subscription and subscribes a fresh one-shot timer,
     * giving a repeating one-second poll; the new timer's onSubscribe overwrites
     * timerSubscription, which is the handle setOutOfRange disposes.
     */
    private Observer<Long> createTimerObserver() {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(final Disposable d) {
                timerSubscription = d;
            }

            @Override
            public void onNext(Long i) {
                timerSubscription.dispose();
                createTimerObservable().subscribe(createTimerObserver());
                final long nowNanos = System.nanoTime();
                final long notSeenMillis = TimeUnit.NANOSECONDS.toMillis(nowNanos - lastActivityNanos);
                // Ticks with one second or less of silence are ignored.
                if (notSeenMillis > 1000) {
                    onNotSeen(notSeenMillis);
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private void resetActivityTimestamp() {
        this.communicationBusy = false;
        this.lastActivityNanos = System.nanoTime();
    }

    /**
     * Creates a timer observable.
     *
     * @return a timer observable, which emits once after one second.
     */
    private Observable<Long> createTimerObservable() {
        return Observable.timer(1000, TimeUnit.MILLISECONDS);
    }

    /**
     * BLE_ENABLED changes no status; it only sets the flag that lets startRangeTimer run again.
     */
    public void observeBleState() {
        scanner.getBleStates()
               .subscribe(new Observer<BleState>() {
                   @Override
                   public void onSubscribe(final Disposable d) {

                   }

                   @Override
                   public void onNext(final BleState i) {

                       switch (i) {
                           case BLE_ENABLED:
                               bleEnabled = true;
                               break;
                           case BLE_DISABLED:
                               bleEnabled = false;
                               // setOutOfRange(true) publishes, so one BLE_DISABLED event
                               // emits the device once.
                               setCurrentStatus(InBlueDevice.Status.NOT_IN_RANGE);
                               setOutOfRange(true);
                               break;
                       }
                   }

                   @Override
                   public void onError(final Throwable e) {
                   }

                   @Override
                   public void onComplete() {

                   }
               });

    }

    /**
     * Drops any earlier connection's event subscription first, so only one connection drives the
     * status; the observer's onSubscribe stores the new disposable.
     */
    public void attachConnection(InBlueConnection connection) {
        resetActivityTimestamp();

        if (tpEventsSubscription != null) {
            tpEventsSubscription.dispose();
            tpEventsSubscription = null;
        }

        connection.tpEvents()
                  .subscribe(createTpEventObserver());
    }

    /**
     * The status carries over to the replacement, subscriptions stay in place, and later
     * notifications publish the new device object.
     */
    public void replaceDevice(InBlueDevice newDevice) {
        if (device != null) {
            newDevice.setStatus(device.getStatus());
        }
        this.device = newDevice;
    }

    /**
     * Initializes and starts the timer.
     */
    public void startRangeTimer() {
        // Restarts polling only when BLE is on and the device is NOT_IN_RANGE or UNAVAILABLE; a
        // device already in range keeps its running timer. The device must be non-null here.
        if (bleEnabled) {
            resetActivityTimestamp();
            if (!isInRange() && !device.getStatus()
                                       .equals(InBlueDevice.Status.IN_CONNECTION)) {
                setCurrentStatus(InBlueDevice.Status.IN_RANGE);

                if (timerSubscription != null) {
                    timerSubscription.dispose();
                }

                createTimerObservable().subscribe(createTimerObserver());
                notifyDeviceChanged();
            }
        }
    }

    public Observable<InBlueDevice> deviceChanges() {
        return deviceSubject;
    }

    public Observable<Boolean> busyChanges() {
        return busySubject;
    }

    public InBlueDevice getDevice() {
        return device;
    }

    /**
     * Monitors are equal when they watch equal devices; a monitor with a null device equals only
     * itself, which fits its hash of 0.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }

        final DeviceStatusMonitor dsm = (DeviceStatusMonitor)o;
        if (device != null && (device.equals(dsm.getDevice()))) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return device != null ? device.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "[ device = " + device + " ]";
    }

}
