package com.obvobex.sdk;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Base listener whose callbacks all have empty bodies, so an app subclass overrides only the
 * events it needs. The static helpers are package-private and write one INFO line per
 * notification. At MIBLog's default ERROR level these lines are filtered out until the level is
 * set to INFO or VERBOSE.
 */
public class MIBListener {
    /**
     * bleScanStatus must be non-null because name() is called on it. A null error is printed as
     * the text "null".
     */
    static void logOnBleScanStatus(MIBBleManager.MIBBleScanStatus bleScanStatus, MIBException error) {
        MIBLog.logInfo(TAG, "Notify listener with onBleScanStatus:" +
                "\nstatus = " + bleScanStatus.name() +
                "\nerror = " + (error == null ? "null" : error.toString()));
    }

    /**
     * The vehicle and the error may be null, but actionType and cmdStatus must not be, since
     * name() is called on both.
     */
    static void logOnCommandProcessed(MIBVehicle mibVehicle, MIBCommand.ActionType actionType, MIBCommand.CommandStatus cmdStatus, MIBException error) {
        MIBLog.logInfo(TAG, "Notify listener with onCommandProcessed:" +
                "\nmibVehicle = " + (mibVehicle != null ? mibVehicle.toString() : "null") +
                "\nactionType = " + actionType.name() +
                "\ncmdStatus = " + cmdStatus.name() +
                "\nerror = " + (error == null ? "null" : error.toString()));
    }

    /**
     * Both arguments must be non-null, because toString() and name() are called on them without a
     * null check.
     */
    static void logOnCommandSent(MIBVehicle mibVehicle, MIBCommand.ActionType actionType) {
        MIBLog.logInfo(TAG, "Notify listener with onCommandSent:" +
                "\nmibVehicle = " + mibVehicle.toString() +
                "\nactionType = " + actionType.name());
    }

    /**
     * A null error is printed as the text "null" instead of failing.
     */
    static void logOnError(MIBException error) {
        MIBLog.logInfo(TAG, "Notify listener with onError: " +
                "\nerror = " + (error == null ? "null" : error.toString()));
    }

    static void logOnInitLibEnded(MIBException error) {
        MIBLog.logInfo(TAG, "Notify listener with onInitLibEnded:" +
                "\nerror = " + (error == null ? "null" : error.toString()));
    }

    /**
     * keyUserId is concatenated directly, so a null alias prints as "null".
     */
    static void logOnInitializeUserEnded(String keyUserId, MIBException error) {
        MIBLog.logInfo(TAG, "Notify listener with onInitializeUserEnded:" +
                "\nkeyUserId = " + keyUserId +
                "\nerror = " + (error == null ? "null" : error.toString()));
    }

    /**
     * mibVehicle must be non-null because toString() is called on it.
     */
    static void logOnKeyTimeRangeAvailable(MIBVehicle mibVehicle) {
        MIBLog.logInfo(TAG, "Notify listener with onKeyTimeRangeAvailable:" +
                "\nmibVehicle = " + mibVehicle.toString());
    }

    /**
     * Same non-null requirement on mibVehicle as the available-range helper above.
     */
    static void logOnKeyTimeRangeExpired(MIBVehicle mibVehicle) {
        MIBLog.logInfo(TAG, "Notify listener with onKeyTimeRangeExpired:" +
                "\nmibVehicle = " + mibVehicle.toString());
    }

    /**
     * remoteMessage must be non-null, since toString() is called on it.
     */
    static void logOnPushReceived(RemoteMessage remoteMessage) {
        MIBLog.logInfo(TAG, "Notify listener with onPushReceived:" +
                "\nremoteMessage = " + remoteMessage.toString());
    }

    static void logOnReadyToSendCommand() {
        MIBLog.logInfo(TAG, "Notify listener with onReadyToSendCommand.");
    }

    /**
     * Every argument may be null. The three lists are null-checked, retryStatus is concatenated
     * directly, and the error branch yields a null reference that string concatenation also
     * renders as "null".
     */
    static void logOnRefreshKeys(MIBTa.KeyRetryStatus retryStatus, ArrayList<MIBKey> receivedKeys, ArrayList<MIBKey> awaitedKeys, ArrayList<MIBKey> plannedKeys, MIBException error) {
        MIBLog.logInfo(TAG, "Notify listener with onRefreshKeys:" +
                "\nstatus = " + retryStatus +
                "\nreceivedKeys = " + (receivedKeys != null ? receivedKeys.toString() : "null") +
                "\nawaitedKeys = " + (awaitedKeys != null ? awaitedKeys.toString() : "null") +
                "\nplannedKeys = " + (plannedKeys != null ? plannedKeys.toString() : "null") +
                "\nerror = " + (error == null ? null : error.toString()));
    }

