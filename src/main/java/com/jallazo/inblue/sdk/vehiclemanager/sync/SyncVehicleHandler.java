/*
 * Runs the synchronization exchange with a vehicle as a state machine driven by incoming messages.
 * Once the connection reports AUTHENTICATED, the handler waits for a result packet. Depending on
 * that result, it ends with an error, waits for a status packet and then a telemetry packet, or
 * waits for a second data block to join with one carried in the result. Each expected packet is
 * parsed in processReceivedData through dispatchPacket, which first stops the running timeout.
 * Results go out on the subjects inherited from BaseVehicleHandler, and a timeout, a parse failure
 * or a reset returns the state to IDLE with an error.
 */
package com.jallazo.inblue.sdk.vehiclemanager.sync;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.access.BaseVehicleHandler;
import com.jallazo.inblue.sdk.vehiclemanager.access.CommandAction;
import com.jallazo.inblue.sdk.vehiclemanager.packet.Data2Packet;
import com.jallazo.inblue.sdk.vehiclemanager.packet.Packet;
import com.jallazo.inblue.sdk.vehiclemanager.packet.PacketFactory;
import com.jallazo.inblue.sdk.vehiclemanager.packet.ResultPacket;
import com.jallazo.inblue.sdk.vehiclemanager.packet.StatusPacket;
import com.jallazo.inblue.sdk.vehiclemanager.packet.TelemetryPacket;
import com.jallazo.inblue.sdk.virtualkeymanager.SidpuId;
import com.jallazo.inblue.sdk.virtualkeymanager.RawResult;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Vehicle Manager interacting with the vehicle when performing synchronization. The state machine for
 * synchronization will receive packets coming from the vehicle and act in consequence. Packets that can be
 * received during the synchronization are: Packet 5, 6, 7 and 8 (respectively result, data2, status and telemetry)
 */
public class SyncVehicleHandler extends BaseVehicleHandler
{
    /**
     * Key material handled by buildKeyPackets spans 32 bytes and is sent as two halves of
     * HALF_BLOCK_SIZE each.
     */
    private static final int BLOCK_SIZE = 32;
    private static final int HALF_BLOCK_SIZE = 16;

    /**
     * Holds the status packet and then the telemetry packet of one sync. buildSyncData reads them
     * at indices 0 and 1, which relies on handlePacketFive clearing the list before packet seven
     * is added.
     */
    private List<Packet> packets = new ArrayList<>();
    /**
     * First data block carried by a TSR_EXPIRED result, kept until packet six supplies the second
     * block.
     */
    private byte[] pendingData;

    /**
     * Decides which packet type dispatchPacket expects next; in IDLE, incoming messages are
     * ignored.
     */
    private SyncState state = SyncState.IDLE;

    private enum SyncState {
        IDLE,
        WAIT_PACKET_FIVE, // Result
        WAIT_PACKET_SIX,  // Data 2
        WAIT_PACKET_SEVEN, // Status
        WAIT_PACKET_EIGHT  // Telemetry
    }

    /**
     * Maps the result code of packet five to the next state or to a terminal error. The timeout is
     * restarted only in branches that keep waiting for another packet.
     */
    private void handlePacketFive(InBlueDevice device, ResultPacket packet) {
        ResultPacket.ResultType type = packet.getResult();

        // Set only for TIMER_RESYNCHRO, which publishes the result's data as the response instead
        // of the null response sent for other results.
        boolean isResync = false;
        LogManager.d(logTag, "handlePacketFive result: " + type.toString());
        // A result type not named in these cases leaves the state unchanged, but the null response
        // and the clearing of packets below still run.
        switch (type) {
            case UNKNOWN:
                state = SyncState.IDLE;
                publishError(InBlueLibError.OTHER_ERROR);
                LogManager.e(logTag, "Unknown error in Packet 5");
                break;
            case OK:
                // Devices reporting scan version 0x83 end the synchronization here
                if(device != null && device.getScanInfo().getVersion() == (byte) 0x83) {
                    state = SyncState.IDLE;
                    publishError(InBlueLibError.NO_ERROR);
                    restartTimeout(TIMEOUT_MS);
                } else {
                    state = SyncState.WAIT_PACKET_SEVEN;
                    restartTimeout(TIMEOUT_MS);
                }
                break;
            // Resynchronization forwards the data carried in the result to response listeners,
            // then continues with the same status and telemetry sequence as OK.
            case TIMER_RESYNCHRO:
                isResync = true;
                publishResponse(packet.getData2());
                state = SyncState.WAIT_PACKET_SEVEN;
                restartTimeout(TIMEOUT_MS);
                break;
            case KEY_NOT_YET_ACTIVE:
                state = SyncState.IDLE;
                publishError(InBlueLibError.KEY_NOT_YET_ACTIVE);
                break;
            case KEY_OUTDATED:
                state = SyncState.IDLE;
                publishError(InBlueLibError.KEY_IS_EXPIRED);
                break;
            // The result carries only part of the data, so it is held in pendingData while the
            // handler waits for the data-two packet with the rest.
            case TSR_EXPIRED:
                pendingData = packet.getData2();
                state = SyncState.WAIT_PACKET_SIX;
                restartTimeout(TIMEOUT_MS);
                break;
            case PIN_CODE_EXCEEDED:
                state = SyncState.IDLE;
                publishError(InBlueLibError.PIN_CODE_EXCEEDED);
                break;
            case SYNC_ALREADY_ONGOING:
                state = SyncState.IDLE;
                publishError(InBlueLibError.SYNC_ALREADY_ONGOING);
                break;
        }

        // Response listeners thus get one emission per result packet, null when the result carried
        // no data for them.
        if (!isResync) {
            publishResponse((byte[]) null);
        }
        // Starts every sync from an empty packet list so that the status and telemetry packets
        // land at indices 0 and 1.
        packets.clear();
    }

