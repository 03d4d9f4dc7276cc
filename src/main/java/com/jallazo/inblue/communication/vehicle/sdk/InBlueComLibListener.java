package com.jallazo.inblue.communication.vehicle.sdk;

/**
 * Receives what {@link InBlueComLib} reports: scanned devices and their range status, connection
 * and pairing events, application data and errors.
 */
public interface InBlueComLibListener {

    void onScanEvent(InBlueDevice device);

    void onDeviceStatusEvent(InBlueDevice device);

    void onConnectionEvent(InBlueConnection connection);

    void onPairingEvent(InBlueConnection connection, String deviceName, InBlueComLib.PairingEvent pairingEvent);

    void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, byte[] data);

    void onError(InBlueComLib.Error error);
}
