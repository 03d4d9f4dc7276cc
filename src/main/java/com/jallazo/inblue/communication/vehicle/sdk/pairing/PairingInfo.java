package com.jallazo.inblue.communication.vehicle.sdk.pairing;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;

/**
 * A pairing event on a connection, with the name the transport gives for it.
 */
public final class PairingInfo {

    private final InBlueConnection connection;
    private final String deviceName;
    private final InBlueComLib.PairingEvent pairingEvent;

    public PairingInfo(InBlueConnection connection, String deviceName, InBlueComLib.PairingEvent pairingEvent) {
        this.connection = connection;
        this.deviceName = deviceName;
        this.pairingEvent = pairingEvent;
    }

    public InBlueConnection getConnection() {
        return connection;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public InBlueComLib.PairingEvent getPairingEvent() {
        return pairingEvent;
    }
}
