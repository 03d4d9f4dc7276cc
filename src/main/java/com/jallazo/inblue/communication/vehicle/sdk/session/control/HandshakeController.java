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
import com.jallazo.inblue.communication.vehicle.sdk.session.BaseController;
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
	private static byte messageCounter = 0x00;
	private static byte keyId = 0x04;

	private SessionState state = SessionState.IDLE;
	private ChallengeMessage challenge;
	private boolean authenticated = false;

	private enum SessionState {
		IDLE, WAIT_MESSAGE_TWO, WAIT_APP_MESSAGE_ONE, WAIT_APP_MESSAGE_OTHERS
	}

	public HandshakeController(DeviceScan device, BleConnection transport, Credential credential) {
		super(device, transport, credential, true);
	}

	@Override
	protected void sendTransMessage(byte[] message) {
		TransMessage transMsg = new TransMessage.TransMessageBuilder().setPayload(message).setCounter(messageCounter)
				.setKeyId(keyId).build();

		sendPacket(transMsg.getBytes());
	}

	@Override
	protected void sendResponseMessage(byte[] message, byte messageCounter) {
		ResponseMessage responseMsg = new ResponseMessage.ResponseMessageBuilder().setPayload(message).setFlag(
				flag).setMac(Utils.hexStringToByteArray(challengeHex)).build();

		sendPacket(responseMsg.getBytes());

		state = SessionState.WAIT_APP_MESSAGE_ONE;
	}

	@Override
	protected byte[] buildAppMessage(byte[] payload) {
		ApplicationMessage appMsg = new ApplicationMessage.ApplicationMessageBuilder().setPayload(payload).build();
		return appMsg.getBytes();
	}

	@Override
	protected void sendAppData(ApplicationId applicationId, byte[] message) {
		transport.send(prependAppId(applicationId, message));
	}

	@Override
	protected void handleTransportEvent(TransportProtocolEvent event) {
		LogManager.i(tag, "handleTPEvent: " + "TPEvent" + " = " + event.toString() + ", controllerState" + " = "
				+ state.toString());

		switch (event) {
		case CONNECTING:
			authenticated = false;
			notifyConnectionStatus(ConnectionStatus.CONNECTING);
			int connectingTimeout = 5000;

			if (getState().equals(State.PAIRING_RUNNING)) {
				connectingTimeout = 15000;
			}
			else {
				scheduleRetry(connectingTimeout);
				break;
			}
			startTimeout(connectingTimeout);
			break;

		case CONNECTED:
			notifyConnectionStatus(ConnectionStatus.CONNECTED);
			int connectedTimeout;

			retryCount = 0;

			if (getState().equals(State.PAIRING_RUNNING)) {
				connectedTimeout = 60000;
			}
			else {
				connectedTimeout = 5000;
				startTimeout(connectedTimeout);
				state = SessionState.WAIT_MESSAGE_TWO;

				if (device.getScanInfo().getVersion() != (byte) 0x83) {
					sendTrans(keyId);
				}
				break;
			}
			startTimeout(connectedTimeout);
			break;

		case DISCONNECTED:
			notifyConnectionStatus(ConnectionStatus.DISCONNECTED);
			transport.clear();

			// Report an interruption only while a handshake is still in progress
			if (state != SessionState.IDLE && state != SessionState.WAIT_APP_MESSAGE_OTHERS) {
				LogManager.i(tag, "Trigger timeout: " + state);
				notifyError(InBlueComLib.Error.CONNECTION_INTERRUPTED);

				if (getState().equals(State.PAIRING_RUNNING)) {
					notifyPairingEvent(PairingEvent.FAILED);
				}

			}

			setState(State.IDLE);
			state = SessionState.IDLE;
			cancelTimers();
			break;

		case OS_CONNECTION_ERROR:
			cancelTimers();
			state = SessionState.IDLE;
			setState(State.IDLE);

			if (getState().equals(State.PAIRING_RUNNING)) {
				notifyPairingEvent(PairingEvent.FAILED);
			}
			else {
				notifyError(Error.OS_CONNECTION_ERROR);
			}
			break;

		case PAIRED:
			if (pairingInfo != null) {
				notifyPairingEvent(PairingEvent.SUCCESS);

				setState(State.IDLE);
				state = SessionState.IDLE;
				notifyError(InBlueComLib.Error.NO_ERROR);
			}
			break;

		case UNPAIRED:
			setState(State.IDLE);
			state = SessionState.IDLE;
			notifyPairingEvent(PairingEvent.UNPAIRED);
			break;

		default:
			break;
		}
	}

	@Override
	protected void handleTimeout() {
		if (state == SessionState.WAIT_MESSAGE_TWO || state == SessionState.WAIT_APP_MESSAGE_ONE) {

			if (retryCount < 0) {
				retryCount++;
				switch (state) {
				case WAIT_MESSAGE_TWO:
					sendTrans(keyId);
					LogManager.d(tag, "retrying sendTrans : " + retryCount);
					break;
				case WAIT_APP_MESSAGE_ONE:
					sendAuthResponse(challenge.getNonce(), (byte) 0, keyId, challenge.getKeyId());
					LogManager.d(tag, "retrying handleChallenge : " + retryCount);
					break;
				}
				return;
			}
		}

		LogManager.i(tag, "Timeout: ");

		if (getState().equals(State.PAIRING_RUNNING)) {
			notifyPairingEvent(PairingEvent.FAILED);
		}

		retryCount = 0;
		notifyError(Error.TIMEOUT_OCCURRED);

		state = SessionState.IDLE;
		setState(State.IDLE);

		if (eventListener != null) {
			eventListener.updateEvent(TransportProtocolEvent.DISCONNECTED);
		}

		transport.reset();
	}

	@Override
	protected void handleMessage(byte[] message) {
		switch (state) {
		case WAIT_MESSAGE_TWO:
			notifyConnectionStatus(ConnectionStatus.AUTHENTICATING);

			try {
				AppPacket packet = parseAppPacket(message);
				if (packet.getApplicationId() != applicationId) {
					throw new RuntimeException("This routingId is not expected.");
				}
				ChallengeMessage challengeMsg = new ChallengeMessage(packet.getPayload());

				byte[] mac = challengeMsg.getMac();
				challengeHex = Utils.byteArrayToHexString(mac);

				challenge = challengeMsg;

				sendAuthResponse(challengeMsg.getNonce(), (byte) 0x00, keyId, challengeMsg.getKeyId());

			} catch (Exception e) {
				LogManager.e(tag, "Error in message two, going to Idle", e);
				notifyError(Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
				transport.pause(750);

				state = SessionState.IDLE;
			}
			break;
		case WAIT_APP_MESSAGE_ONE:
		case WAIT_APP_MESSAGE_OTHERS:
			if (!authenticated) {
				authenticated = true;
				notifyConnectionStatus(ConnectionStatus.AUTHENTICATED);
			}
			handleAppMessage(message);
			break;
		default:
			break;
		}
		LogManager.d(tag, "State: " + state);
	}

	private void handleAppMessage(byte[] message) {
		try {
			AppPacket packet = parseAppPacket(message);
			ApplicationMessage appMsg = new ApplicationMessage(packet.getPayload());
			// The first access message completes the handshake
			if (packet.getApplicationId() == ApplicationId.ACCESS && state == SessionState.WAIT_APP_MESSAGE_ONE) {
				cancelTimers();
				processAccessPayload(appMsg.getPayload());
				state = SessionState.WAIT_APP_MESSAGE_OTHERS;
			}

			dispatchAppData(packet.getApplicationId(), appMsg.getPayload());
		} catch (Exception e) {
			LogManager.e(tag, "Error in app message, going to Idle", e);
			notifyError(Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
			transport.pause(750);
			state = SessionState.IDLE;
		}
	}

	private byte[] prependAppId(ApplicationId applicationId2, byte[] message) {
		byte[] outputMessage = new byte[1 + message.length];

		outputMessage[0] = applicationId2.toByte();
		System.arraycopy(message, 0, outputMessage, 1, message.length);

		return outputMessage;
	}

	void sendPacket(byte[] message) {
		byte[] outputMessage = prependAppId(applicationId, message);
		transport.send(outputMessage);
	}

	private AppPacket parseAppPacket(byte[] message) {
		byte[] payload = Arrays.copyOfRange(message, 1, message.length);

		return new AppPacket(ApplicationId.getFromValue(message[0]), payload);
	}

	@Override
	protected void resetToIdle() {
		LogManager.i(tag, "set to idle");
		state = SessionState.IDLE;
	}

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
