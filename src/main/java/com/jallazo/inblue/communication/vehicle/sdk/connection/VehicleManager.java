package com.jallazo.inblue.communication.vehicle.sdk.connection;

import android.content.Context;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.handshake.HandshakeController;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScan;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingInfo;

import io.reactivex.Observable;

/**
 * This class is responsible for handling connections to the vehicle by choosing the right connection controller
 * for each device, based on its scanned version.
 */
public class VehicleManager {

    private static final String TAG = VehicleManager.class.getSimpleName();

    private final com.jallazo.inblue.communication.vehicle.sdk.session.control.HandshakeController pairedConnection;

    private final HandshakeController legacyConnection;

    private final com.jallazo.inblue.communication.vehicle.sdk.protocol.HandshakeController secureConnection;

    private BaseController activeConnection;

    /**
     * Each controller gets its own BleConnection, while all three share the scanner listener and
     * the credential.
     */
    public VehicleManager(DeviceScan listener, Context context, Credential credential) {

        legacyConnection = new HandshakeController(listener, new BleConnection(context), credential);

        secureConnection = new com.jallazo.inblue.communication.vehicle.sdk.protocol.HandshakeController(listener, new BleConnection(context), credential);

        pairedConnection = new com.jallazo.inblue.communication.vehicle.sdk.session.control.HandshakeController(listener, new BleConnection(context), credential);

    }

    /**
     * The controller is chosen only from the scanned version; type is not used. 2 selects the
     * handshake controller, 3 and -125 the protocol handshake controller, and any other value the
     * session control controller.
     */
    private BaseController selectConnection (InBlueDevice device, InBlueComLib.CommunicationType type) {
        BaseController baseController = null;
        // device and its scan info must be non-null.
        switch (device.getScanInfo().getVersion()) {
            case 2:
                baseController = legacyConnection;
                break;
            case 3:
            case -125:
                baseController = secureConnection;
                break;
            default:
                baseController = pairedConnection;
                break;
        }
        return baseController;
    }

    /**
     * Connects to the selected device.
     *
     * @param applicationId the application id
     * @param device the device to which we are connecting
     * @param communicationType the connection type
     * @param sessionByte current session byte
     * @return the currently created connection
     */
    public InBlueConnection connect(InBlueComLib.ApplicationId applicationId, InBlueDevice device, InBlueComLib.CommunicationType communicationType, byte[] sessionByte) {
        // A device keeps mapping to the same controller while its scan version is unchanged. That
        // is what makes later disconnect and sendData calls reach the controller holding it as
        // connectedDevice.
        return selectConnection(device, communicationType).connect(applicationId, device, sessionByte);
    }

    /**
     * Gets the merged stream of errors of all connection controllers.
     *
     * @return              the error stream
     */
    public Observable<InBlueComLib.Error> observeErrors() {
        // Errors from all three controllers are merged with no mark of their source. A controller
        // refusing a busy request reports CONNECTION_BUSY here.
        return pairedConnection.observeErrors()
                .mergeWith(secureConnection.observeErrors())
                .mergeWith(legacyConnection.observeErrors());
    }

    /**
     * Disconnects from the given device.
     *
     * @param device the device from which to disconnect
     * @param communicationType the connection type
     */
    public void disconnect(InBlueDevice device, InBlueComLib.CommunicationType communicationType) {
        // Does nothing but log a warning unless the selected controller's connectedDevice equals
        // device.
        selectConnection(device, communicationType).disconnect(device);
    }

    /**
     * Disconnects from the given device with a reason.
     *
     * @param device the device to which to disconnect
     * @param communicationType the connection type used
     * @param reason reason to send upon disconnection
     */
    public void disconnectWithReason(InBlueDevice device, InBlueComLib.CommunicationType communicationType, int reason) {
        selectConnection(device, communicationType).disconnectWithReason(device, reason);
    }


    /**
     * Pairs with the given device.
     * @param device    the device we wish to pair with
     * @param communicationType communication type used
     * @param pairingPin the Pin to use
     */
    public void pair(InBlueDevice device, InBlueComLib.CommunicationType communicationType,String pairingPin) {
        // The selected controller replaces its connectedDevice only if it is IDLE; otherwise the
        // call ends as CONNECTION_BUSY.
        selectConnection(device, communicationType).pair(device, pairingPin);
    }


    /**
     * Gets the merged stream of connection events of all connection controllers
     *
     * @return              the connection event stream
     */
    public Observable<InBlueConnection> observeConnections() {
        return pairedConnection.observeConnections()
                .mergeWith(secureConnection.observeConnections())
                .mergeWith(legacyConnection.observeConnections());
    }

    /**
     * Sends a message to application on the vehicle.
     *
     * @param applicationId the application id of the sender
     * @param communicationType communication type.
     * @param deviceToComunicate the device to which this message is transmitted
     * @param data          the messages content
     */
    public void sendData(InBlueComLib.ApplicationId applicationId, InBlueDevice deviceToComunicate, InBlueComLib.CommunicationType communicationType, byte[] data) {
        selectConnection(deviceToComunicate, communicationType).sendData(applicationId, deviceToComunicate, data);
    }


    /**
     * Unpairs a device.
     *
     * @param device    the device we wish to unpair
     * @param communicationType device communication type.
     * @see BaseController#unpair(InBlueDevice)
     */
    public void unpair(InBlueDevice device, InBlueComLib.CommunicationType communicationType) {
        selectConnection(device, communicationType).unpair(device);
    }

    /**
     * Gets the merged stream of application data of all connection controllers
     *
     * @return              the message event stream
     */
    public Observable<IncomingAppData> observeAppData() {
        return pairedConnection.observeAppData()
                .mergeWith(secureConnection.observeAppData())
                .mergeWith(legacyConnection.observeAppData());
    }

    /**
     * @see BaseController#observePairing()
     */
    public Observable<PairingInfo> observePairing() {
        return pairedConnection.observePairing()
                .mergeWith(secureConnection.observePairing())
                .mergeWith(legacyConnection.observePairing());
    }
}
