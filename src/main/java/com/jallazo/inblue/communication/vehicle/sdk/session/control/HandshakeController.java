/*
 * Runs the session handshake over a BLE transport and then carries application traffic, with every
 * packet sent or received framed as one application-id byte plus a typed message. After a
 * non-pairing connect, the controller waits for the challenge, stores its MAC, asks the base class
 * for a challenge response, and sends that response. Once the response is sent, the first ACCESS
 * application message completes authentication. The private state field, together with the base
 * class's operation and timeout, decides how incoming bytes, transport events and timeouts are
 * handled. Any parse failure, timeout or disconnect resets the state to IDLE.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.control;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib.ApplicationId;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib.ConnectionStatus;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib.Error;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib.PairingEvent;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection.TransportProtocolEvent;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScan;
import com.jallazo.inblue.communication.vehicle.sdk.connection.BaseController;
import com.jallazo.inblue.communication.vehicle.sdk.session.control.message.ApplicationMessage;
import com.jallazo.inblue.communication.vehicle.sdk.session.control.message.ChallengeMessage;
import com.jallazo.inblue.communication.vehicle.sdk.session.control.message.ResponseMessage;
import com.jallazo.inblue.communication.vehicle.sdk.session.control.message.TransMessage;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Class HandshakeController
 */

public final class HandshakeController extends BaseController{
	/**
	 * Static, so this one counter value is shared by every instance and goes into the counter byte
	 * of each TRANS message this class builds.
	 */
	private static byte messageCounter = 0x00;
	/**
	 * Used as the key id in TRANS messages and passed to the derivation and challenge-response
	 * requests, including retries.
	 */
	private static byte keyId = 0x04;

	/**
	 * Moves IDLE, then WAIT_MESSAGE_TWO, then WAIT_APP_MESSAGE_ONE, then WAIT_APP_MESSAGE_OTHERS.
	 * Any error, timeout or disconnect sends it back to IDLE.
	 */
	private SessionState state = SessionState.IDLE;
	private ChallengeMessage challenge;
	/**
	 * Ensures AUTHENTICATED is reported only once per connection. It is cleared again on
	 * CONNECTING.
	 */
	private boolean authenticated = false;
	/**
	 * The challenge's 2-byte MAC, kept as hex and turned back into bytes when the response is
	 * built.
	 */
	private String challengeHex;
	private final String tag = logTag;

	private enum SessionState {
		IDLE, WAIT_MESSAGE_TWO, WAIT_APP_MESSAGE_ONE, WAIT_APP_MESSAGE_OTHERS
	}

	public HandshakeController(DeviceScan device, BleConnection transport, Credential credential) {
		super(device, transport, credential, true);
	}

	@Override
	protected void transmitBytes(byte[] message) {
		// TransMessageBuilder copies exactly 64 bytes from the message, so the caller must supply
		// at least that many.
		TransMessage transMsg = new TransMessage.TransMessageBuilder().setPayload(message).setCounter(messageCounter)
				.setKeyId(keyId).build();

		sendPacket(transMsg.getBytes());
	}

	@Override
	protected void transmitBytesWithType(byte[] message, byte flag) {
		// The response echoes the MAC taken from the received challenge, so it can only be sent
		// after WAIT_MESSAGE_TWO has parsed one.
		ResponseMessage responseMsg = new ResponseMessage.ResponseMessageBuilder().setPayload(message).setFlag(
				flag).setMac(Utils.hexStringToByteArray(challengeHex)).build();

		sendPacket(responseMsg.getBytes());

		// Sending the response is the step that arms the wait for the first application message,
		// which handleAppMessage then uses to finish the handshake.
		state = SessionState.WAIT_APP_MESSAGE_ONE;
	}

	@Override
	protected byte[] encodeAppData(byte[] payload) {
		ApplicationMessage appMsg = new ApplicationMessage.ApplicationMessageBuilder().setPayload(payload).build();
		return appMsg.getBytes();
	}

	@Override
	protected void transmitAppData(ApplicationId applicationId, byte[] message) {
		// Unlike sendPacket, the caller chooses the routing id here, so data can be sent to an
		// application other than this controller's own.
		transportProtocol.sendSegmented(prependAppId(applicationId, message));
	}

