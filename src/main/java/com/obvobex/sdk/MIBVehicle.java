package com.obvobex.sdk;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.VirtualKey;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a MIB vehicle.
 */

public class MIBVehicle {

    /**
     * Used as the log tag for every message of this class.
     */
    private static String TAG = "MIBVehicle";

    /**
     * Maximum allowed delay, in milliseconds, without a BLE scan callback from a particular vehicle before considering it unavailable.
     */
    static int proximityTimeoutMs = 5000;
    private static boolean loopStopped = false;
    private static volatile int loopGeneration = 0;

    /**
     * Stores the latest vehicle objects.
     */
    static final MIBVehicleTable previousVehicles = new MIBVehicleTable();

    /**
     * Stores the current vehicle objects.
     */
    static final MIBVehicleTable currentVehicles = new MIBVehicleTable();

    /**
     * Background delayed action for periodically checking the validity of key time ranges for known vehicles.
     */
    private static DelayedAction keysObserver;
    private final MIBKey key;
    private boolean keyStartNotified;
    private boolean keyEndNotified;
    private ProximityState proximityState = ProximityState.UNKNOWN;
    private DelayedAction proximityObserver;
    private MIBSyncData syncData;
    private Vehicle inblueVehicle;

    private MIBVehicle(Vehicle vehicle) {

        MIBLog.logEnter(TAG);
        setInblueVehicle(vehicle);
        VirtualKey aVirtualKey = vehicle.getVirtualKey();

        this.key = new MIBKey(aVirtualKey);

        InsyncData anInsyncData = vehicle.getInsyncData();

        // syncData stays null when inblue gives no InsyncData, and readers check for that.
        if (anInsyncData != null)
            syncData = new MIBSyncData(anInsyncData);
    }

    private void setProximityState(ProximityState proximityState) {
        MIBLog.logEnter(TAG);
        this.proximityState = proximityState;
    }

    private void collectSyncDataChanges(MIBVehicle vehicle, JSONArray updatedPropertyNames, MIBVehiclePropertyTable info) {

        MIBLog.logEnter(TAG);
        MIBSyncData mibSyncData = getMibSyncData();
        MIBSyncData oldMibSyncData = vehicle.getMibSyncData();

        // Without current sync data there is nothing to report. Without previous sync data all
        // five fields are reported.
        if (mibSyncData == null)
            return;

        if (oldMibSyncData == null || mibSyncData.getBatteryLevel() != oldMibSyncData.getBatteryLevel()) {
            recordChange(updatedPropertyNames, info, "batteryLevel", MIBVehicle.Property.batteryLevel, mibSyncData.getBatteryLevel());
        }

        if (oldMibSyncData == null || mibSyncData.getEnergyLevel() != oldMibSyncData.getEnergyLevel()) {
            recordChange(updatedPropertyNames, info, "energyLevel", MIBVehicle.Property.energyLevel, mibSyncData.getEnergyLevel());
        }

        if (oldMibSyncData == null || mibSyncData.getMileage() != oldMibSyncData.getMileage()) {
            recordChange(updatedPropertyNames, info, "mileage", MIBVehicle.Property.mileage, mibSyncData.getMileage());
        }

        if (oldMibSyncData == null || mibSyncData.getLatitude() != oldMibSyncData.getLatitude()) {
            recordChange(updatedPropertyNames, info, "latitude", MIBVehicle.Property.latitude, mibSyncData.getLatitude());
        }

        if (oldMibSyncData == null || mibSyncData.getLongitude() != oldMibSyncData.getLongitude()) {
            recordChange(updatedPropertyNames, info, "longitude", MIBVehicle.Property.longitude, mibSyncData.getLongitude());
        }
    }