    /**
     * Telemetry is the last packet of the sequence. Both stored packets are turned into published
     * data and the sync ends with NO_ERROR; no timeout is restarted, since dispatchPacket already
     * stopped it.
     */
    private void handlePacketEight(TelemetryPacket packet) {
        packets.add(packet);

        buildSyncData();

        state = SyncState.IDLE;
        publishError(InBlueLibError.NO_ERROR);
    }

    /**
     * The status packet is stored for buildSyncData, and dispatchPacket restarts the timeout after
     * this call while the telemetry packet is awaited.
     */
    private void handlePacketSeven(StatusPacket packet) {
        packets.add(packet);
        state = SyncState.WAIT_PACKET_EIGHT;
    }

    /**
     * Combines the block kept from packet five with this packet's payload through Utils.concat.
     * NO_ERROR is published before the combined data reaches getData listeners.
     */
    private void handlePacketSix(Data2Packet packet) {
        // A null pendingData means no first block was stored, so the data cannot be completed and
        // the sync stops with a format error.
        if (pendingData != null) {
            byte[] secondBlock = packet.getPayload();
            state = SyncState.IDLE;
            publishError(InBlueLibError.NO_ERROR);
            publishData(Utils.concat(pendingData, secondBlock));
        } else {
            LogManager.e(logTag, "Invalid DATA_1 part, aborting");
            state = SyncState.IDLE;
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }
    }

    /**
     * Parses the message as the packet the current state expects and hands it to the matching
     * handler. Parse or handling exceptions propagate to processReceivedData, and the returned
     * array is always empty.
     */
    private byte[] dispatchPacket(InBlueConnection connection, InBlueComLib.ApplicationId appId, CommandAction type, byte[] message) throws Exception {
        byte[] dataToBeSent = new byte[0];
        switch (state) {
            case IDLE:
                break;
            case WAIT_PACKET_FIVE:
                // The timer is stopped before parsing, so a message that fails to parse leaves no
                // timeout pending; the chosen handler restarts the timer if another packet is
                // still expected.
                stopTimeout();
                ResultPacket resultPacket = ResultPacket.parse(message);
                handlePacketFive(connection.getDevice(), resultPacket);

                break;
            case WAIT_PACKET_SIX: // Wait TRSP 6
                stopTimeout();
                Data2Packet data2Packet = Data2Packet.parse(message);
                handlePacketSix(data2Packet);
                break;
            case WAIT_PACKET_SEVEN:
                stopTimeout();
                StatusPacket statusPacket = StatusPacket.parse(message);
                handlePacketSeven(statusPacket);
                // The same 750 ms as TIMEOUT_MS bounds the wait for the telemetry packet.
                restartTimeout(750);
                break;
            case WAIT_PACKET_EIGHT: // Wait TRSP 8
                stopTimeout();
                handlePacketEight(TelemetryPacket.parse(message));
                break;
        }

        return dataToBeSent;
    }