	@Override
	protected void onTransportEvent(TransportProtocolEvent event) {
		LogManager.i(tag, "handleTPEvent: " + "TPEvent" + " = " + event.toString() + ", controllerState" + " = "
				+ state.toString());

		switch (event) {
		case CONNECTING:
			authenticated = false;
			onConnectionStatusChange(ConnectionStatus.CONNECTING);
			// The connect timeout is 5000 ms, or 15000 ms while pairing is running.
			int connectingTimeout = 5000;

			if (getOperation().equals(Operation.PAIRING_RUNNING)) {
				connectingTimeout = 15000;
			}
			else {
				startTimeout(connectingTimeout);
				break;
			}
			startTimeout(connectingTimeout);
			break;

		case CONNECTED:
			onConnectionStatusChange(ConnectionStatus.CONNECTED);
			int connectedTimeout;

			// A successful connect clears the retry count left over from earlier timeouts.
			retryCount = 0;

			// While pairing, only a 60000 ms timeout is armed and the state stays unchanged, so no
			// handshake starts.
			if (getOperation().equals(Operation.PAIRING_RUNNING)) {
				connectedTimeout = 60000;
			}
			else {
				connectedTimeout = 5000;
				restartTimeout(connectedTimeout);
				state = SessionState.WAIT_MESSAGE_TWO;

				// Derivation parameters are requested only when the scanned device's version byte
				// is not 0x83. Either way, the state already waits for the challenge.
				if (connectedDevice.getScanInfo().getVersion() != (byte) 0x83) {
					requestDerivationParameters(keyId);
				}
				break;
			}
			restartTimeout(connectedTimeout);
			break;

		case DISCONNECTED:
			onConnectionStatusChange(ConnectionStatus.DISCONNECTED);
			// A disconnect during WAIT_MESSAGE_TWO or WAIT_APP_MESSAGE_ONE is reported as
			// CONNECTION_INTERRUPTED. In IDLE or after authentication, it is not.
			transportProtocol.close();

			// Report an interruption only while a handshake is still in progress
			if (state != SessionState.IDLE && state != SessionState.WAIT_APP_MESSAGE_OTHERS) {
				LogManager.i(tag, "Trigger timeout: " + state);
				emitError(InBlueComLib.Error.CONNECTION_INTERRUPTED);

				if (getOperation().equals(Operation.PAIRING_RUNNING)) {
					emitPairingEvent(PairingEvent.FAILED);
				}

			}

			// The operation, state and timeout are reset in every case, so the next CONNECTING
			// starts from scratch.
			setOperation(Operation.IDLE);
			state = SessionState.IDLE;
			stopTimeout();
			break;

		case OS_CONNECTION_ERROR:
			stopTimeout();
			state = SessionState.IDLE;

			// A pairing attempt reports FAILED here instead of the OS error, so callers get one
			// signal, not two.
			if (getOperation().equals(Operation.PAIRING_RUNNING)) {
				emitPairingEvent(PairingEvent.FAILED);
			}
			else {
				emitError(Error.OS_CONNECTION_ERROR);
			}
			setOperation(Operation.IDLE);
			break;

		case PAIRED:
			// SUCCESS is reported only if this controller started a pairing, that is,
			// pairingDevice is set.
			if (pairingDevice != null) {
				emitPairingEvent(PairingEvent.SUCCESS);

				setOperation(Operation.IDLE);
				state = SessionState.IDLE;
				emitError(InBlueComLib.Error.NO_ERROR);
			}
			break;

		case UNPAIRED:
			setOperation(Operation.IDLE);
			state = SessionState.IDLE;
			emitPairingEvent(PairingEvent.UNPAIRED);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onTimeout() {
		// A retry can only happen while waiting for the challenge or for the first application
		// message, and only while retryCount is below zero. Otherwise the timeout is final.
		if (state == SessionState.WAIT_MESSAGE_TWO || state == SessionState.WAIT_APP_MESSAGE_ONE) {

			if (retryCount < 0) {
				retryCount++;
				switch (state) {
				case WAIT_MESSAGE_TWO:
					requestDerivationParameters(keyId);
					LogManager.d(tag, "retrying sendTrans : " + retryCount);
					break;
				case WAIT_APP_MESSAGE_ONE:
					// The retry reuses the stored challenge's nonce and key id, with flag 0, just
					// like the first attempt.
					requestChallengeResponse(challenge.getNonce(), (byte) 0, keyId, challenge.getKeyId());
					LogManager.d(tag, "retrying handleChallenge : " + retryCount);
					break;
				}
				return;
			}
		}

		LogManager.i(tag, "Timeout: ");

		// A final timeout fails any running pairing, reports TIMEOUT_OCCURRED, resets to IDLE and
		// tells the connection it is disconnected before closing the transport.
		if (getOperation().equals(Operation.PAIRING_RUNNING)) {
			emitPairingEvent(PairingEvent.FAILED);
		}

		retryCount = 0;
		emitError(Error.TIMEOUT_OCCURRED);

		state = SessionState.IDLE;
		setOperation(Operation.IDLE);

		if (connection != null) {
			connection.updateEvent(TransportProtocolEvent.DISCONNECTED);
		}

		transportProtocol.disconnect();
	}

	@Override
	protected void handleIncomingData(byte[] message) {
		switch (state) {
		case WAIT_MESSAGE_TWO:
			onConnectionStatusChange(ConnectionStatus.AUTHENTICATING);

			try {
				// The challenge must come from this controller's own application id. Any other id,
				// a wrong type byte or a too-short packet lands in the catch block below.
				AppPacket packet = parseAppPacket(message);
				if (packet.getApplicationId() != applicationId) {
					throw new RuntimeException("This routingId is not expected.");
				}
				ChallengeMessage challengeMsg = new ChallengeMessage(packet.getPayload());

				byte[] mac = challengeMsg.getMac();
				// Only the last two bytes of the challenge are kept. They become the MAC of the
				// outgoing response.
				challengeHex = Utils.byteArrayToHexString(mac);

				challenge = challengeMsg;

				requestChallengeResponse(challengeMsg.getNonce(), (byte) 0x00, keyId, challengeMsg.getKeyId());

			} catch (Exception e) {
				LogManager.e(tag, "Error in message two, going to Idle", e);
				emitError(Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
				// The disconnect is posted 750 ms later, and the state goes to IDLE right away, so
				// later bytes are ignored.
				transportProtocol.postDisconnect(750);

				state = SessionState.IDLE;
			}
			break;
		case WAIT_APP_MESSAGE_ONE:
		case WAIT_APP_MESSAGE_OTHERS:
			// Any packet arriving after the response has been sent counts as proof of
			// authentication.
			if (!authenticated) {
				authenticated = true;
				onConnectionStatusChange(ConnectionStatus.AUTHENTICATED);
			}
			handleAppMessage(message);
			break;
		default:
			break;
		}
		LogManager.d(tag, "State: " + state);
	}

	/**
	 * Parses an application packet and passes its id and payload up. The first ACCESS message
	 * after the response also stops the handshake timeout, acknowledges the challenge with that
	 * message's payload, and moves the session on to normal traffic.
	 */
	private void handleAppMessage(byte[] message) {
		try {
			AppPacket packet = parseAppPacket(message);
			ApplicationMessage appMsg = new ApplicationMessage(packet.getPayload());
			// The first access message completes the handshake
			if (packet.getApplicationId() == ApplicationId.ACCESS && state == SessionState.WAIT_APP_MESSAGE_ONE) {
				stopTimeout();
				acknowledgeChallenge(appMsg.getPayload());
				state = SessionState.WAIT_APP_MESSAGE_OTHERS;
			}

			// Each well-formed message is passed up, including the one that ends the handshake.
			onReceivedAppData(packet.getApplicationId(), appMsg.getPayload());
		} catch (Exception e) {
			LogManager.e(tag, "Error in app message, going to Idle", e);
			emitError(Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
			transportProtocol.postDisconnect(750);
			state = SessionState.IDLE;
		}
	}

	/**
	 * Builds a new array one byte longer than the message, with the id byte first. For example, a
	 * 4-byte message becomes 5 bytes.
	 */
	private byte[] prependAppId(ApplicationId applicationId2, byte[] message) {
		byte[] outputMessage = new byte[1 + message.length];

		outputMessage[0] = applicationId2.toByte();
		System.arraycopy(message, 0, outputMessage, 1, message.length);

		return outputMessage;
	}

	/**
	 * Frames a handshake message with this controller's own application id and sends it,
	 * segmented, through the transport.
	 */
	void sendPacket(byte[] message) {
		byte[] outputMessage = prependAppId(applicationId, message);
		transportProtocol.sendSegmented(outputMessage);
	}

	private AppPacket parseAppPacket(byte[] message) {
		// An empty message makes copyOfRange throw because 1 > 0, and both callers turn that into
		// a wrong-format error.
		byte[] payload = Arrays.copyOfRange(message, 1, message.length);

		return new AppPacket(ApplicationId.getFromValue(message[0]), payload);
	}

	@Override
	protected void onDisconnectRequested() {
		LogManager.i(tag, "set to idle");
		state = SessionState.IDLE;
	}

	/**
	 * Holds one received packet once its leading id byte has been split from the rest.
	 */
	private class AppPacket {
		private ApplicationId applicationId;
		private byte[] payload;

		public AppPacket(ApplicationId applicationId2, byte[] payload) {
			this.applicationId = applicationId2;
			this.payload = payload;
		}

		public ApplicationId getApplicationId() {
			return applicationId;
		}

		public byte[] getPayload() {
			return payload;
		}
	}
}