    /**
     * progression is concatenated without name(), so a null status prints "null" rather than
     * throwing.
     */
    static void logOnTAInstallationEnded(MIBTa.InstallationStatus progression, MIBException error) {
        MIBLog.logInfo(TAG, "Notify listener with onTAInstallationEnded: " +
                "\nprogression = " + progression +
                "\nerror = " + (error == null ? "null" : error.toString()));
    }

    /**
     * progression is logged as a raw int with no range check.
     */
    static void logOnTAInstalling(int progression) {
        MIBLog.logInfo(TAG, "Notify listener with onTAInstalling: \nprogression = " + progression);
    }

    static void logOnTAReady() {
        MIBLog.logInfo(TAG, "Notify listener with onTAReady");
    }

    /**
     * The vehicle and the table must both be non-null. The whole table is printed, so the line
     * grows with the number of vehicles until MIBLog cuts it at 1024 characters.
     */
    static void logOnVehicleAdded(MIBVehicle mibVehicle, MIBVehicleTable mibVehicles) {
        MIBLog.logInfo(TAG, "Notify listener with onVehicleAdded:" +
                "\nmibVehicle = " + mibVehicle.toString() +
                "\nmibVehicles = " + mibVehicles.toString());
    }

    /**
     * Same preconditions and size behaviour as the added-vehicle helper.
     */
    static void logOnVehicleRemoved(MIBVehicle mibVehicle, MIBVehicleTable mibVehicles) {
        MIBLog.logInfo(TAG, "Notify listener with onVehicleRemoved:" +
                "\nmibVehicle = " + mibVehicle.toString() +
                "\nmibVehicles = " + mibVehicles.toString());
    }

    /**
     * All three arguments must be non-null. mibVehicles is printed last, so with a large property
     * list or table the 1024-character cut in MIBLog drops the tail of the table first.
     */
    static void logOnVehicleUpdated(MIBVehicle mibVehicle, MIBVehiclePropertyTable updatedPropertyList, MIBVehicleTable mibVehicles) {
        MIBLog.logInfo(TAG, "Notify listener with onVehicleUpdated:" +
                "\nmibVehicle = " + mibVehicle.toString() +
                "\nfields = " + updatedPropertyList.toString() +
                "\nmibVehicles = " + mibVehicles.toString());
    }


    /**
     * Tag passed to every helper above; buildTag turns it into the logcat tag "MIB/MIBListener/".
     * It is neither private nor final, so any class in the package can reassign it.
     */
    static String TAG = "MIBListener";

    /**
     * MIBBleScanStatus Listener: used by the app to be notified about the BLE scan status.
     *
     * @param bleScanStatus
     *      see { @link MIBBleManager.MIBBleScanStatus }
     * @param error
     *      Cause of failure described by a MIBException object.
     */
    public void onBleScanStatus(MIBBleManager.MIBBleScanStatus bleScanStatus, MIBException error){};

    /**
     * CommandStatus Listener: used by the app to be notified about the commanding process.
     *
     * @param mibVehicle mibVehicle.
     * @param actionType see MIBCommand.ActionType
     * @param cmdStatus see MIBCommand.CommandStatus
     * @param error
     *      Cause of failure described by a MIBException object.
     * @see MIBError
     */
    public void onCommandProcessed(MIBVehicle mibVehicle, MIBCommand.ActionType actionType, MIBCommand.CommandStatus cmdStatus, MIBException error){};

    /**
     * CommandStatus Listener: used by the app to be notified that a command has been sent.
     *
     * @param mibVehicle mibVehicle.
     * @param actionType see MIBCommand.ActionType
     */
    public void onCommandSent(MIBVehicle mibVehicle, MIBCommand.ActionType actionType){};

    /**
     * Overload on the older MIBError type. An override of this method does not receive calls made
     * with a MIBException.
     */
    @Deprecated
    public void onError(MIBError error){};

   /**
     * Error Listener: used by the app to be notified about errors.
     *
     * @param error
     *      Cause of failure described by a MIBException object.
     */
    public void onError(MIBException error){};

    /**
     * onInitLibEnded Listener: used by the app to be notified that the library has been initialized.
     *
     * @param error
     *      Cause of failure described by a MIBException object.
     */
    public void onInitLibEnded(MIBException error){};

    @Deprecated
    public void onInitSuccess(){};

    /**
     * onInitializeUserEnded Listener: used by the app to be notified that the user has been initialized.
     *
     * @param keyUserId
     *      user's key alias.
     * @param error
     *      Cause of failure described by a MIBException object.
     */
    public void onInitializeUserEnded(String keyUserId, MIBException error){};

