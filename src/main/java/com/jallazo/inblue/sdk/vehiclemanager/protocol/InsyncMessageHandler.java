/*
 * Drives one vehicle exchange as a small state machine over incoming payloads. Authentication arms
 * a 750 ms timeout and waits for a result payload; an OK result then waits for either Insync
 * status or the paired list, and a successful pairing event sends a key-exchange payload and waits
 * for virtual key information. Each received payload is parsed by the message class that matches
 * the current state, its content is published through the base handler, and the state returns to
 * IDLE. Parse failures, timeouts, disconnects and resets also return to IDLE, each publishing its
 * own error, while a payload that arrives in IDLE is ignored.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.access.BaseVehicleHandler;
import com.jallazo.inblue.sdk.vehiclemanager.access.CommandAction;
import com.jallazo.inblue.sdk.vehiclemanager.event.PairingData;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.messages.InsyncMessage;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.messages.KeyExchangeMessage;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.messages.PairedListMessage;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.messages.ResultMessage;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.messages.VirtualKeyInfoMessage;
import com.jallazo.inblue.sdk.virtualkeymanager.RawResult;
import com.jallazo.inblue.sdk.virtualkeymanager.SidpuId;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.nio.charset.StandardCharsets;

/**
 * Message handler for the result, Insync, paired list and virtual key messages
 */
public class InsyncMessageHandler extends BaseVehicleHandler {

	/** The state. */
	private HandlerState state = HandlerState.IDLE;

	/**
	 * Names which payload the handler expects next. processPayload picks the parser from it, and
	 * onTimeout and resetState use WAIT_MESSAGE_FIVE to tell a missing Insync apart from other
	 * failures.
	 */
	private enum HandlerState {
		IDLE,
		WAIT_MESSAGE_FOUR,
		WAIT_MESSAGE_FIVE,
		WAIT_MESSAGE_FOURTEEN,
		WAIT_MESSAGE_FIFTEEN,
	}

	/**
	 * Publishes the five paired entries flattened into one byte array, then reports success and
	 * goes idle.
	 */
	private void handlePairedList(PairedListMessage message) {
		publishData(Utils.tableByteToByteArray(message.getPairedEntries()));
		publishError(InBlueLibError.NO_ERROR);
		state = HandlerState.IDLE;
	}

	private void handleInsync(InsyncMessage message) {
		// Building Insync Data object
		final InsyncData.Builder insyncBuild = new InsyncData.Builder();
		// Ignition is always reported as off. Every other field is read from the parsed payload,
		// whose fixed 22-byte size the InsyncMessage constructor has already checked.
		insyncBuild.setLockStatus(message.isLocked()).setFuelLevel(message.getFuelLevel()).setIgnitionStatus(false)
				.setEngineRunning(message.isEngineRunning()).setBatteryLevel(message.getBatteryLevel())
				.setServiceStatus(message.isServiceRequired()).setFrontLeftDoorState(message.isFrontLeftDoorOpen())
				.setFrontRightDoorState(message.isFrontRightDoorOpen()).setRearLeftDoorState(message.isRearLeftDoorOpen())
				.setRearRightDoorState(message.isRearRightDoorOpen()).setTrunkState(message.isTrunkOpen())
				.setHoodState(message.isHoodOpen()).setRearWindowState(message.isRearWindowOpen())
				.setTireFrontLeftPressure(message.getTireFrontLeftPressure())
				.setTireFrontRightPressure(message.getTireFrontRightPressure())
				.setTireRearRightPressure(message.getTireRearRightPressure())
				.setTireRearLeftPressure(message.getTireRearLeftPressure())
				.setDistanceToNextMaintenanceService(message.getDistanceToNextService())
				.setTotalDistanceDriven(message.getTotalDistanceDriven()).setLatitude(message.getLatitude())
				.setLongitude(message.getLongitude());

		// The status data is published before the NO_ERROR code, the same data-then-code order the
		// other handlers here use.
		publishInsyncData(insyncBuild.build());
		publishError(InBlueLibError.NO_ERROR);
		state = HandlerState.IDLE;
	}

