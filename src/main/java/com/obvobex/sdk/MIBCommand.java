package com.obvobex.sdk;

import java.util.Date;

/**
 * Process-wide singleton holding the one vehicle command in flight: its vehicle and action, when it
 * was sent and how many tries it took. MIBVehicle sends the command and watches the lock state;
 * this class decides when it ends, retries it while tries remain, keeps the next command back until
 * the vehicle is ready again, and tells the MIBListener (onCommandSent, onCommandProcessed,
 * onReadyToSendCommand).
 */
public class MIBCommand {

    public enum ActionType {
        LOCK,
        UNLOCK,
        DATA_REQUEST
    }

    public enum CommandStatus {
        OK,
        ERROR
    }

    private static final String TAG = "MIBCommand";

    /**
     * Tries of a lock or unlock, the first one included.
     */
    private static int maxTries = 3;
    /**
     * Time without the expected lock state after which a command has failed.
     */
    private static int commandTimeoutMs = 10000;
    /**
     * Time the vehicle needs after a state change before it takes the next command.
     */
    private static int vehicleReadyDelayMs = 2000;
    /**
     * Tries of a sync data request, the first one included.
     */
    private static int maxTriesVehicleConnected = 3;
    /**
     * Longest wait for the BLE scan before a queued command runs anyway.
     */
    private static final int BLE_SCAN_WAIT_MS = 10000;

    private static MIBCommand instance;

    private MIBVehicle vehicle;
    private ActionType action;
    private ActionType requestedAction;
    private Date sentDate;
    private int tryCount;
    private boolean inProgress;
    private boolean retryPending;
    private boolean dataRequest;
    private boolean skipWait;
    private boolean dataRequested;
    private boolean waitingForVehicle;

    private DelayedAction retryAction;
    private DelayedAction readyAction;
    private ValueObserver<Boolean> bleScanObserver;

    private MIBCommand() {
    }

    public static synchronized MIBCommand getInstance() {
        if (instance == null) {
            instance = new MIBCommand();
        }
        return instance;
    }

    static int getMaxTries() {
        return maxTries;
    }

    static void setMaxTries(int tries) {
        maxTries = tries;
    }

    static int getCommandTimeoutMs() {
        return commandTimeoutMs;
    }

    static void setCommandTimeoutMs(int ms) {
        commandTimeoutMs = ms;
    }

    static int getVehicleReadyDelayMs() {
        return vehicleReadyDelayMs;
    }

    static void setVehicleReadyDelayMs(int ms) {
        vehicleReadyDelayMs = ms;
    }

    static int getMaxTriesVehicleConnected() {
        return maxTriesVehicleConnected;
    }

    static void setMaxTriesVehicleConnected(int tries) {
        maxTriesVehicleConnected = tries;
    }

    /**
     * The vehicle of the command in flight, or null when there is none.
     */
    synchronized MIBVehicle getVehicle() {
        return vehicle;
    }

    /**
     * The lock state the command in flight must reach.
     */
    synchronized MIBVehicle.LockState getLockState() {
        if (action == ActionType.LOCK) {
            return MIBVehicle.LockState.LOCKED;
        } else if (action == ActionType.UNLOCK) {
            return MIBVehicle.LockState.UNLOCKED;
        }
        return MIBVehicle.LockState.UNKNOWN;
    }

    /**
     * Milliseconds since the last try was sent, 0 when nothing was sent.
     */
    synchronized long getElapsedTime() {
        return sentDate == null ? 0 : new Date().getTime() - sentDate.getTime();
    }

    synchronized int getTryCount() {
        return tryCount;
    }

    synchronized boolean isRetryPending() {
        return retryPending;
    }

    synchronized boolean isDataRequest() {
        return dataRequest;
    }

    /**
     * The next lock or unlock asks for sync data. With skipWait, data equal to an outdated cache
     * fails even on the last try instead of being accepted. While a command is in flight, or the
     * vehicle is not ready after it, the request is refused and that command keeps its flags.
     */
    synchronized void setDataRequest(boolean skipWait) {
        this.requestedAction = ActionType.DATA_REQUEST;
        this.dataRequested = true;
        if (inProgress || waitingForVehicle) {
            return;
        }
        this.dataRequest = true;
        this.skipWait = skipWait;
    }

    synchronized void clearDataRequest() {
        dataRequest = false;
        skipWait = false;
        dataRequested = false;
    }

