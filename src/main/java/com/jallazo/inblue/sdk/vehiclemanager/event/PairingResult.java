package com.jallazo.inblue.sdk.vehiclemanager.event;

/**
 * Steps of a pairing, published by PairingController.getEvents().
 */
public enum PairingResult {
    /**
     * the pairing process has started.
     */
    PAIRING_IN_PROGRESS,
    /**
     * the vehicle has been paired or its key has been installed.
     */
    PAIRING_SUCCESS,
    /**
     * the vehicle has been unpaired or its key has been removed.
     */
    UNPAIRED
}