	/**
	 * Moves the exchange on from a result payload: OK keeps waiting with a fresh 750 ms timeout,
	 * and any other code ends it with an error. ResultCode.fromCode turns unlisted bytes into
	 * UNKNOWN_ERROR, so the switch covers every value getResult can return.
	 */
	private void handleResult(ResultMessage message, CommandAction action) {
		ResultMessage.ResultCode payload;

		payload = message.getResult();
		LogManager.d(logTag, "handleMessageFour result: " + payload.toString());

		switch (payload) {
			case OK:
				// A GET_PAIRED_LIST command expects a paired-list payload next; every other
				// command expects Insync status.
				state = action == CommandAction.GET_PAIRED_LIST ? HandlerState.WAIT_MESSAGE_FIFTEEN : HandlerState.WAIT_MESSAGE_FIVE;
				restartTimeout(750);
				break;
			case COMMAND_RIGHTS_REFUSED:
				state = HandlerState.IDLE;
				publishError(InBlueLibError.RIGHTS_REFUSED);
				break;
			case UNUSED_1:
			case UNUSED_2:
			case UNUSED_3:
			case UNUSED_4:
			case UNUSED_5:
			case UNUSED_6:
			case UNKNOWN_ERROR:
				state = HandlerState.IDLE;
				publishError(InBlueLibError.OTHER_ERROR);
				LogManager.e(logTag, "Unknown error in Message 4: result = " + payload.toString());
				break;
		}
	}

	/**
	 * Hands key parts 3 and 4 and the 61-byte key body to listeners as pairing data, which ends
	 * the pairing exchange.
	 */
	private void handleVirtualKeyInfo(VirtualKeyInfoMessage message) {
		publishEvent(new PairingData(message.getKeyPart3(), message.getKeyPart4(), message.getKeyBody()));
		state = HandlerState.IDLE;
		publishError(InBlueLibError.NO_ERROR);
	}

	/**
	 * Routes the payload to the parser for the current state. The timeout is stopped before
	 * parsing, so a payload that then fails to parse is not also reported as a timeout. In IDLE
	 * nothing is parsed, and every path returns an empty array.
	 */
	private byte[] processPayload(InBlueComLib.ApplicationId appId, CommandAction command, byte[] bytes) throws Exception {
		byte[] responseBytes = new byte[0];

		switch (state) {
			case WAIT_MESSAGE_FOUR:
				stopTimeout();
				handleResult(new ResultMessage(bytes), command);
				break;
			case WAIT_MESSAGE_FIVE:
				stopTimeout();
				handleInsync(new InsyncMessage(bytes));
				break;
			case WAIT_MESSAGE_FIFTEEN:
				stopTimeout();
				handlePairedList(new PairedListMessage(bytes));
				break;
			case WAIT_MESSAGE_FOURTEEN:
				stopTimeout();
				handleVirtualKeyInfo(new VirtualKeyInfoMessage(bytes));
				break;
		}

		return responseBytes;
	}

	private byte[] startPairing(InBlueConnection conn, String pairingPin, SidpuId sidpuId) {
		byte[] responseBytes = new byte[0];
		// A missing device, or a scan-info version byte equal to 0x83, skips the key exchange and
		// reports success at once.
		if(conn.getDevice() != null && conn.getDevice().getScanInfo().getVersion() != (byte)0x83) {
			state = HandlerState.WAIT_MESSAGE_FOURTEEN;
			restartTimeout(750);
			responseBytes = buildPairingMessage(pairingPin, sidpuId);
		}
		else {
			state = HandlerState.IDLE;
			publishError(InBlueLibError.NO_ERROR);
		}
		return responseBytes;
	}