    synchronized boolean shouldSkipWait() {
        return skipWait;
    }

    /**
     * True from the first send until the command ends, a pending retry included.
     */
    synchronized boolean isCommandInProgress() {
        return inProgress;
    }

    synchronized boolean isWaitingForVehicle() {
        return waitingForVehicle;
    }

    synchronized void setAction(ActionType action) {
        this.requestedAction = dataRequested ? ActionType.DATA_REQUEST : action;
        dataRequested = false;
    }

    /**
     * Records a try. A request made while another command is in flight or the vehicle is not ready
     * is not recorded; the caller reports it through onCommandFailed.
     */
    synchronized void sendCommand(MIBVehicle vehicle, String actionName, ActionType action) {
        MIBLog.logEnter(TAG);
        if (inProgress || (waitingForVehicle && !retryPending)) {
            MIBLog.logInfo(TAG, actionName + " not recorded, the current command is " + this.action);
            return;
        }
        if (retryPending) {
            retryPending = false;
            tryCount++;
        } else {
            tryCount = 1;
        }
        this.vehicle = vehicle;
        this.action = action;
        this.sentDate = new Date();
        this.inProgress = true;
        MIBLog.logInfo(TAG, actionName + " sent, try " + tryCount);

        MIBListener listener = MIBManager.getInstance().getListener();
        if (listener != null) {
            listener.onCommandSent(vehicle, reportedAction(action));
            MIBListener.logOnCommandSent(vehicle, reportedAction(action));
        }
    }

    /**
     * The vehicle reached the expected state (stateChanged) or already was in it. A change of state
     * holds the next command back for the vehicle ready delay.
     */
    void onCommandProcessed(MIBVehicle vehicle, boolean stateChanged) {
        MIBLog.logEnter(TAG);
        ActionType done;
        synchronized (this) {
            if (!isCurrent(vehicle)) {
                return;
            }
            done = reportedAction(action);
            endCommand();
            waitingForVehicle = true;
        }
        notifyCommandProcessed(vehicle, done, CommandStatus.OK, null);
        if (stateChanged) {
            cancelReadyAction();
            readyAction = new DelayedAction(new Runnable() {
                @Override
                public void run() {
                    notifyReadyToSend();
                }
            }, vehicleReadyDelayMs);
        } else {
            notifyReadyToSend();
        }
    }

    /**
     * A timeout or unchanged sync data is tried again while tries remain. A request refused because
     * a command is in flight or the vehicle is not ready leaves the command in flight alone.
     */
    void onCommandFailed(MIBVehicle vehicle, CommandStatus status, MIBException error) {
        MIBLog.logEnter(TAG);
        MIBError.Name name = error == null ? MIBError.Name.UNKNOWN_ERROR : error.getName();
        boolean refused = name == MIBError.Name.CMD_ALREADY_PROCESSING || name == MIBError.Name.MUST_WAIT_VEHICLE_READY;
        boolean retryable = name == MIBError.Name.VEHICLE_STATUS_CHANGE_TIMEOUT
                || name == MIBError.Name.SYNC_DATA_NOT_CHANGED
                || name == MIBError.Name.SYNC_DATA_NOT_RECEIVED;
        if (refused || !isCurrent(vehicle)) {
            notifyCommandProcessed(vehicle, requestedAction, status, error);
            return;
        }
        fail(status, error, retryable);
    }

    /**
     * InBlue errors that come while a try is in flight: the command is sent again while tries
     * remain.
     */
    void onErrorReceived(MIBError error) {
        MIBLog.logEnter(TAG);
        synchronized (this) {
            if (!inProgress || error.getName() == MIBError.Name.NO_ERROR) {
                return;
            }
        }
        fail(CommandStatus.ERROR, new MIBException(error.getName()), true);
    }

    void notifyCommandProcessed(MIBVehicle vehicle, ActionType action, CommandStatus status, MIBException error) {
        MIBListener listener = MIBManager.getInstance().getListener();
        if (listener != null) {
            listener.onCommandProcessed(vehicle, action, status, error);
            MIBListener.logOnCommandProcessed(vehicle, action, status, error);
        }
    }

