/*
 * Runs the phone side of a handshake with a vehicle over a BLE transport as a state machine kept
 * in `state`, which transport events, incoming packets and timeouts all read and change. Outside
 * pairing, a CONNECTED event moves to WAIT_MESSAGE_TWO and calls startDerivation when the device's
 * version byte is not 0x83. A challenge packet received in that state is parsed and its data is
 * passed to respondToChallenge. Sending a response through transmitBytesWithType moves to
 * WAIT_APP_MESSAGE_ONE, and later application packets advance through WAIT_APP_MESSAGE_TWO to
 * WAIT_APP_MESSAGE_OTHERS. The error, timeout-abort and disconnect paths emit the matching error
 * or pairing event and return to IDLE.
 */
package com.jallazo.inblue.communication.vehicle.sdk.protocol;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.connection.BaseController;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScan;
import com.jallazo.inblue.communication.vehicle.sdk.protocol.message.ChallengeMessage;
import com.jallazo.inblue.communication.vehicle.sdk.protocol.message.ResponseMessage;
import com.jallazo.inblue.communication.vehicle.sdk.protocol.message.TransMessage;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * This class implements the handshake: a trans message is sent, the challenge
 * received from the car is answered with a response, then application messages
 * are exchanged.
 */
public final class HandshakeController extends BaseController {

    /**
     * During a handshake the states are reached in declaration order; IDLE is both the start and
     * the state every failure path resets to.
     */
    private enum HandshakeState {
        IDLE,                   // nothing to do, let's wait
        WAIT_MESSAGE_TWO,       // we sent trans message and are waiting for challenge
        WAIT_APP_MESSAGE_ONE,   // we sent a response and waiting for an application message in order to start
        WAIT_APP_MESSAGE_TWO,   // we sent a response and waiting for an application message in order to finish the handshake
        WAIT_APP_MESSAGE_OTHERS, // from now on, we can exchange directly application messages
    }


    private final String TAG = logTag;

    /**
     * Kept after parsing so that onTimeout can resend the response while in WAIT_APP_MESSAGE_TWO;
     * it stays null until a challenge has been parsed.
     */
    private ChallengeMessage challengeMessage;

    // Current state of the controller
    private HandshakeState state = HandshakeState.IDLE;

    /**
     * Creates the controller for the given device, transport and credentials.
     *
     * @param device
     * @param transport
     * @param credentials
     */
    public HandshakeController(DeviceScan device, BleConnection transport, Credential credentials) {
        super(device, transport, credentials, true);
    }

    /**
     * Handles a received application message according to the handshake state.
     *
     * @param payload
     */
    private void handleAppMessage(byte[] payload) {
        try {
            // The first application message stops the running timeout and is used to acknowledge
            // the challenge; the second only marks the handshake as finished.
            if (state == HandshakeState.WAIT_APP_MESSAGE_ONE) {
                stopTimeout();
                acknowledgeChallenge(payload);
                state = HandshakeState.WAIT_APP_MESSAGE_TWO;

            } else if (state == HandshakeState.WAIT_APP_MESSAGE_TWO) {
                state = HandshakeState.WAIT_APP_MESSAGE_OTHERS;
            }
            // Reached in every state, so the two handshake messages are also delivered to the
            // application, after the state change.
            onReceivedAppData(applicationId, payload);
        } catch (Exception e) {
            // Any exception from acknowledgement or delivery is reported as a wrongly formatted
            // packet, a delayed disconnect is posted and the controller returns to IDLE.
            LogManager.e(TAG, "Error in app message, going to Idle", e);
            emitError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            transportProtocol.postDisconnect(750);
            state = HandshakeState.IDLE;
        }
    }

