package com.jallazo.inblue.communication.vehicle.sdk.ble.scanning;

/**
 * BLE state.
 *
 */
public enum BleState {
    /**
     * BLE enabled.
     */
    BLE_ENABLED,

    /**
     * BLE disabled.
     */
    BLE_DISABLED
}
