/*
 * Drives one challenge-response exchange with the vehicle as a state machine. When the link
 * becomes authenticated, onConnectionStatus starts a 750 ms timeout and waits for a result
 * message. After that, processReceivedData parses each incoming payload with the parser chosen by
 * the current state. The handle methods publish data or an error, then either return to IDLE or
 * name the next awaited message and restart the timeout. processPairing opens a separate wait for
 * a virtual key info reply after a successful pairing event, while timeouts, resets,
 * disconnections and parse failures fall back to IDLE with an error that depends on which message
 * was pending.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.challenge;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.access.BaseVehicleHandler;
import com.jallazo.inblue.sdk.vehiclemanager.access.CommandAction;
import com.jallazo.inblue.sdk.vehiclemanager.payload.VirtualKeyInfo13Payload;
import com.jallazo.inblue.sdk.vehiclemanager.payload.VirtualKeyInfoPayload;
import com.jallazo.inblue.sdk.vehiclemanager.response.InsyncMessage;
import com.jallazo.inblue.sdk.vehiclemanager.response.PinRequestMessage;
import com.jallazo.inblue.sdk.vehiclemanager.response.RemoteDiagnosticMessage;
import com.jallazo.inblue.sdk.vehiclemanager.response.ResultResponse;
import com.jallazo.inblue.sdk.vehiclemanager.response.SynchroRequestMessage;
import com.jallazo.inblue.sdk.vehiclemanager.response.SynchroResponse;
import com.jallazo.inblue.sdk.vehiclemanager.response.TrxInfoMessage;
import com.jallazo.inblue.sdk.vehiclemanager.event.PairingData;
import com.jallazo.inblue.sdk.virtualkeymanager.RawResult;
import com.jallazo.inblue.sdk.virtualkeymanager.SidpuId;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.nio.charset.StandardCharsets;

/**
 * {@link BaseVehicleHandler} implementation using the Challenge-Response protocol to command the car.
 */
public class VehicleCommandSession extends BaseVehicleHandler {
    /**
     * The state of the session.
     */
    private State state;

    /**
     * Create a new VehicleCommandSession with the default {@link State#IDLE}.
     */
    public VehicleCommandSession() {
        // In IDLE no case of processAppMessage matches, so a payload received before
        // authentication is ignored and an empty packet is returned.
        state = State.IDLE;
    }

    /**
     * Each WAIT_ value names the message expected next; processAppMessage builds the matching
     * message class from it, and that class rejects a payload of another type.
     */
    private enum State {
        IDLE,
        WAIT_APP_MESSAGE_ZERO,
        WAIT_APP_MESSAGE_TWO,
        WAIT_APP_MESSAGE_THREE,
        WAIT_APP_MESSAGE_FOUR,
        WAIT_APP_MESSAGE_SIX,
        WAIT_APP_MESSAGE_SEVEN,
        WAIT_MESSAGE_FOURTEEN
    }

    /**
     * The engine-running flag is set to false here whatever the payload holds; every other field
     * is read from the status message as it stands.
     */
    private void handleVehicleStatus(InsyncMessage message) {
        InsyncData.Builder builder = new InsyncData.Builder();
        builder.setLockStatus(message.isLocked())
                .setFuelLevel(message.getFuelLevel())
                .setIgnitionStatus(message.getIgnitionStatus())
                .setEngineRunning(false)
                .setBatteryLevel(message.getBatteryLevel())
                .setServiceStatus(message.getServiceStatus())
                .setFrontLeftDoorState(message.isFrontLeftDoorOpen())
                .setFrontRightDoorState(message.isFrontRightDoorOpen())
                .setRearLeftDoorState(message.isRearLeftDoorOpen())
                .setRearRightDoorState(message.isRearRightDoorOpen())
                .setTrunkState(message.isTrunkOpen())
                .setHoodState(message.isHoodOpen())
                .setRearWindowState(message.isRearWindowOpen())
                .setTireFrontLeftPressure(message.getTireFrontLeftPressure())
                .setTireFrontRightPressure(message.getTireFrontRightPressure())
                .setTireRearRightPressure(message.getTireRearRightPressure())
                .setTireRearLeftPressure(message.getTireRearLeftPressure())
                .setDistanceToNextMaintenanceService(message.getDistanceToNextMaintenanceService())
                .setTotalDistanceDriven(message.getTotalDistanceDriven())
                .setLatitude(message.getLatitude())
                .setLongitude(message.getLongitude());

        publishInsyncData(builder.build());
        // This code goes out through the error channel just before the session switches to waiting
        // for the diagnostic message, so status and diagnostic data arrive as two steps of one
        // exchange.
        publishError(InBlueLibError.CHECK_FOR_REMOTE_DIAGNOSTIC);
        state = State.WAIT_APP_MESSAGE_SEVEN;
        restartTimeout(750);
    }