	/**
	 * Builds a pairing message.
	 *
	 * @param pairingPin the pairing pin
	 * @param sidpuId    the SIDPU ID value
	 * @return built pairing message
	 */
	private byte[] buildPairingMessage(String pairingPin, SidpuId sidpuId) {
		// The key id fills payload bytes 1 to 16 and the UTF-8 PIN starts at byte 17, cut to 20
		// bytes. A shorter PIN leaves the remaining bytes zero, and an id shorter than 16 bytes
		// makes the copy throw.
		final KeyExchangeMessage.KeyExchangeMessageBuilder keyExchangeMessageBuilder = new KeyExchangeMessage.KeyExchangeMessageBuilder();
		final KeyExchangeMessage msg = keyExchangeMessageBuilder
				.setKeyId(sidpuId.getBytes())
				.setKeyData(pairingPin.getBytes(StandardCharsets.UTF_8))
				.toMessage();
		return msg.getPayload();
	}

	@Override
	public byte[] processReceivedData(final InBlueConnection conn, final InBlueComLib.ApplicationId appId, final CommandAction command, final byte[] bytes) {
		setConnection(conn);
		byte[] responseBytes = new byte[0];
		// Size or type mismatches thrown by the message constructors land here and end the
		// exchange with a wrong-format error.
		try {
			responseBytes = processPayload(appId, command, bytes);
		} catch (Exception e) {
			LogManager.e(logTag, "Error in message parsing, going to idle", e);
			state = HandlerState.IDLE;
			publishError(InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT);
		}
		LogManager.d(logTag, "processReceivedData ending state: " + state);
		return responseBytes;
	}

	@Override
	public byte[] processPairing(InBlueConnection conn, String pairingPin, InBlueComLib.PairingEvent event, SidpuId sidpuId) {
		byte[] responseBytes = new byte[0];

		// Only a successful pairing event starts the key exchange; any other event drops back to
		// IDLE without publishing anything.
		switch (event) {
			case SUCCESS:
				responseBytes = startPairing(conn, pairingPin, sidpuId);
				break;

			default:
				state = HandlerState.IDLE;
				break;
		}
		return responseBytes;
	}

	@Override
	public byte[][] buildKeyPackets(final RawResult key) {
		// This handler builds no key packets.
		return new byte[0][];
	}

	@Override
	public void onConnectionStatus(InBlueConnection conn) {
		final InBlueComLib.ConnectionStatus presence = conn.getConnectionStatus();
		HandlerState newState;

		// Authentication starts the exchange by waiting up to 750 ms for the result payload.
		if (presence == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
			startTimeout(750);
			newState = HandlerState.WAIT_MESSAGE_FOUR;
		} else {
			// Losing the link while waiting for Insync is reported as a missing Insync. Other
			// non-authenticated statuses go idle without an error.
			if (presence == InBlueComLib.ConnectionStatus.DISCONNECTED && state == HandlerState.WAIT_MESSAGE_FIVE) {
				publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
			}
			newState = HandlerState.IDLE;
		}

		state = newState;
	}

	@Override
	protected void onTimeout() {
		LogManager.i(logTag, "Timeout: ");

		// Only a wait for Insync maps to INSYNC_NOT_RECEIVED; in any other state the timeout
		// reports TIMEOUT_OCCURRED.
		publishError(state == HandlerState.WAIT_MESSAGE_FIVE ? InBlueLibError.INSYNC_NOT_RECEIVED : InBlueLibError.TIMEOUT_OCCURRED);
		state = HandlerState.IDLE;
	}

	@Override
	protected void resetState() {

		LogManager.i(logTag, "set to idle");

		// An idle handler resets silently. Any pending wait is reported, with a missing Insync
		// kept distinct from other interruptions.
		if (state == HandlerState.WAIT_MESSAGE_FIVE) {
			publishError(InBlueLibError.INSYNC_NOT_RECEIVED);
		} else if (state != HandlerState.IDLE) {
			publishError(InBlueLibError.CONNECTION_INTERRUPTED_BLE);
		}

		state = HandlerState.IDLE;
	}
}
