/*
 * Routes vehicle access traffic to one of three protocol handlers, chosen by the scan version byte
 * of each device. The constructor registers a listener on the InBlueComLib. That listener forwards
 * connection events, and data for the ACCESS application, to the handler matching the connection's
 * device, together with the action of the current session. startAccess and startAccessWithRetry
 * replace the single active session, cancel any pending retry timer and connect with a one-byte
 * payload built by CommandAction.encodeFor. When the comlib reports an error, the listener
 * schedules delayed reconnects for that session until its retry budget is used up. Each observe
 * method merges the same stream from all three handlers, so subscribers get results whatever
 * protocol a device uses.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.DeviceResult;
import com.jallazo.inblue.sdk.vehiclemanager.access.challenge.VehicleCommandSession;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.InsyncMessageHandler;
import com.jallazo.inblue.sdk.vehiclemanager.sync.SyncVehicleHandler;
import com.jallazo.inblue.sdk.vehiclemanager.event.PairingData;
import com.jallazo.inblue.sdk.virtualkeymanager.RawResult;
import com.jallazo.inblue.sdk.virtualkeymanager.SidpuId;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AccessManager {

	private static final String TAG = AccessManager.class.getSimpleName();

	private InBlueComLib comLib;
	/**
	 * The only session; each startAccess call replaces it and nothing resets it to null, so after
	 * the first call it always refers to the latest request.
	 */
	private AccessSession activeSession = null;
	/**
	 * Disposable of the most recent retry timer, captured in onSubscribe so a new startAccess call
	 * can cancel it.
	 */
	private Disposable pendingRetry = null;
	private final SyncVehicleHandler v2Protocol;
	private final InsyncMessageHandler v3Protocol;
	private final VehicleCommandSession legacyProtocol;

	private InBlueComLibListener comLibListener = new InBlueComLibListener() {

		@Override
		public void onScanEvent(InBlueDevice foundDevice) {}

		@Override
		public void onConnectionEvent(InBlueConnection connection) {
			// The handler is picked from this connection's own device, not from the active
			// session, so events from any device reach the matching protocol.
			BaseVehicleHandler protocol = selectProtocol(connection.getDevice());
			protocol.onConnectionStatus(connection);
		}

		@Override
		public void onDeviceStatusEvent(InBlueDevice device) {}

		@Override
		public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId appId, byte[] data) {
			// Data for any other application id is ignored here.
			if (appId.equals(InBlueComLib.ApplicationId.ACCESS)) {
				// Stays null when no access has been started yet, and the handler then receives a
				// null action.
				CommandAction action = null;
				if (activeSession != null) {
					action = activeSession.getAction();
				}
				// The reply bytes returned by the handler are not used on this path.
				dispatchAccessData(connection, appId, action, data);
			}
		}

		@Override
		public void onPairingEvent(InBlueConnection connection, String challenge, InBlueComLib.PairingEvent event) {}

		@Override
		public void onError(InBlueComLib.Error error) {
			// Retries only while a session exists, the error is not NO_ERROR, and attempts are
			// below maxRetries. Sessions from startAccess have maxRetries 0 and never retry.
			// Example: maxRetries 2 allows two reconnects, each delayed by retryDelay milliseconds.
			if (activeSession != null
					&& !error.equals(InBlueComLib.Error.NO_ERROR)
					&& !activeSession.isExhausted()) {
				// Counting before scheduling means isExhausted already includes this retry when
				// the next error arrives.
				activeSession.recordAttempt();

				// delay, retry.
				delayObservable(activeSession.getRetryDelay()).subscribe(createConnectObserver());
			}
		}
	};

	public AccessManager(InBlueComLib comLib) {
		this.comLib = comLib;
		this.comLib.addListener(comLibListener);

		v2Protocol = new SyncVehicleHandler();
		v3Protocol = new InsyncMessageHandler();
		legacyProtocol = new VehicleCommandSession();
	}

	/**
	 * Versions 0x83 and 0x03 share the v3 handler, 0x02 uses the v2 handler, and any other value,
	 * such as 0x04 or 0x01, falls through to legacyProtocol.
	 */
	private BaseVehicleHandler selectProtocol(InBlueDevice device) {
		switch (device.getScanInfo().getVersion()) {
			case (byte) 0x83:
			case (byte) 0x03:
				return v3Protocol;
			case (byte) 0x02:
				return v2Protocol;
			default:
				return legacyProtocol;
		}
	}

	private Observable<Long> delayObservable(int delay) {
		// Emits a single 0L after the delay and then completes, on RxJava's computation scheduler
		// by default, so the reconnect runs off the caller's thread.
		return Observable.timer(delay, TimeUnit.MILLISECONDS);
	}

	private byte[] dispatchAccessData(InBlueConnection connection, InBlueComLib.ApplicationId appId, CommandAction action, byte[] data) {
		BaseVehicleHandler protocol = selectProtocol(connection.getDevice());
		return protocol.processReceivedData(connection, appId, action, data);
	}

	/**
	 * A new observer is created for every retry so that onSubscribe records the disposable of that
	 * specific timer.
	 */
	private Observer<Long> createConnectObserver() {
		return new Observer<Long>() {
			@Override
			public void onSubscribe(Disposable d) {
				pendingRetry = d;
			}

			@Override
			public void onNext(Long aLong) {
				// Reads activeSession when the timer fires. A new startAccess call cancels a
				// pending timer, so a retry never runs for a newer session.
				comLib.connect(
					InBlueComLib.ApplicationId.ACCESS,
					activeSession.getDevice(),
					InBlueComLib.CommunicationType.BLE,
					new byte[]{ CommandAction.encodeFor(activeSession.getDevice(), activeSession.getAction())});
			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onComplete() {

			}
		};
	}

	/**
	 * Null until the first successful startAccess call; afterwards it reports the device of the
	 * latest request even if its connection has ended.
	 */
	public InBlueDevice getActiveDevice() {
		if (activeSession != null) {
			return activeSession.getDevice();
		} else {
			return null;
		}
	}

	/**
	 * Resets only the handler that matches this connection's device version; the other two
	 * handlers keep their state.
	 */
	public void resetProtocol(InBlueConnection conn) {
		if (null == comLib || conn == null || conn.getDevice() == null)
			return;

		BaseVehicleHandler protocol = selectProtocol(conn.getDevice());
		protocol.reset();
	}

	public void startAccess(CommandAction action, InBlueDevice device) {
		// A null device leaves the current session and any pending retry untouched.
		if (null == comLib || device == null)
			return;

		// Cancelling before replacing the session stops an older timer from reconnecting with the
		// new session's device and action.
		if (pendingRetry != null)
			pendingRetry.dispose();
		activeSession = new AccessSession(device, action);
		// The payload is one byte; if the action has no mapping for the device's version,
		// encodeFor sends NO_ACTION's 0x00.
		comLib.connect(InBlueComLib.ApplicationId.ACCESS, device, InBlueComLib.CommunicationType.BLE,
				new byte[] { CommandAction.encodeFor(device, action) });
	}

	/**
	 * maxRetries counts reconnects after failures, not the first attempt. retryDelay is the delay in
	 * milliseconds before each reconnect.
	 */
	public void startAccessWithRetry(CommandAction action, InBlueDevice device, int maxRetries, int retryDelay) {
		if (null == comLib || device == null)
			return;

		if (pendingRetry != null)
			pendingRetry.dispose();
		// Same sequence as startAccess, but the session keeps a retry budget that the error
		// listener consumes.
		activeSession = new AccessSession(device, action, maxRetries, retryDelay);
		comLib.connect(InBlueComLib.ApplicationId.ACCESS, device, InBlueComLib.CommunicationType.BLE,
				new byte[] { CommandAction.encodeFor(device, action)});
	}

	/**
	 * Pure routing: the pairing is handled by the protocol selected from the connection's device
	 * version.
	 */
	public byte[] handlePairing(InBlueConnection conn, String challenge, InBlueComLib.PairingEvent event, SidpuId sidpuId) {
		BaseVehicleHandler protocol = selectProtocol(conn.getDevice());
		return protocol.processPairing(conn, challenge, event, sidpuId);
	}

	/**
	 * The key packets are built by the handler for this connection's version, so their layout
	 * depends on the protocol.
	 */
	public byte[][] buildChallenge(InBlueConnection conn, RawResult key) {
		BaseVehicleHandler protocol = selectProtocol(conn.getDevice());
		return protocol.buildKeyPackets(key);
	}

	/**
	 * Each call builds a new merged Observable, and items arrive in emission order. By RxJava
	 * merge rules, an error from any one handler's stream terminates the merged stream.
	 */
	public Observable<DeviceResult<InBlueLibError>> observeErrors() {
		return legacyProtocol.getErrors()
				.mergeWith(v3Protocol.getErrors())
				.mergeWith(v2Protocol.getErrors());
	}

	public Observable<DeviceResult<byte[]>> observeData() {
		return legacyProtocol.getData()
				.mergeWith(v3Protocol.getData())
				.mergeWith(v2Protocol.getData());
	}

	public Observable<DeviceResult<byte[]>> observeRawData() {
		return legacyProtocol.getResponses()
				.mergeWith(v3Protocol.getResponses())
				.mergeWith(v2Protocol.getResponses());
	}

	public Observable<DeviceResult<InsyncData>> observeInsyncData() {
		return legacyProtocol.getInsyncData()
				.mergeWith(v3Protocol.getInsyncData())
				.mergeWith(v2Protocol.getInsyncData());
	}

	public Observable<DeviceResult<DiagnosticData>> observeDiagnostics() {
		return legacyProtocol.getDiagnosticData()
				.mergeWith(v3Protocol.getDiagnosticData())
				.mergeWith(v2Protocol.getDiagnosticData());
	}

	public Observable<DeviceResult<ArrayList<byte[]>>> observeRawList() {
		return legacyProtocol.getListData()
				.mergeWith(v3Protocol.getListData())
				.mergeWith(v2Protocol.getListData());
	}

	public Observable<DeviceResult<TrxInfo>> observeTrxInfo() {
		return legacyProtocol.getTrxInfo()
				.mergeWith(v3Protocol.getTrxInfo())
				.mergeWith(v2Protocol.getTrxInfo());
	}

	public Observable<PairingData> observeCommandInfo() {
		return legacyProtocol.getEvents()
				.mergeWith(v3Protocol.getEvents())
				.mergeWith(v2Protocol.getEvents());
	}

	/**
	 * Holds the device and action of one access request plus its retry budget; attempts counts the
	 * reconnects already scheduled, not the first connect.
	 */
	private class AccessSession {

		private int maxRetries;
		private int attempts;
		private CommandAction action;
		private InBlueDevice device;
		private int retryDelay;

		/**
		 * A session built this way has no retry budget and no delay, so an error never leads to a
		 * reconnect.
		 */
		public AccessSession(InBlueDevice device, CommandAction action) {
			this.device = device;
			this.action = action;
			this.maxRetries = 0;
			this.attempts = 0;
			this.retryDelay = 0;
		}

		public AccessSession(InBlueDevice device, CommandAction action, int maxRetries, int retryDelay) {
			this.device = device;
			this.action = action;
			this.maxRetries = maxRetries;
			this.attempts = 0;
			this.retryDelay = retryDelay;
		}

		public InBlueDevice getDevice() {
			return device;
		}

		public CommandAction getAction() {
			return action;
		}

		public void recordAttempt() {
			this.attempts++;
		}

		public boolean isExhausted() {
			// A maxRetries of 0 or less means the session is exhausted from the start.
			return attempts >= maxRetries;
		}

		public int getRetryDelay() {
			return retryDelay;
		}
	}
}