    /**
     * Publish remote diagnostic data.
     *
     * @param message the remoteDiagnosticMessage received.
     */
    private void handleDiagnosticData(RemoteDiagnosticMessage message) {
        // This ends the exchange without restarting the timeout; processAppMessage has already
        // stopped it.
        publishDiagnosticData(message.getDiagnosticData());
        publishError(InBlueLibError.NO_ERROR);
        state = State.IDLE;
    }

    /**
     * Publish the current trx information.
     *
     * @param message the received {@link TrxInfoMessage}
     */
    private void handleTrxInfo(TrxInfoMessage message) {
        // The count and the state are each two bytes, copied straight from the trx info message.
        publishTrxInfo(new TrxInfo(message.getTrxCountBytes(), message.getTrxStateBytes()));
        publishError(InBlueLibError.NO_ERROR);
        state = State.IDLE;
    }

    /**
     * Publish the challenge carried by the synchronization request.
     *
     * @param message the received {@link SynchroRequestMessage}.
     */
    private void handleSynchroRequest(SynchroRequestMessage message) {
        // The 16-byte challenge is handed out through publishResponse and the session goes IDLE;
        // the answer is later wrapped by buildKeyPackets into a SynchroResponse.
        publishResponse(message.getChallengeBytes());
        publishError(InBlueLibError.NO_ERROR);
        state = State.IDLE;
    }

    /**
     * Publish the data carried by the pin request.
     *
     * @param message the received {@link PinRequestMessage}.
     */
    private void handlePinRequest(PinRequestMessage message) {
        // Unlike the other handlers, this one resets the state before publishing.
        state = State.IDLE;
        publishError(InBlueLibError.NO_ERROR);
        publishData(message.getPinBytes());
    }

    /**
     * Check the result code in {@link ResultResponse} sent by the car and adapt accordingly.
     *
     * @param result the {@link ResultResponse} received.
     */
    private void handleAppMessageZero(ResultResponse result, CommandAction actionType) {
        // OK, TSR_EXPIRED and SYNCHRONIZATION_REQUEST lead to another awaited message with a new
        // 750 ms timeout; every other listed code ends in IDLE with a matching library error.
        ResultResponse.ResultCode resultCode = result.getResultCode();
        LogManager.d(logTag, "handleAppMessageZero result: " + resultCode.toString());
        switch (resultCode) {
            case KEY_OUTDATED:
                state = State.IDLE;
                publishError(InBlueLibError.KEY_IS_EXPIRED);
                break;
            case TSR_EXPIRED:
                state = State.WAIT_APP_MESSAGE_TWO;
                restartTimeout(750);
                break;
            case OK:
                // A GET_TRX_INFO action expects the trx info message next, while any other action
                // expects the vehicle status. For example, an unlock goes through result OK, then
                // the status message, then the diagnostic message.
                if (actionType == CommandAction.GET_TRX_INFO) {
                    state = State.WAIT_APP_MESSAGE_SIX;
                    restartTimeout(750);
                } else {
                    state = State.WAIT_APP_MESSAGE_FOUR;
                    restartTimeout(750);
                }
                break;
            case SYNCHRONIZATION_REQUEST:
                state = State.WAIT_APP_MESSAGE_THREE;
                restartTimeout(750);
                break;
            case KEY_NOT_YET_ACTIVE:
                state = State.IDLE;
                publishError(InBlueLibError.KEY_NOT_YET_ACTIVE);
                break;
            case PIN_CODE_EXCEEDED:
                state = State.IDLE;
                publishError(InBlueLibError.PIN_CODE_EXCEEDED);
                break;
            case SYNC_ALREADY_ONGOING:
                state = State.IDLE;
                publishError(InBlueLibError.SYNC_ALREADY_ONGOING);
                break;
            case WRONG_CHALLENGE:
                state = State.IDLE;
                publishError(InBlueLibError.WRONG_CHALLENGE);
                break;
            case REPEATED_CHALLENGE:
                state = State.IDLE;
                publishError(InBlueLibError.REPEATED_CHALLENGE);
                break;
            case COMMAND_RIGHTS_REFUSED:
                state = State.IDLE;
                publishError(InBlueLibError.RIGHTS_REFUSED);
                break;
            case UNKNOWN_ERROR:
                state = State.IDLE;
                publishError(InBlueLibError.OTHER_ERROR);
                LogManager.e(logTag, "Unknown error in AppMessageZero: result = " + resultCode.toString());
                break;
            // Codes not listed leave the state unchanged and restart no timeout.
            default:
                break;
        }
    }

