/*
 * Bundles one received application payload with the connection it arrived on and its application
 * id; BaseController's onReceivedAppData builds one per incoming message, logs it and publishes it
 * to observeAppData subscribers.
 */
package com.jallazo.inblue.communication.vehicle.sdk.connection;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.utils.sdk.Utils;

/**
 * Immutable class which represents application data received from the vehicle.
 */
public class IncomingAppData {

    private final byte[] data;

    private final InBlueComLib.ApplicationId applicationId;

    private final InBlueConnection connection;

    /**
     * Package-private, so only this package creates instances; the array is stored as given, so
     * later changes by the caller show through getData.
     */
    IncomingAppData(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, byte[] data) {
        this.connection = connection;
        this.applicationId = applicationId;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public InBlueConnection getConnection() {
        return connection;
    }

    public InBlueComLib.ApplicationId getApplicationId() {
        return applicationId;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("Connected device: ");
        // Needs a non-null connection with a device; onReceivedAppData only builds instances while
        // its connection is set.
        out.append(connection.getDevice().getMacAddress());
        out.append(", Application ID: ");
        out.append(this.applicationId);
        out.append(", Data: ");
        out.append(Utils.getHexString(this.data));
        return out.toString();
    }
}