    /**
     * Releases the command in flight, if any, and tells the listener that a command can be sent.
     */
    void notifyReadyToSend() {
        MIBLog.logEnter(TAG);
        synchronized (this) {
            cancelReadyAction();
            cancelRetryAction();
            endCommand();
            waitingForVehicle = false;
        }
        MIBListener listener = MIBManager.getInstance().getListener();
        if (listener != null) {
            listener.onReadyToSendCommand();
            MIBListener.logOnReadyToSendCommand();
        }
    }

    /**
     * Ends the command in flight as cancelled by the SDK.
     */
    void cancelCurrentCommand() {
        MIBLog.logEnter(TAG);
        MIBVehicle cancelled;
        ActionType cancelledAction;
        synchronized (this) {
            if (!inProgress) {
                return;
            }
            cancelled = vehicle;
            cancelledAction = reportedAction(action);
        }
        notifyCommandProcessed(cancelled, cancelledAction, CommandStatus.ERROR, new MIBException(MIBError.Name.COMMAND_CANCELED_BY_SDK));
        notifyReadyToSend();
    }

    /**
     * Runs the operation once the BLE scan is on, or once BLE_SCAN_WAIT_MS have passed; the
     * operation then finds the vehicle out of range and reports it.
     */
    synchronized void waitForBleScan(final Runnable operation) {
        MIBLog.logEnter(TAG);
        cancelBleScanDelay();
        if (MIBBleManager.getInstance().isManagerScanning()) {
            operation.run();
            return;
        }
        bleScanObserver = new ValueObserver<Boolean>(BLE_SCAN_WAIT_MS, 200) {
            @Override
            void onChanged(Boolean scanning) {
                operation.run();
            }

            @Override
            Boolean fetchValue() {
                return MIBBleManager.getInstance().isManagerScanning();
            }

            @Override
            void onExpired() {
                MIBLog.logWarn(TAG, "BLE scan not on after " + BLE_SCAN_WAIT_MS + "ms");
                operation.run();
            }
        };
        bleScanObserver.startIfNotRunning();
    }

    synchronized void cancelBleScanDelay() {
        if (bleScanObserver != null) {
            bleScanObserver.cancel();
            bleScanObserver = null;
        }
    }

    private void fail(CommandStatus status, MIBException error, boolean retryable) {
        final MIBVehicle failed;
        final ActionType failedAction;
        synchronized (this) {
            // The command may have ended on another thread since the caller checked it.
            if (vehicle == null) {
                return;
            }
            failed = vehicle;
            int tries = dataRequest ? maxTriesVehicleConnected : maxTries;
            if (retryable && tryCount < tries) {
                scheduleRetry();
                return;
            }
            failedAction = reportedAction(action);
        }
        notifyCommandProcessed(failed, failedAction, status, error);
        notifyReadyToSend();
    }

    /**
     * The command stays in flight until the retry is sent, so that other requests are refused
     * meanwhile; the timeout is not checked while the retry is pending.
     */
    private void scheduleRetry() {
        MIBLog.logInfo(TAG, "Retry " + action + " in " + vehicleReadyDelayMs + "ms, tries: " + tryCount);
        retryPending = true;
        final MIBVehicle target = vehicle;
        final ActionType retried = action;
        cancelRetryAction();
        retryAction = new DelayedAction(new Runnable() {
            @Override
            public void run() {
                MIBVehicle current = MIBVehicle.currentVehicles.get(target.getVehicleId());
                if (current == null) {
                    current = target;
                }
                synchronized (MIBCommand.this) {
                    inProgress = false;
                }
                if (retried == ActionType.LOCK) {
                    current.retryLock();
                } else {
                    current.retryUnlock();
                }
            }
        }, vehicleReadyDelayMs);
    }

    private boolean isCurrent(MIBVehicle v) {
        return (inProgress || retryPending) && vehicle != null && v != null
                && vehicle.getVehicleId().equals(v.getVehicleId());
    }

    private ActionType reportedAction(ActionType a) {
        return dataRequest ? ActionType.DATA_REQUEST : a;
    }

    private void endCommand() {
        cancelRetryAction();
        vehicle = null;
        action = null;
        sentDate = null;
        inProgress = false;
        retryPending = false;
        clearDataRequest();
    }

    private void cancelRetryAction() {
        if (retryAction != null) {
            retryAction.cancel();
            retryAction = null;
        }
    }

    private void cancelReadyAction() {
        if (readyAction != null) {
            readyAction.cancel();
            readyAction = null;
        }
    }
}