    /**
     * This overload wraps the signature, MAC and body of the virtual key info reply into
     * PairingData and ends the pairing wait.
     */
    private void publishEvent(VirtualKeyInfoPayload payload) {
        publishEvent(new PairingData(payload.getSignature(), payload.getMac(), payload.getBody()));
        state = State.IDLE;
        publishError(InBlueLibError.NO_ERROR);
    }

    /**
     * Process the AppMessage sent by the car for which we were waiting for.
     * Depending on the current State, the appropriate AppMessage are created and handled.
     *
     * @param appId      the application id of the received data.
     * @param actionType the type of the {@link CommandAction} used.
     * @param payload    the data payload received by the car.
     * @return the packet constructed for sending to the vehicle
     * @throws Exception if a problem is detected during the parsing
     */
    private byte[] processAppMessage(InBlueComLib.ApplicationId appId, CommandAction actionType, byte[] payload) throws Exception {
        // None of the handlers produce a reply, so this empty array is what processReceivedData
        // returns on every path.
        byte[] packet = new byte[0];
        // The timeout is stopped before dispatch; handlers that wait for another message restart
        // it, and handlers that end the exchange leave it stopped.
        stopTimeout();
        switch (state) {
            case WAIT_APP_MESSAGE_ZERO:
                // Each message constructor throws when the type byte differs. PinRequestMessage
                // and SynchroRequestMessage also demand exactly 33 and 17 bytes. Any such failure
                // propagates to processReceivedData.
                handleAppMessageZero(new ResultResponse(payload), actionType);
                break;
            case WAIT_APP_MESSAGE_TWO:
                handlePinRequest(new PinRequestMessage(payload));
                break;
            case WAIT_APP_MESSAGE_THREE:
                handleSynchroRequest(new SynchroRequestMessage(payload));
                break;
            case WAIT_APP_MESSAGE_FOUR:
                handleVehicleStatus(new InsyncMessage(payload));
                break;
            case WAIT_APP_MESSAGE_SIX:
                handleTrxInfo(new TrxInfoMessage(payload));
                break;
            case WAIT_APP_MESSAGE_SEVEN:
                handleDiagnosticData(new RemoteDiagnosticMessage(payload));
                break;
            case WAIT_MESSAGE_FOURTEEN: {
                VirtualKeyInfoPayload virtualKeyInfoPayload = new VirtualKeyInfoPayload(payload);
                publishEvent(virtualKeyInfoPayload);
            }
            break;
        }
        return packet;
    }

    /**
     * Create a new virtual key info 13.
     */
    private byte[] buildPairingPayload(InBlueConnection connection, String msg, SidpuId sidpuId) {
        // If there is no device, or the scan info version equals 0x83, pairing finishes at once
        // with NO_ERROR and an empty payload. Otherwise the request is built and the session waits
        // for message fourteen.
        byte[] payload = new byte[0];
        if (connection.getDevice() == null || connection.getDevice().getScanInfo().getVersion() == (byte) 0x83) {
            state = State.IDLE;
            publishError(InBlueLibError.NO_ERROR);
        } else {
            state = State.WAIT_MESSAGE_FOURTEEN;
            restartTimeout(750);
            payload = buildPairingRequest(msg, sidpuId);
        }
        return payload;
    }