    @Override
    protected void onTransportEvent(com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection.TransportProtocolEvent type) {
        LogManager.i(TAG, "handleTPEvent: TPEvent = " + type.toString() + ", controllerState = " + state.toString());
        // Cases that end with break fall through to restartTimeout(timeoutPeriod) at the bottom;
        // cases that return arm or stop their own timeout.
        int timeoutPeriod = 0;

        switch (type) {
            case CONNECTING:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTING);
                // While pairing runs, the 15_000 period is applied by the restart at the end;
                // otherwise a 5_000 timeout is started and the method returns.
                if (getOperation().equals(Operation.PAIRING_RUNNING)) {
                    timeoutPeriod = 15_000;
                } else {
                    startTimeout(5_000);
                    return;
                }
                break;
            case CONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTED);
                // Reset on every connection; onTimeout retries only while retryCount is negative.
                retryCount = 0;
                // While pairing runs, the handshake is not started here and only a 60_000 timeout
                // is armed.
                if (getOperation().equals(Operation.PAIRING_RUNNING)) {
                    timeoutPeriod = 60_000;
                } else {
                    restartTimeout(5_000);
                    state = HandshakeState.WAIT_MESSAGE_TWO;
                    // Derivation is started only for devices whose scanned version byte differs
                    // from 0x83; for 0x83 the controller just waits in WAIT_MESSAGE_TWO.
                    if (connectedDevice.getScanInfo().getVersion() != (byte) (0x83)) {
                        startDerivation();
                    }
                    return;
                }
                break;
            case PAIRED:
                // A PAIRED event is ignored when no pairing device is set.
                if (pairingDevice != null) {
                    emitPairingEvent(InBlueComLib.PairingEvent.SUCCESS);
                    emitError(InBlueComLib.Error.NO_ERROR);
                    // Devices other than 0x83 go straight to exchanging application messages under
                    // a 750 timeout, while 0x83 devices end the pairing operation in IDLE.
                    if (connectedDevice.getScanInfo().getVersion() != (byte) (0x83)) {
                        state = HandshakeState.WAIT_APP_MESSAGE_OTHERS;
                        timeoutPeriod = 750;
                    } else {
                        this.setOperation(Operation.IDLE);
                        state = HandshakeState.IDLE;
                        return;
                    }
                } else return;
                break;
            case DISCONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.DISCONNECTED);
                transportProtocol.close();

                // A disconnect while IDLE or in WAIT_APP_MESSAGE_TWO is not reported as an error;
                // in any other state it emits CONNECTION_INTERRUPTED and, during pairing, a
                // pairing failure.
                if (state != HandshakeState.IDLE && state != HandshakeState.WAIT_APP_MESSAGE_TWO) {
                    LogManager.i(TAG, "Trigger timeout: " + state);

                    emitError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                    if (getOperation().equals(Operation.PAIRING_RUNNING)) {
                        emitPairingEvent(InBlueComLib.PairingEvent.FAILED);
                    }
                }

                setOperation(Operation.IDLE);
                state = HandshakeState.IDLE;
                stopTimeout();
                return;
            case UNPAIRED:
                this.setOperation(Operation.IDLE);
                state = HandshakeState.IDLE;
                emitPairingEvent(InBlueComLib.PairingEvent.UNPAIRED);
                return;

            case OS_CONNECTION_ERROR:
                stopTimeout();
                state = HandshakeState.IDLE;

                // During pairing only the pairing failure is emitted, not the OS_CONNECTION_ERROR
                // error.
                if (getOperation().equals(Operation.PAIRING_RUNNING)) {
                    emitPairingEvent(InBlueComLib.PairingEvent.FAILED);
                } else {
                    emitError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                }
                setOperation(Operation.IDLE);
                return;
            default:
                // do nothing
                return;
        }

        restartTimeout(timeoutPeriod);
    }


    @Override
    protected void transmitAppData(InBlueComLib.ApplicationId id, byte[] packet) {
        // The application id is ignored and the packet goes out unchanged, matching encodeAppData,
        // which also returns its input as is.
        sendPacket(packet);
    }

    @Override
    protected void transmitBytes(byte[] param) {
        // Raw bytes are wrapped as a trans message, whose builder copies exactly 32 of them after
        // the type byte.
        sendPacket(new TransMessage.Builder()
                .setData(param)
                .buildTrans()
                .getPayload());
    }

    @Override
    protected void transmitBytesWithType(byte[] param, byte trailer) {
        sendPacket(new ResponseMessage.Builder().
                setResponseData(param).
                        setTrailer(trailer).
                        buildResponse().getPayload());
        // Set after sending so that the next incoming packet is treated as the first application
        // message.
        state = HandshakeState.WAIT_APP_MESSAGE_ONE;
    }

    @Override
    protected void handleIncomingData(byte[] packet) {
        switch (state) {
            case WAIT_MESSAGE_TWO:
                // Any packet in this state reports AUTHENTICATING before parsing; a packet whose
                // first byte is not the challenge code throws and is handled as a wrong format.
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATING);
                try {
                    challengeMessage = new ChallengeMessage(packet);
                    respondToChallenge(challengeMessage.getChallengeData(), (byte) 0);
                } catch (Exception e) {
                    LogManager.e(TAG, "Error in message two, going to Idle", e);
                    emitError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    transportProtocol.postDisconnect(750);
                    state = HandshakeState.IDLE;
                }
                break;
            case WAIT_APP_MESSAGE_ONE:
                // Falls through, so the first application message reports AUTHENTICATED and is
                // then handled like the others.
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATED);
            case WAIT_APP_MESSAGE_TWO:
            case WAIT_APP_MESSAGE_OTHERS:
                handleAppMessage(packet);
                break;
            default:
                break;
        }
        LogManager.d(TAG, "State: " + state);
    }

    @Override
    protected byte[] encodeAppData(byte[] appMessage) {
        return appMessage;
    }

    /**
     * exec sending packet
     *
     * @param payload
     */
    void sendPacket(byte[] payload) {
        transportProtocol.sendSegmented(payload);
    }


    /**
     * timeout from the transport.
     * retries the pending message while retryCount is negative, otherwise aborts
     */
    @Override
    protected void onTimeout() {
        // Retries only in the two waiting states and only while retryCount is negative,
        // incrementing it each time; for example, starting from -2, two timeouts retry and the
        // third aborts.
        if ((this.state == HandshakeState.WAIT_MESSAGE_TWO || this.state == HandshakeState.WAIT_APP_MESSAGE_TWO) && retryCount < 0) {
            retryCount++;
            if (this.state == HandshakeState.WAIT_MESSAGE_TWO) {
                startDerivation();
                LogManager.d(TAG, "retrying sendTrans : " + retryCount);
            } else {
                if (this.state == HandshakeState.WAIT_APP_MESSAGE_TWO) {
                    // Resends the response built from the stored challenge, which must already
                    // have been parsed in WAIT_MESSAGE_TWO.
                    respondToChallenge(challengeMessage.getChallengeData(), (byte) 0);
                    LogManager.d(TAG, "retrying handleChallenge : " + retryCount);
                }
            }
        } else {
            LogManager.i(TAG, "Timeout: ");
            if (getOperation().equals(Operation.PAIRING_RUNNING)) {
                emitPairingEvent(InBlueComLib.PairingEvent.FAILED);
            }
            retryCount = 0;
            emitError(InBlueComLib.Error.TIMEOUT_OCCURRED);
            state = HandshakeState.IDLE;
            this.setOperation(Operation.IDLE);
            // The connection is told about the disconnect before the transport itself is
            // disconnected.
            if (connection != null) {
                connection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
            }
            transportProtocol.disconnect();
        }
    }


    @Override
    protected void onDisconnectRequested() {
        LogManager.i(TAG, "set to idle");
        this.state = HandshakeState.IDLE;
    }

}