    /**
     * Reads the status packet at index 0 and the telemetry packet at index 1. Any other order
     * fails the casts, and that exception ends in processReceivedData's format error.
     */
    private void buildSyncData() {
        InsyncData.Builder insyncBuilder = new InsyncData.Builder();
        StatusPacket statusPacket = (StatusPacket) packets.get(0);
        TelemetryPacket telemetryPacket = (TelemetryPacket) packets.get(1);

        // Location comes from the telemetry packet and the rest from the status packet, while
        // engine running is set to false rather than read from either.
        insyncBuilder
                .setLockStatus(statusPacket.isLocked())
                .setFuelLevel(statusPacket.getFuelLevel())
                .setIgnitionStatus(statusPacket.isIgnitionOn())
                .setEngineRunning(false)
                .setBatteryLevel(statusPacket.getBatteryLevel())
                .setServiceStatus(statusPacket.isServiceIndicatorSet())
                .setFrontLeftDoorState(statusPacket.isFrontLeftDoorOpened())
                .setFrontRightDoorState(statusPacket.isFrontRightDoorOpened())
                .setRearLeftDoorState(statusPacket.isRearLeftDoorOpened())
                .setRearRightDoorState(statusPacket.isRearRightDoorOpened())
                .setTrunkState(statusPacket.isTrunkOpened())
                .setHoodState(statusPacket.isHoodOpened())
                .setRearWindowState(statusPacket.isRearWindowOpened())
                .setTireFrontLeftPressure(statusPacket.getTireFrontLeftPressure())
                .setTireFrontRightPressure(statusPacket.getTireFrontRightPressure())
                .setTireRearRightPressure(statusPacket.getTireRearRightPressure())
                .setTireRearLeftPressure(statusPacket.getTireRearLeftPressure())
                .setDistanceToNextMaintenanceService(statusPacket.getDistanceToNextMaintenanceService())
                .setTotalDistanceDriven(statusPacket.getTotalDistanceDriven())
                .setLatitude(telemetryPacket.getLatitude())
                .setLongitude(telemetryPacket.getLongitude());

        publishInsyncData(insyncBuilder.build());

        DiagnosticData.Builder diagnosticBuilder = new DiagnosticData.Builder();
        diagnosticBuilder
                .setDateLastSync(telemetryPacket.getDateLastSync())
                .setNumberCcReset(statusPacket.getNumberCcReset())
                .setNumberFailedCommands(statusPacket.getNumberFailedCommands())
                .setNumberSuccessfulCommands(statusPacket.getNumberSuccessfulCommands())
                .setNumberTrxReset(statusPacket.getNumberTrxReset())
                .setSwVersionCc(statusPacket.getSwVersionCc())
                .setSwVersionRl78(statusPacket.getSwVersionRl78())
                .setSynchronizationState(telemetryPacket.getSynchronizationState())
                .setTCount(telemetryPacket.getTCount())
                .setTimeSinceReset(statusPacket.getTimeSinceReset());
        publishDiagnosticData(diagnosticBuilder.build());
    }

    @Override
    public byte[] processReceivedData(InBlueConnection connection, InBlueComLib.ApplicationId appId, CommandAction type, byte[] message) {
        // Stores the connection first, because the publish methods drop results while no
        // connection is set.
        setConnection(connection);
        byte[] dataToBeSent = new byte[0];
        try {
            dataToBeSent = dispatchPacket(connection, appId, type, message);
        } catch (Exception e) {
            LogManager.e(logTag, "Error in message parsing, going to idle", e);
            state = SyncState.IDLE;
            publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
        }

        LogManager.d(logTag, "processReceivedData ending state: " + state);

        return dataToBeSent;
    }

    @Override
    public byte[] processPairing(InBlueConnection connection, String pairingResource, InBlueComLib.PairingEvent pairingEvent, SidpuId data) {
        return new byte[0];
    }

    @Override
    public byte[][] buildKeyPackets(RawResult rawResult) {
        // Bytes 0 to 15 go to the MSB packet and bytes 16 to 31 to the LSB packet. For example, 20
        // bytes of data give an LSB half of bytes 16 to 19 followed by 12 zero bytes, and bytes
        // past 31 are ignored. Fewer than 16 bytes make the second copyOfRange throw.
        Packet msbPacket = PacketFactory.createSyncMsbPacket(Arrays.copyOfRange(rawResult.getData(), 0, HALF_BLOCK_SIZE));
        Packet lsbPacket = PacketFactory.createSyncLsbPacket(Arrays.copyOfRange(rawResult.getData(), HALF_BLOCK_SIZE, BLOCK_SIZE));

        return new byte[][]{msbPacket.getData(), lsbPacket.getData()};
    }

    @Override
    public void onConnectionStatus(InBlueConnection connection) {
        // Only an authenticated connection starts a sync, with the timer bounding the wait for
        // packet five. Any other status drops to IDLE without publishing an error.
        if(connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            startTimeout(TIMEOUT_MS);
            state = SyncState.WAIT_PACKET_FIVE;
        } else {
            state = SyncState.IDLE;
        }
    }

    @Override
    protected void onTimeout() {
        // Runs on the main looper when a started timer expires, ending the sync whatever the
        // current state and reporting TIMEOUT_OCCURRED.
        LogManager.i(logTag, "Timeout: ");
        state = SyncState.IDLE;
        publishError(InBlueLibError.TIMEOUT_OCCURRED);
    }

    @Override
    protected void resetState(){
        LogManager.i(logTag, "set to idle");
        // An error is published only when a sync was under way, so resetting an idle handler
        // publishes nothing.
        if(state != SyncState.IDLE){
            publishError(InBlueLibError.CONNECTION_INTERRUPTED_BLE);
        }
        state = SyncState.IDLE;
    }
}
