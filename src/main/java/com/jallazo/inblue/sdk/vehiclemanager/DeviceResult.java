/*
 * Pairs a value with the InBlueConnection it came from, so AccessManager's merged streams can emit
 * items that still tell which device produced them.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;

public class DeviceResult<T> {
    private final InBlueConnection connection;
    private final T value;

    public DeviceResult(InBlueConnection connection, T value) {
        this.connection = connection;
        this.value = value;
    }

    /**
     * Returns null instead of throwing when built without a connection; otherwise it asks the
     * connection for its device on each call.
     */
    public InBlueDevice getDevice() {
        return (connection != null) ? connection.getDevice() : null;
    }

    public InBlueConnection getConnection() {
        return connection;
    }

    public T getValue() {
        return value;
    }
}