    /**
     * The key id comes from the sidpuId bytes and the second data field from msg encoded as UTF-8.
     */
    private byte[] buildPairingRequest(String msg, SidpuId sidpuId) {
        VirtualKeyInfo13Payload.VirtualKeyInfo13Builder builder = new VirtualKeyInfo13Payload.VirtualKeyInfo13Builder()
                .withKeyId(sidpuId.getBytes())
                .withData2(msg.getBytes(StandardCharsets.UTF_8));
        return builder.toPayload().getBytes();
    }

    /**
     * Default processReceivedData of {@link BaseVehicleHandler} is not used. Another method
     * {@link #processAppMessage(InBlueComLib.ApplicationId, CommandAction, byte[])} is created to process the application
     * message received and use the state of the handler.
     */
    @Override
    public byte[] processReceivedData(InBlueConnection connection, InBlueComLib.ApplicationId appId, CommandAction actionType, byte[] payload) {
        setConnection(connection);
        byte[] packet = new byte[0];
        try {
            packet = processAppMessage(appId, actionType, payload);
        } catch (Exception e) {
            // Any exception from parsing ends the exchange in IDLE, including type and length
            // mismatches and reads past the payload.
            LogManager.e(logTag, "Error in message parsing, going to idle", e);
            state = State.IDLE;
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }
        LogManager.d(logTag, "processReceivedData ending state: " + state);
        return packet;
    }

    @Override
    public byte[] processPairing(InBlueConnection connection, String msg, InBlueComLib.PairingEvent pairingEvent, SidpuId sidpuId) {
        // Only SUCCESS produces a payload; every other pairing event resets to IDLE without
        // publishing an error.
        byte[] packet = new byte[0];
        switch (pairingEvent) {
            case SUCCESS:
                packet = buildPairingPayload(connection, msg, sidpuId);
                break;
            default:
                state = State.IDLE;
        }
        return packet;
    }

    @Override
    public byte[][] buildKeyPackets(RawResult res) {
        // res.getData() must supply at least 32 bytes, which are copied after the type byte into
        // one 33-byte packet.
        byte[][] packets = {new SynchroResponse.Builder()
                .withKey(res.getData())
                .buildResponse().getPayload()};
        return packets;
    }

    @Override
    public void onConnectionStatus(InBlueConnection connection) {
        InBlueComLib.ConnectionStatus status = connection.getConnectionStatus();
        // Authentication is what starts each exchange, so the first awaited message is always the
        // result message.
        if (status == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            startTimeout(750);
            state = State.WAIT_APP_MESSAGE_ZERO;
        } else {
            // Losing the link while the status is awaited is reported as INSYNC_NOT_RECEIVED;
            // every other status change goes to IDLE silently.
            if (status == InBlueComLib.ConnectionStatus.DISCONNECTED && state == State.WAIT_APP_MESSAGE_FOUR) {
                publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
            }
            state = State.IDLE;
        }
    }

    /**
     * When a timeout occurs, triggers the error matching the {@link #state current state} and sets it to IDLE.
     */
    @Override
    protected void onTimeout() {
        LogManager.i(logTag, "Timeout: ");
        // The two states reached after a successful command get their own errors; any other state,
        // IDLE included, reports TIMEOUT_OCCURRED.
        if (state == State.WAIT_APP_MESSAGE_FOUR) {
            publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
        } else if (state == State.WAIT_APP_MESSAGE_SEVEN) {
            publishError(InBlueLibError.DIAGNOSTIC_DATA_NOT_RECEIVED);
        } else {
            publishError(InBlueLibError.TIMEOUT_OCCURRED);
        }
        state = State.IDLE;
    }

    @Override
    protected void resetState() {
        LogManager.i(logTag, "set to idle");
        // An error is published only if an exchange was pending, so resetting an idle session
        // publishes nothing.
        if (state == State.WAIT_APP_MESSAGE_FOUR) {
            publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
        } else if (state != State.IDLE) {
            publishError(InBlueLibError.CONNECTION_INTERRUPTED_BLE);
        }
        state = State.IDLE;
    }
}