    /**
     * onKeyTimeRangeAvailable Listener: used by the app to be notified that the key has became available to use.
     *
     * @param mibVehicle, corresponding key available for usage.
     */
    public void onKeyTimeRangeAvailable(MIBVehicle mibVehicle){};

    /**
     * onKeyTimeRangeExpired Listener: used by the app to be notified that the key has expired.
     *
     * @param mibVehicle, corresponding key expired, unavailable for usage.
     */
    public void onKeyTimeRangeExpired(MIBVehicle mibVehicle){};

    /**
     * onLog Listener: used by the app to be notified that the sdk has logged something.
     *
     * @param level Verbosity level
     * @param tag component
     * @param message log message
     * @param exception optional
     */
    public void onLog(MIBLog.Level level, String tag, String message, Throwable exception) {};

    /**
     * FCM Push Listener: used by the app to be notified when a remote message has been received.
     *
     * @param remoteMessage, remote message received from FCM.
     */
    public void onPushReceived(RemoteMessage remoteMessage){};

    /**
     * onReadyToSendCommand Listener: used by the app to be notified that MIBSdk is ready to send command.
     */
    public void onReadyToSendCommand(){};

    /**
     * onRefreshKeys Listener: used by the app to be notified when the key refresh process ends.
     *
     * @param status retry status
     * @param receivedKeys list of keys received during process
     * @param awaitedKeys list of keys expected during process
     * @param plannedKeys list of keys planned
     * @param error error if any
     */
    public void onRefreshKeys(MIBTa.KeyRetryStatus status, ArrayList<MIBKey> receivedKeys, ArrayList<MIBKey> awaitedKeys, ArrayList<MIBKey> plannedKeys, MIBException error){};

    /**
     * onStateHasChanged Listener: used by the app to be notified when the libState has been changed.
     *
     * @param libState State indicating the libState has been updated.
     */
    @Deprecated
    public void onStateHasChanged(MIBManager.MIBLibState libState){};

    /**
     * onTA Installation Ended Listener: used by the app to be notified that the TA installation has ended.
     *
     * @param progression installation status.
     * @param error
     *      Cause of failure described by a MIBException object.
     */
    public void onTAInstallationEnded(MIBTa.InstallationStatus progression, MIBException error){};

    /**
     * onTAInstalling Listener: used by the app to be notified about the TA installation progression.
     *
     * @param progression installation progression.
     */
    public void onTAInstalling(int progression){};

    /**
     * onTAReady Listener: used by the app to be notified that the TA is ready.
     */
    public void onTAReady(){};

    /**
     * mibVehicles update Listener: used by the app to be notified of a mibVehicles change.
     *
     * @param mibVehicles corresponding to mibVehicle changed list.
     */
    public void onUpdate(List<MIBVehicle> mibVehicles){};

    /**
     * OnVehicleAdded Listener: used by the app to be notified of an added vehicle.
     *
     * @param mibVehicle corresponding to mibVehicle.
     */
    @Deprecated
    public void onVehicleAdded(MIBVehicle mibVehicle){};

    /**
     * OnVehicleAdded Listener: used by the app to be notified of an added vehicle.
     *
     * @param mibVehicle corresponding to mibVehicle.
     * @param mibVehicles corresponding to mibVehicle changed list.
     */
    public void onVehicleAdded(MIBVehicle mibVehicle, MIBVehicleTable mibVehicles){};

    /**
     * onVehicleRemoved Listener: used by the app to be notified of a removed vehicle.
     *
     * @param mibVehicle corresponding to mibVehicle.
     */
    @Deprecated
    public void onVehicleRemoved(MIBVehicle mibVehicle){};


    /**
     * onVehicleRemoved Listener: used by the app to be notified of a removed vehicle.
     *
     * @param mibVehicle corresponding to mibVehicle.
     * @param mibVehicles corresponding to mibVehicle changed list.
     */
    public void onVehicleRemoved(MIBVehicle mibVehicle, MIBVehicleTable mibVehicles){};

    /**
     * onVehicleUpdated Listener: used by the app to be notified of an updated vehicle.
     *
     * @deprecated please use onVehicleUpdated(MIBVehicle, MIBVehiclePropertyTable, MIBVehicleTable) instead.
     * @param mibVehicle corresponding to mibVehicle.
     * @param fields updated fields.
     */
    @Deprecated
    public void onVehicleUpdated(MIBVehicle mibVehicle, JSONArray fields){};

    /**
     * onVehicleUpdated Listener: used by the app to be notified of an updated vehicle.
     *
     * @param mibVehicle corresponding to mibVehicle.
     * @param updatedPropertyList updated fields.
     * @param mibVehicles corresponding to mibVehicle changed list.
     */
    public void onVehicleUpdated(MIBVehicle mibVehicle, MIBVehiclePropertyTable updatedPropertyList, MIBVehicleTable mibVehicles){};
}