    private void collectLockChanges(MIBVehicle vehicle, JSONArray updatedPropertyNames, MIBVehiclePropertyTable info) {

        MIBLog.logEnter(TAG);
        MIBCommand command = MIBCommand.getInstance();
        MIBVehicle cmdVehicle = command.getVehicle();
        LockState previousState = vehicle.getMibLockState();
        LockState currentState = getMibLockState();

        // Both states are known and differ. If the command in flight targets this vehicle, it is
        // completed as a success. A known state turning UNKNOWN matches none of these branches and
        // is not reported.
        if ((currentState != previousState) && (previousState != LockState.UNKNOWN) && (currentState != LockState.UNKNOWN)) {
            if (cmdVehicle != null) {
                if (cmdVehicle.getVehicleId().equals(this.getVehicleId())) {
                    command.onCommandProcessed(this, true);
                }
            }
            recordChange(updatedPropertyNames, info, "locked", MIBVehicle.Property.locked, getMibLockState());
        } else if ((currentState != previousState) && (previousState == LockState.UNKNOWN)) {
            recordChange(updatedPropertyNames, info, "locked", MIBVehicle.Property.locked, getMibLockState());
        } else if ((currentState == vehicle.getMibLockState()) && (cmdVehicle != null) && (cmdVehicle.getVehicleId().equals(this.getVehicleId()))) {
            if (command.getElapsedTime() > MIBCommand.getCommandTimeoutMs() && !command.isRetryPending()) {
                // A lock or unlock whose target state was not reached fails. The failure is
                // IGNITION_ON when ignition is on, so the ignition error skipped in executeCommand
                // is reported here.
                if ((currentState != command.getLockState()) && !command.isDataRequest()) {
                    if (getMibIgnitionState() == IgnitionState.ON) {
                        command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.IGNITION_ON));
                    } else {
                        command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.VEHICLE_STATUS_CHANGE_TIMEOUT));
                    }
                } else if (command.isDataRequest()) {
                    canProceedWithSync(true);
                } else {
                    command.onCommandProcessed(this, false);
                }
            }
        }
    }

    /**
     * Determine which vehicle properties have changed since the previous state.
     * The information is conveyed to the registered MIBListener as a JSONArray and a MIBVehiclePropertyTable which lists the concerned properties.
     */
    private void notifyChanges() {
        MIBLog.logEnter(TAG);
        MIBVehicle vehicle = previousVehicles.get(this.getVehicleId());

        if (vehicle == null)
            return;

        // This is the information that will be passed to MIBListener
        final MIBVehiclePropertyTable updatedProperties = new MIBVehiclePropertyTable();
        final JSONArray updatedPropertyNames = new JSONArray();

        // Proximity is updated first because the lock, fixed key and ignition getters return
        // UNKNOWN while proximityState is NO. Running it later would make the collectors below
        // compare against a stale proximity.
        try {
            updateProximity(vehicle);
            collectLockChanges(vehicle, updatedPropertyNames, updatedProperties);
            collectFixedKeyChanges(vehicle, updatedPropertyNames, updatedProperties);
            collectIgnitionChanges(vehicle, updatedPropertyNames, updatedProperties);
            notifyKeyDatesChanged(vehicle);
            collectSyncDataChanges(vehicle, updatedPropertyNames, updatedProperties);

        } finally {

            // Notify the client application
            if (updatedPropertyNames.length() > 0) {
                dispatchUpdate(updatedPropertyNames, updatedProperties);
            }
        }
    }

    private static synchronized void checkKeyTimeRanges() {

        MIBLog.logEnter(TAG);
        final List<MIBVehicle> vehicles = currentVehicles.getValues();
        final Date now = new Date();
        final MIBListener listener = MIBManager.getInstance().getListener();

        // Without a listener no flag is set, so the callbacks still fire once a listener is
        // registered.
        if (listener == null)
            return;

        for (int i = 0; i < vehicles.size(); i++) {
            MIBVehicle vehicle = vehicles.get(i);
            // The comparison is strict, so the start callback fires only after the start date has
            // passed. The flag limits each callback to once per vehicle; registerVehicle carries
            // it across passes.
            if (now.compareTo(vehicle.getMibKey().getStartDate()) > 0 && !vehicle.keyStartNotified) {
                vehicle.keyStartNotified = true;
                listener.onKeyTimeRangeAvailable(vehicle);
                MIBListener.logOnKeyTimeRangeAvailable(vehicle);
            }
            if (now.compareTo(vehicle.getMibKey().getEndDate()) > 0 && !vehicle.keyEndNotified) {
                vehicle.keyEndNotified = true;
                listener.onKeyTimeRangeExpired(vehicle);
                MIBListener.logOnKeyTimeRangeExpired(vehicle);

                // Search for new vehicle.
                new DelayedAction(
                        new Runnable() {
                            @Override
                            public void run() {
                                MIBTa.getInstance().refreshKeys();
                            }
                        }, 5000);
            }
        }
    }

    private boolean isFakeKey() {
        final String fakeCIDPU = MIBManager.getInstance().getFakeTransceiverId();
        // A null fake id filters nothing.
        return (fakeCIDPU != null) && fakeCIDPU.equals(this.getTransceiverID());
    }

    /**
     * Start a periodic background check of the validity of key time ranges for all known vehicles.
     */
    static synchronized void startKeysObserver() {

        MIBLog.logEnter(TAG);
        // Only one keys observer runs at a time; stopKeysObserver clears it.
        if (keysObserver != null) {
            MIBLog.logVerbose(TAG, "_keysObserver null");
            return;
        }

        MIBLog.logDebug(TAG, "Launch keys observer");

        keysObserver = new DelayedAction(
                new Runnable() {
                    @Override
                    public void run() {
                        checkKeyTimeRanges();
                        // Restarting from inside run makes the check repeat every 5000 ms.
                        keysObserver.restart();
                    }
                }, 5000);
    }

    private void notifyVehicleAdded() {

        MIBLog.logEnter(TAG);
        MIBManager mibManager = MIBManager.getInstance();
        MIBListener listener = mibManager.getListener();

        MIBLog.logInfo(TAG, "Vehicle added: " + this.getTransceiverID()
                + ", start: " + getMibKey().getStartDate()
                + ", end: " + getMibKey().getEndDate());
        // The retry timer is cancelled whether or not a listener is registered.
        mibManager.cancelRetryTimer();

        if (listener == null)
            return;
        // Awaited keys are handled before the listener hears of this vehicle. This happens only
        // when a listener is set.
        if (mibManager.isRefreshing()) {
            MIBLog.logInfo(TAG, "Key refresh was requested, one key has just been received, check if another one is awaiting");
            mibManager.handleAwaitedKeys(currentVehicles);
        }

        listener.onVehicleAdded(this);
        listener.onVehicleAdded(this, currentVehicles);
        MIBListener.logOnVehicleAdded(this, currentVehicles);
    }

    private void notifyVehicleRemoved() {

        MIBLog.logEnter(TAG);
        final MIBListener listener = MIBManager.getInstance().getListener();

        MIBLog.logInfo(TAG, "Vehicle removed: " + this.getTransceiverID()
                + ", start: " + getMibKey().getStartDate()
                + ", end: " + getMibKey().getEndDate());

        if (listener == null)
            return;
        // A pending command for the removed vehicle is released only when a listener is
        // registered.
        if ((MIBCommand.getInstance().getVehicle() != null) && MIBCommand.getInstance().getVehicle().getVehicleId().equals(this.getVehicleId()))
            MIBCommand.getInstance().notifyReadyToSend();

        listener.onVehicleRemoved(this);
        listener.onVehicleRemoved(this, currentVehicles);
        MIBListener.logOnVehicleRemoved(this, currentVehicles);
    }

    /**
     * (Re) schedule the next update.
     */
    static void scheduleUpdateLoop() {
        MIBLog.logEnter(TAG);
        // stopUpdateLoop only sets this flag. A run that is already scheduled still executes its
        // updateVehicles call and stops here, before rescheduling.
        if (loopStopped) {
            MIBLog.logDebug(TAG, "Stop loop onUpdate");
            return;
        }
        // Each run schedules the next one 2000 ms after it finishes, so runs never overlap.
        final int generation = loopGeneration;
        new DelayedAction(
                new Runnable() {
                    @Override
                    public void run() {
                        if (generation != loopGeneration)
                            return;
                        updateVehicles((List<Vehicle>) null);
                        if (generation == loopGeneration)
                            scheduleUpdateLoop();
                    }
                }, 2000);
    }

    static void startUpdateLoop() {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "Ask for Starting loop onUpdate");
        loopStopped = false;
        loopGeneration++;
        scheduleUpdateLoop();
    }

    static synchronized void stopKeysObserver() {

        MIBLog.logEnter(TAG);
        if (keysObserver != null) {
            keysObserver.cancel();
            keysObserver = null;
        }
    }

    static void stopUpdateLoop() {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "Ask for stopping loop onUpdate");
        loopStopped = true;
    }

    void retryUnlock() {

        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Send retry unlock command to vehicle");
        executeCommand("UNLOCK", MIBCommand.ActionType.UNLOCK, true);
    }

    /**
     * Returns whether a timer was actually running.
     */
    Boolean stopProximityObserver() {

        MIBLog.logEnter(TAG);
        if (proximityObserver == null) {
            MIBLog.logVerbose(TAG, "_notProximityDelayedAction is null");
            return false;
        }
        MIBLog.logDebug(TAG, "Stop proximity observer");
        proximityObserver.cancel();
        proximityObserver = null;
        return true;
    }

    /**
     * Deprecated function. Use getProximityState instead. Determine whether the vehicle can be connected to or not.
     * @return ProximityState state enumeration, indicating if the vehicle can be connected to.
     */
    @Deprecated
    public ProximityState getBLERangeState() {
        return proximityState;
    }

    /**
     * Get the TA calibration state for the vehicle.
     * @return CalibrationState state enumeration, indicating if the vehicle TA has been calibrated.
     */
    public CalibrationState getMibCalibrationState() {

        final Vehicle.CalibrationStatus calibrationStatus = inblueVehicle.getCalibrationStatus();

        switch (calibrationStatus) {
            case NOT_DONE:
                return CalibrationState.NOT_DONE;
            case DONE:
                return CalibrationState.DONE;
            case IN_PROGRESS:
                return CalibrationState.IN_PROGRESS;
            case UNKNOWN:
                return CalibrationState.UNKNOWN;
            default:
                MIBLog.logError(TAG, "Unknown inblue Vehicle.CalibrationStatus: " + calibrationStatus.name());
                return CalibrationState.UNKNOWN;
        }
    }

    /**
     * Get the communication state for the vehicle.
     * @return CommunicationState state enumeration, indicating the state of communications between the smartphone and the vehicle.
     */
    public CommunicationState getMibCommunicationState() {

        final Vehicle.CommunicationStatus communicationStatus = inblueVehicle.getCommunicationStatus();

        switch (communicationStatus) {
            case NOT_IN_RANGE:
                return CommunicationState.NOT_IN_RANGE;
            case IN_RANGE:
                return CommunicationState.IN_RANGE;
            case CONNECTING:
                return CommunicationState.CONNECTING;
            case CONNECTED:
                return CommunicationState.CONNECTED;
            case DISCONNECTING:
                return CommunicationState.DISCONNECTING;
            case UNAVAILABLE:
                return CommunicationState.UNAVAILABLE;
            default:
                MIBLog.logError(TAG, "Unknown inblue Vehicle.CommunicationStatus: " + communicationStatus.name());
                return CommunicationState.UNKNOWN;
        }
    }

    /**
     * Get the status of the fixed key for the vehicle.
     * @return FixedKeyState indicating whether the fixed key is detected or not.
     */
    public FixedKeyState getMibFixedKeyState() {

        final Vehicle.DoorsStatus doorsStatus = this.inblueVehicle.getDoorsStatus();
        FixedKeyState fixedKeyState = FixedKeyState.UNKNOWN;

        // Out of proximity the result is UNKNOWN whatever the inblue status says. The same rule
        // applies to ignition and lock.
        if (proximityState == ProximityState.NO)
            return fixedKeyState;

        switch (doorsStatus) {
            case OPEN:
                fixedKeyState = FixedKeyState.DETECTED;
                break;
            case CLOSED:
                fixedKeyState = FixedKeyState.NOT_DETECTED;
                break;
            case UNKNOWN:
                fixedKeyState = FixedKeyState.UNKNOWN;
                break;
            // A status not listed is logged and kept as UNKNOWN.
            default:
                MIBLog.logError(TAG, "Unknown inblue Vehicle.DoorsStatus: " + doorsStatus.name());
                break;
        }

        return fixedKeyState;
    }

    /**
     * Get the status of ignition for the vehicle.
     * @return IgnitionState indicating the ignition status of the vehicle.
     */
    public IgnitionState getMibIgnitionState() {

        final Vehicle.IgnitionState ignitionState = this.inblueVehicle.getIgnitionState();
        IgnitionState theState = IgnitionState.UNKNOWN;

        if (proximityState == ProximityState.NO)
            return theState;

        switch (ignitionState) {
            case IGN_ON:
                theState = IgnitionState.ON;
                break;
            case IGN_OFF:
                theState = IgnitionState.OFF;
                break;
            case UNKNOWN:
                theState = IgnitionState.UNKNOWN;
                break;
            default:
                MIBLog.logError(TAG, "Unknown inblue Vehicle.IgnitionState: " + ignitionState.name());
                break;
        }

        return theState;
    }

    /**
     * Get the MIBKey for the vehicle.
     * @return MIBKey instance referencing all the relevant virtual key data for the vehicle.
     */
    public MIBKey getMibKey() {
        return this.key;
    }

    /**
     * Get the lock state of the vehicle.
     * @return LockState indicating the locked or unlocked state of the vehicle.
     */
    public LockState getMibLockState() {
        Vehicle.LockStatus lockStatus = this.inblueVehicle.getLockStatus();
        LockState theState = LockState.UNKNOWN;

        if (proximityState == ProximityState.NO)
            return theState;

        switch (lockStatus) {
            case LOCKED:
                theState = LockState.LOCKED;
                break;
            case UNLOCKED:
                theState = LockState.UNLOCKED;
                break;
            case UNKNOWN:
                theState = LockState.UNKNOWN;
                break;
            default:
                MIBLog.logError(TAG, "Unknown inblue Vehicle.LockStatus: " + lockStatus.name());
                break;
        }

        return theState;
    }

    /**
     * Get the MIBSyncData for the vehicle.
     * @return MIBSyncData instance containing various information, such as battery charge, energy level, mileage, etc...
     */
    public MIBSyncData getMibSyncData() {
        return syncData;
    }

    public ProximityState getProximityState() {
        return proximityState;
    }

    /**
     * Get the vehicle's unique transceiver identifier.
     * @return String transceiver identifier for the vehicle.
     */
    public String getTransceiverID() {
        return this.getMibKey().getTransceiverID();
    }

    /**
     * Returns true if the virtual key of a vehicle is expired.
     * @return boolean indicating if the vehicle's virtual MIB key has expired.
     */
    public boolean isKeyExpired() {
        // This is strictly after the end date. At exactly the end date the key is neither expired
        // nor unavailable.
        return (new Date()).after(getMibKey().getEndDate());
    }

    /**
     * Returns true if the virtual key time period of a vehicle is in the future.
     * @return boolean true if the vehicle's virtual MIB key is not valid yet.
     */
    public boolean isKeyNotYetAvailable() {
        return (new Date()).before(getMibKey().getStartDate());
    }

    /**
     * Returns true if the virtual key time period of the vehicle is currently within the start and end time for the key.
     * @return boolean true if the current system time is within the start and end time for the key.
     */
    public boolean isKeyTimeAvailable() {
        // True for start <= now <= end.
        return (!this.isKeyExpired() && !this.isKeyNotYetAvailable());
    }

    /**
     * Lock the vehicle.
     */
    public void lock() {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method lock");
        MIBLog.logInfo(TAG, "Send lock command to vehicle");
        executeCommand("LOCK", MIBCommand.ActionType.LOCK, false);
    }

    /**
     * Retrieve the battery charge, energy level and mileage for the vehicle.
     */
    public void requestSyncData() {
        sendSyncDataRequest(false);
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            result.put("key", key.toJSON());

            // With org.json a null value leaves the key out of the object.
            if (syncData != null)
                result.put("syncData", this.syncData.toJSON());
            else
                result.put("syncData", null);

            result.put("fixedKeyState", this.getMibFixedKeyState().name());
            result.put("ignitionState", this.getMibIgnitionState().name());
            result.put("lockState", this.getMibLockState().name());
            result.put("proximityState", this.getProximityState().name());
        } catch (Exception ignored) {
        }

        return result;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * Unlock the vehicle.
     */
    public void unlock() {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method unlock");
        MIBLog.logInfo(TAG, "Send unlock command to vehicle");
        executeCommand("UNLOCK", MIBCommand.ActionType.UNLOCK, false);
    }

    /**
     * Recompute all vehicle objects found based on the contents of previousVehicles (if any), and call onVehicleAdded(), onVehicleRemoved(), etc as necessary.
     * @param vehicles the collection of inblue SDK Vehicle objects.
     */
    static synchronized void updateVehicles(List<? extends Vehicle> vehicles) {

        MIBLog.logEnter(TAG);
        final MIBManager mibManager = MIBManager.getInstance();

        // A null list, as passed by the update loop, leaves currentVehicles untouched. It only
        // reruns the comparison and notifications against previousVehicles.
        if (vehicles != null) {
            currentVehicles.clear();
            for (Vehicle aVehicle : vehicles) {
                registerVehicle(aVehicle);
            }
        }
        // Need to process on a separate list of vehicles ids to avoid concurrent modifications.
        final List<String> vehicleIds = currentVehicles.getKeys();

        try {
            // onUpdate receives the full current list on every pass, before any added, changed or
            // removed callbacks.
            if (mibManager.getListener() != null)
                mibManager.getListener().onUpdate(currentVehicles.getValues());

            for (String aVehicleId : vehicleIds) {
                MIBVehicle aVehicle = currentVehicles.get(aVehicleId);
                if (aVehicle != null) {
                    if (!previousVehicles.containsKey(aVehicleId))
                        aVehicle.notifyVehicleAdded();
                    else
                        aVehicle.notifyChanges();
                }
                // Removing every current id leaves only the vehicles that have disappeared since
                // the last pass in previousVehicles.
                previousVehicles.remove(aVehicleId);
            }

            // Anything still here was absent from this pass and is reported as removed.
            for (String aVehicleId : previousVehicles.getKeys()) {
                MIBVehicle aVehicle = previousVehicles.get(aVehicleId);
                if (aVehicle != null) {
                    // The timer is stopped first so it cannot later dispatch a proximity change
                    // for a vehicle that is already gone.
                    aVehicle.stopProximityObserver();
                    aVehicle.notifyVehicleRemoved();
                }
            }
        } finally {
            // For next loop, forget about obsolete objects. Just compute the current ones.
            previousVehicles.clear();
            // This is rebuilt even when a listener call above throws. The next pass then compares
            // against this one instead of re-announcing vehicles as added.
            for (String aVehicleId : vehicleIds) {
                MIBVehicle aVehicle = currentVehicles.get(aVehicleId);
                if (aVehicle != null) {
                    previousVehicles.put(aVehicle);
                }
            }
        }
    }

    /**
     * Adds a vehicle to the current vehicle table, keeping the proximity state and key notification flags of its previous instance.
     * @param vehicle the Vehicle object that is returned by the inblue SDK.
     */
    private static synchronized void registerVehicle(Vehicle vehicle) {

        MIBLog.logEnter(TAG);
        final MIBVehicle aVehicle = new MIBVehicle(vehicle);

        // Returning before put keeps a fake-key vehicle out of currentVehicles. It therefore never
        // produces added, changed or removed notifications.
        if (aVehicle.isFakeKey()) {
            // Fake key: ignore it.
            MIBLog.logWarn(TAG, "Fake key, ignore the vehicle with cidpu = " + aVehicle.getTransceiverID());
            return;
        }

        // A new MIBVehicle is built for every inblue Vehicle on each pass. Proximity and both
        // key-notification flags are copied from the previous instance. Without this, proximity
        // would fall back to UNKNOWN each time, and checkKeyTimeRanges would report the same start
        // and expiry again.
        final String lastId = aVehicle.getVehicleId();

        if (previousVehicles.containsKey(lastId)) {
            final MIBVehicle obsoleteVehicle = previousVehicles.get(lastId);
            if (obsoleteVehicle != null) {
                aVehicle.setProximityState(obsoleteVehicle.getProximityState());
                aVehicle.keyStartNotified = obsoleteVehicle.keyStartNotified;
                aVehicle.keyEndNotified = obsoleteVehicle.keyEndNotified;
            }
        }
        currentVehicles.put(aVehicle);
    }

    private void collectIgnitionChanges(MIBVehicle vehicle, JSONArray updatedPropertyNames, MIBVehiclePropertyTable info) {
        MIBLog.logEnter(TAG);
        if (!(this.getMibIgnitionState().equals(vehicle.getMibIgnitionState()))) {
            recordChange(updatedPropertyNames, info, "ignition", MIBVehicle.Property.ignition, this.getMibIgnitionState());
        }
    }

    private void notifyKeyDatesChanged(MIBVehicle vehicle) {

        MIBLog.logEnter(TAG);
        MIBKey key = this.getMibKey();
        MIBKey oldKey = vehicle.getMibKey();

        if (key == null)
            return;

        // A change of either key date is reported as removal of the old instance followed by
        // addition of the new one, not as a property update.
        if (oldKey == null || !key.getStartDate().equals(oldKey.getStartDate()) || !key.getEndDate().equals(oldKey.getEndDate())) {
            vehicle.notifyVehicleRemoved();
            this.notifyVehicleAdded();
        }
    }

    void startProximityObserver() {

        MIBLog.logEnter(TAG);
        // Starting replaces any running timer, so the timeout always counts from the latest call.
        if (proximityObserver != null) {
            stopProximityObserver();
        }

        MIBLog.logDebug(TAG, "Launch proximity observer");

        // Example: with the default 5000 ms, NO is reported 5 s after the last start unless the
        // timer is stopped first. The timeout is read when the timer is started.
        proximityObserver = new DelayedAction(
                new Runnable() {
                    @Override
                    public void run() {
                        MIBLog.logInfo(TAG, "No trx advertising since " + proximityTimeoutMs + "sec => out of range");
                        stopProximityObserver();
                        onProximityChanged(ProximityState.NO);
                    }
                }, proximityTimeoutMs);
    }

    Vehicle getInblueVehicle() {
        return inblueVehicle;
    }

    /**
     * Requests synchronization data (battery charge, energy level, etc.) for the vehicle.
     */
    private void sendSyncDataRequest(boolean repeat) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method requestSyncData");
        MIBLog.logInfo(TAG, "Requesting sync data");
        MIBCommand command = MIBCommand.getInstance();

        // Only one data request is handled at a time; a second call returns without any
        // notification.
        if (command.isDataRequest()) {
            MIBLog.logInfo(TAG, "Already processing request => do not proceed");
            return;
        }
        // A cache entry that is not outdated answers immediately without BLE. A missing or
        // outdated entry falls through to a request to the vehicle.
        MIBSyncData syncData = MIBSyncData.loadFromCache(this.getTransceiverID());
        if (syncData == null) {
            MIBLog.logInfo(TAG, "No sync data found in cache.");
        } else if (!MIBSyncData.isCacheOutdated(this.getTransceiverID())) {
            this.syncData = syncData;
            MIBCommand.getInstance().notifyCommandProcessed(this, MIBCommand.ActionType.DATA_REQUEST, MIBCommand.CommandStatus.OK, null);
            return;
        }

        if (!this.checkBleReady(MIBCommand.ActionType.DATA_REQUEST, false))
            return;

        // The flag must be set before the command is sent, so that collectLockChanges and
        // canProceedWithSync treat the response as a data request.
        command.setDataRequest(repeat);

        // Sync data is requested by sending the command that matches the state the vehicle is
        // already in. The lock state is left as it is.
        switch (getMibLockState()) {
            case LOCKED:
                executeCommand("LOCK", MIBCommand.ActionType.LOCK, false);
                break;

            case UNLOCKED:
                executeCommand("UNLOCK", MIBCommand.ActionType.UNLOCK, false);
                break;

            // With the lock state unknown, the data request flag is cleared again before failing.
            // The error reported depends on whether scanning runs and whether the vehicle is near.
            case UNKNOWN:
                MIBLog.logError(TAG, "unknown vehicle state => do not request sync data");
                command.clearDataRequest();

                if (!MIBBleManager.getInstance().isScanStarted()) {
                    command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.BLE_SCAN_NOT_RUNNING));
                } else if (proximityState == ProximityState.YES) {
                    command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.VEHICLE_UNKNOWN_STATUS));
                } else {
                    command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.VEHICLE_NOT_AT_PROXIMITY));
                }
                break;
        }
    }

    /**
     * Retry to lock the vehicle if a previous attempt has failed.
     */
    void retryLock() {

        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method retryLock");
        MIBLog.logInfo(TAG, "Send retry lock command to vehicle");
        executeCommand("LOCK", MIBCommand.ActionType.LOCK, true);
    }

    static MIBVehicle findVehicle(MIBVehicleTable vehicles, String cidpu) {

        return vehicles.lookForVehicleWithCidpu(cidpu);
    }

    /**
     * Determine which fixed key properties have changed since the previous state.
     */
    private void collectFixedKeyChanges(MIBVehicle vehicle, JSONArray updatedPropertyNames, MIBVehiclePropertyTable info) {

        MIBLog.logEnter(TAG);
        if (!(this.getMibFixedKeyState().equals(vehicle.getMibFixedKeyState()))) {
            recordChange(updatedPropertyNames, info, "keyFixed", MIBVehicle.Property.keyFixed, this.getMibFixedKeyState());
        }
    }

    private void updateProximity(MIBVehicle vehicle) {

        MIBLog.logEnter(TAG);
        final ProximityState oldProximityState = vehicle.getProximityState();

        // Leaving range does not set NO directly. It starts a timer that sets NO only if the
        // vehicle stays silent for proximityTimeoutMs.
        if (vehicle.getMibCommunicationState().equals(CommunicationState.IN_RANGE) && this.getMibCommunicationState().equals(CommunicationState.NOT_IN_RANGE)) {
            this.startProximityObserver();

        } else if (this.getMibCommunicationState().equals(CommunicationState.IN_RANGE)) {
            // The timer is cancelled on the previous instance, because a prior pass started it on
            // the object that is now the previous one.
            if (oldProximityState == ProximityState.NO || oldProximityState == ProximityState.UNKNOWN)
                onProximityChanged(ProximityState.YES);
            vehicle.stopProximityObserver();
        }
    }

    /**
     * Adds the name and value of a changed property to the corresponding collections that are sent to the client application.
     * @param updatedPropertyNames the collection of changed property names.
     * @param updatedPropertyValues the collection of changed property values.
     * @param propertyJSONName the property's JSON label.
     * @param propertyID the property identifier.
     * @param value the new property value.
     */
    private void recordChange(JSONArray updatedPropertyNames, Hashtable<Property, Object> updatedPropertyValues, String propertyJSONName, Property propertyID, Object value) {

        MIBLog.logEnter(TAG);
        updatedPropertyNames.put(propertyJSONName);
        updatedPropertyValues.put(propertyID, value);
        MIBLog.logInfo(TAG, "Vehicle updated : " + getVehicleId() + " / propertyName =  " + propertyID.name() + " / propertyValue = " + value);
    }

    /**
     * This methods performs some sanity checks on collected vehicle data regarding the sync data,
     * allowing to decide if received data should be notified to the client application or not.
     * @return TRUE if we should trigger notification to the client application (e.g store the sync data in local cache), or FALSE if we shouldn't.
     */
    private Boolean canProceedWithSync(boolean alwaysSkip) {
        MIBLog.logEnter(TAG);
        final MIBCommand command = MIBCommand.getInstance();
        final boolean canProceed = true;

        // Outside an in-progress data request, this always returns true, so dispatchUpdate is free
        // to cache the sync data.
        if (!command.isDataRequest() || !command.isCommandInProgress()) {
            return canProceed;
        }

        // if the vehicle state is unknown or there is no sync data, no need to continue
        if (getMibLockState() == LockState.UNKNOWN || syncData == null) {
            MIBLog.logInfo(TAG, "Sync data are null or vehicle state unknown.");
            command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.SYNC_DATA_NOT_RECEIVED));
            return false;
        }

        // we already have sync data in cache, let's make sure it has changed
        final MIBSyncData currentSyncData = this.getMibSyncData();
        final MIBSyncData cachedSyncData = MIBSyncData.loadFromCache(this.getTransceiverID());
        if (cachedSyncData == null) {
            MIBLog.logInfo(TAG, "No sync data found in cache");
        }

        // Data identical to the cache counts as unchanged only once the cache is outdated. A fresh
        // identical entry is accepted.
        if (currentSyncData != null && cachedSyncData != null) {
            if (currentSyncData.isSameAs(cachedSyncData)) {

                if (MIBSyncData.isCacheOutdated(this.getTransceiverID())) {
                    // On the last try it is accepted rather than failed, unless skip-wait is set.
                    // Example: with getMaxTriesVehicleConnected() at 3, a try count of 2 or more
                    // completes the command.
                    if (!command.shouldSkipWait() && (command.getTryCount() >= (MIBCommand.getMaxTriesVehicleConnected() - 1))) {
                        command.onCommandProcessed(this, false);
                        return canProceed;
                    }

                    MIBLog.logInfo(TAG, "Sync data haven't changed since last request.");
                    command.onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(MIBError.Name.SYNC_DATA_NOT_CHANGED));
                    return false;
                }
            }
        }

        command.onCommandProcessed(this, false);
        return canProceed;
    }

    private void dispatchUpdate(JSONArray updatedPropertyNames, MIBVehiclePropertyTable updatedProperties) {

        MIBLog.logEnter(TAG);
        final MIBListener mibListener = MIBManager.getInstance().getListener();

        if (mibListener != null) {
            mibListener.onVehicleUpdated(this, updatedPropertyNames);
            mibListener.onVehicleUpdated(this, updatedProperties, currentVehicles);
            MIBListener.logOnVehicleUpdated(this, updatedProperties, currentVehicles);
        }

        // canProceedWithSync also completes or fails a pending data request as a side effect. The
        // cache is written only when it returns true, sync data exists and the lock state is
        // known.
        if (canProceedWithSync(false) && syncData != null && getMibLockState() != LockState.UNKNOWN) {
            syncData.storeToCache(this.getTransceiverID());
        }
    }

    /**
     * Vehicles are keyed by transceiver id in both tables.
     */
    String getVehicleId() {
        return getTransceiverID();
    }

    private void setInblueVehicle(Vehicle vehicle) {

        MIBLog.logEnter(TAG);
        this.inblueVehicle = vehicle;
    }

    private void onProximityChanged(ProximityState proximityState) {

        MIBLog.logEnter(TAG);
        final MIBCommand command = MIBCommand.getInstance();

        // Losing proximity cancels any command in progress, whichever vehicle it targets.
        if (proximityState == ProximityState.NO) {
            MIBLog.logInfo(TAG, "Vehicle not detected anymore, cancel the current command if processing");
            command.cancelCurrentCommand();
        }

        final JSONArray updatedPropertyNames = new JSONArray();
        updatedPropertyNames.put("inRange");
        final MIBVehiclePropertyTable updatedProperties = new MIBVehiclePropertyTable();
        // The state is set before dispatch so that listeners and canProceedWithSync already see
        // the new proximity.
        this.setProximityState(proximityState);
        updatedProperties.put(Property.proximity, proximityState);

        dispatchUpdate(updatedPropertyNames, updatedProperties);
    }

    private boolean checkBleReady(MIBCommand.ActionType cmd, boolean hasRetried) {

        MIBLog.logEnter(TAG);
        final MIBBleManager btManager = MIBBleManager.getInstance();

        // The first attempt reports through notifyCommandProcessed with ERROR status. A retry goes
        // through onCommandFailed instead.
        if (!btManager.isBluetoothEnabled()) {
            final MIBException error = new MIBException(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE);
            MIBLog.logError(TAG, "Cannot process command, BLE seems to not be enabled on device");
            if (hasRetried) {
                MIBCommand.getInstance().onCommandFailed(this, MIBCommand.CommandStatus.ERROR, error);
            } else {
                MIBCommand.getInstance().notifyCommandProcessed(this, cmd, MIBCommand.CommandStatus.ERROR, error);
            }
            return false;
        } else if ((this.getProximityState() != ProximityState.YES) && btManager.isManagerScanning()) {
            // BLE is enabled, scan seems ok too but vehicle is not in proximity
            final MIBException error = new MIBException(MIBError.Name.VEHICLE_NOT_AT_PROXIMITY);
            MIBLog.logError(TAG, "Cannot process command, scan is running and vehicle is not detected");
            if (hasRetried) {
                MIBCommand.getInstance().onCommandFailed(this, MIBCommand.CommandStatus.ERROR, error);
            } else {
                MIBCommand.getInstance().notifyCommandProcessed(this, cmd, MIBCommand.CommandStatus.ERROR, error);
            }
            return false;
        }

        return true;
    }

    /**
     * Call method wrapper (lock or unlock)
     * This method checks the BLE status, the communication state, the key time range and the command state before sending a lock or unlock command to the vehicle.
     * @param actionName the action (lock or unlock).
     * @param cmdType lock or unlock command type.
     * @param hasRetried boolean indicating if a lock or unlock retry is requested.
     */
    private void executeCommand(final String actionName, final MIBCommand.ActionType cmdType, final boolean hasRetried) {

        MIBLog.logEnter(TAG);
        final MIBVehicle vehicle = this; // close over the current object instance for readability.

        if (!this.checkBleReady(cmdType, hasRetried))
            return;

        // Prepare operation that may be delayed until the BLE scan is started (see below).
        final Runnable waitingOperation = new Runnable() {
            @Override
            public void run() {
                MIBLog.logEnter(TAG);
                MIBCommand.getInstance().cancelBleScanDelay();

                // now is taken when the operation runs. If the scan had to start first, that is
                // when the scan became ready, not when the command was issued.
                final Date now = new Date();
                final MIBKey key = MIBVehicle.this.getMibKey();
                MIBException error = null;
                MIBError.Name errorName = MIBError.Name.UNKNOWN_ERROR;
                MIBCommand.CommandStatus status = MIBCommand.CommandStatus.OK;

                // Set the current command action
                MIBCommand.getInstance().setAction(cmdType);
                final InBlueLib inBlue = MIBManager.getInBlueLib();

                try {
                    switch (MIBVehicle.this.getMibCommunicationState()) {
                        case NOT_IN_RANGE:
                            status = MIBCommand.CommandStatus.ERROR;
                            errorName = MIBError.Name.TRX_CNX_NO_BLE;
                            return;

                        case UNAVAILABLE:
                            status = MIBCommand.CommandStatus.ERROR;
                            errorName = MIBError.Name.TRX_CNX_UNAVAILABLE;
                            return;

                        case CONNECTING:
                            status = MIBCommand.CommandStatus.ERROR;
                            errorName = MIBError.Name.TRX_CNX_CONNECTING_ERROR;
                            return;

                        case CONNECTED:
                            status = MIBCommand.CommandStatus.ERROR;
                            errorName = MIBError.Name.TRX_CNX_CONNECTED_ERROR;
                            return;

                        case DISCONNECTING:
                            status = MIBCommand.CommandStatus.ERROR;
                            errorName = MIBError.Name.TRX_CNX_DISCONNECTING_ERROR;
                            return;

                        default:
                            break;
                    }

                    // Check key time range and command state, then possible ignition error
                    MIBCommand command = MIBCommand.getInstance();
                    // The key window is inclusive at both ends, the same as isKeyTimeAvailable.
                    if (now.before(key.getStartDate())) {
                        status = MIBCommand.CommandStatus.ERROR;
                        errorName = MIBError.Name.KEY_NOT_YET_AVAILABLE;
                        return;
                    } else if (now.after(key.getEndDate())) {
                        status = MIBCommand.CommandStatus.ERROR;
                        errorName = MIBError.Name.KEY_IS_EXPIRED;
                        return;
                    } else if (command.isCommandInProgress()) {
                        status = MIBCommand.CommandStatus.ERROR;
                        errorName = MIBError.Name.CMD_ALREADY_PROCESSING;
                        return;
                    } else if (command.isWaitingForVehicle()) {
                        status = MIBCommand.CommandStatus.ERROR;
                        errorName = MIBError.Name.MUST_WAIT_VEHICLE_READY;
                        return;
                    } else if (getMibIgnitionState() == MIBVehicle.IgnitionState.ON && !command.isDataRequest()) {
                        status = MIBCommand.CommandStatus.ERROR;
                        errorName = MIBError.Name.IGNITION_ON;
                    }

                    switch (cmdType) {
                        case LOCK:
                            inBlue.lock(getInblueVehicle());
                            break;

                        case UNLOCK:
                            inBlue.unlock(getInblueVehicle());
                            break;

                        default:
                            status = MIBCommand.CommandStatus.ERROR;
                            MIBLog.logError(TAG, "Unknown command: " + cmdType.name());
                            errorName = MIBError.Name.UNKNOWN_COMMAND;
                            break;
                    }
                } finally {
                    MIBCommand command = MIBCommand.getInstance();
                    command.sendCommand(vehicle, actionName, cmdType);

                    // nominal case: wait for vehicle to notify MIBCommand
                    if (status != MIBCommand.CommandStatus.OK) {
                        // unexpected inblue error, notify MIB SDK client
                        if (!errorName.name().equals(MIBError.Name.IGNITION_ON.name())) {
                            error = new MIBException(errorName);
                            command.onCommandFailed(vehicle, status, error);
                        }
                    }
                }
            }
        };

        final MIBManager mibManager = MIBManager.getInstance();
        // When the scan is not running, it is started and the operation is queued until it is
        // ready. Otherwise the operation runs synchronously on the caller's thread.
        if (!MIBBleManager.getInstance().isManagerScanning()) {
            try {
                // Launch scanner
                mibManager.startBleScan();
                MIBLog.logInfo(TAG, "Wait for ble scan ready...");
                // Execute operation once state ON has been received.
                MIBCommand.getInstance().waitForBleScan(waitingOperation);
            } catch (MIBException e) {
                // In case of BLE scan failure, inform the main application.
                MIBCommand.getInstance().onCommandFailed(this, MIBCommand.CommandStatus.ERROR, new MIBException(e.getName()));
            }
        } else {
            // BLE is started, we can perform immediately the operation.
            waitingOperation.run();
        }
    }

    /**
     * Proximity state of the vehicle.
     */
    public enum ProximityState {
        YES,      /**< The vehicle has been detected via its advertising message within the detection interval (see proximityTimeoutMs). */
        NO,       /**< The vehicle has not been detected within the detection interval. */
        UNKNOWN   /**< The vehicle's proximity state is currently unknown. */
    }

    /**
     * CommunicationStatus enum.
     */
    public enum CommunicationState {
        NOT_IN_RANGE,   /**< The communication peer is not in range. */
        IN_RANGE,       /**< The communication peer is in range (the advertising message has been detected). */
        CONNECTING,     /**< Communication with the peer is in the process of connecting. */
        CONNECTED,      /**< Communication with the peer has been successfully established, allowing a command to be sent. */
        DISCONNECTING,  /**< Communication with the peer is in the process of disconnecting. */
        UNAVAILABLE,    /**< Communication with the peer is not currently possible. */
        UNKNOWN         /**< The communication state is currently unknown. */
    }

    /**
     * CalibrationStatus of the current vehicle's TA.
     */
    public enum CalibrationState {
        NOT_DONE,       /**< The TA for the vehicle has not been calibrated. */
        DONE,           /**< The TA for the vehicle has been calibrated. */
        IN_PROGRESS,    /**< The TA for the vehicle is being calibrated. */
        UNKNOWN         /**< The TA calibration state is currently unknown. */
    }

    public enum LockState {
        LOCKED,
        UNLOCKED,
        UNKNOWN
    }

    /**
     * Enumeration of possible states for the fixed key.
     */
    public enum FixedKeyState {
        DETECTED,
        NOT_DETECTED,
        UNKNOWN
    }

    public enum IgnitionState {
        ON,
        OFF,
        UNKNOWN
    }

    /**
     * Enumeration of labelled vehicle properties that are used as key values of the internal dictionary that is passed via the MIBListener interface onVehicleUpdated().
     */
    public enum Property {
        proximity,
        locked,
        keyFixed,
        startDate,
        endDate,
        batteryLevel,
        energyLevel,
        mileage,
        latitude,
        longitude,
        ignition,
    }
}
