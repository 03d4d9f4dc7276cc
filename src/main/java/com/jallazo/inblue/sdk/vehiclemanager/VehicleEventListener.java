package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.sdk.Vehicle;

/**
 * Receives vehicle lifecycle callbacks, and every method is handed the vehicle the event concerns.
 * onAccessTimeout can arrive many times in a row. AccessTimeoutWatcher fires it once when a scan
 * shows the vehicle on its start position. It then fires again every 6.5 seconds while the vehicle
 * stays there, as long as a scan update came within the last 8 seconds.
 */
public interface VehicleEventListener {
    /**
     * When a vehicle device has been detected
     * @param vehicle the vehicle on which the event has happened
     */
    void onVehicleDetected(Vehicle vehicle);

    /**
     * When communication with a vehicle has been started
     * @param vehicle the vehicle on which the event has happened
     */
    void onConnecting(Vehicle vehicle);

    /**
     * When communication with a vehicle has been established
     * @param vehicle the vehicle on which the event has happened
     */
    void onConnected(Vehicle vehicle);

    /**
     * When a vehicle information is being retrieved.
     * @param vehicle the vehicle on which the event has happened
     */
    void onRetrievingInformation(Vehicle vehicle);

    /**
     * When a specific vehicle command is being computed
     * @param vehicle the vehicle on which the event has happened
     */
    void onCommandComputing(Vehicle vehicle);

    /**
     * When a specific vehicle command is being executed
     * @param vehicle the vehicle on which the event has happened
     */
    void onCommandExecuting(Vehicle vehicle);

    /**
     * When a specific vehicle command is successfully executed
     * @param vehicle the vehicle on which the event has happened
     */
    void onCommandSucceeded(Vehicle vehicle);

    /**
     * When a specific vehicle command is not successfully executed (error detected)
     * @param vehicle the vehicle on which the event has happened
     */
    void onCommandFailed(Vehicle vehicle);

    /**
     * When communication with a vehicle is being disconnected
     * @param vehicle the vehicle on which the event has happened
     */
    void onDisconnecting(Vehicle vehicle);

    /**
     * When communication with a vehicle is disconnected
     * @param vehicle the vehicle on which the event has happened
     */
    void onDisconnected(Vehicle vehicle);

    /**
     * When a vehicle pairing procedure has been started
     * @param vehicle the vehicle on which the event has happened
     */
    void onPairingStarted(Vehicle vehicle);

    /**
     * When a vehicle access has timed out because the engine is not started nor stopped
     * @param vehicle the vehicle on which the event has happened
     */
    void onAccessTimeout(Vehicle vehicle);

    /**
     * When the vehicle status changes
     * @param vehicle the vehicle on which the event has happened
     */
    void onStatusChanged(Vehicle vehicle);

    /**
     * When the engine is started.
     * @param vehicle the vehicle on which the event has happened
     */
    void onEngineStarted(Vehicle vehicle);
}
