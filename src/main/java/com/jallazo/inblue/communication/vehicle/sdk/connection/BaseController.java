package com.jallazo.inblue.communication.vehicle.sdk.connection;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScan;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingInfo;
import com.jallazo.inblue.communication.vehicle.sdk.transport.SegmentedTransport;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The {@code BaseController} class takes care of low level communication through the Transport Protocol.
 * It handles events from the Transport Protocol and forwards connection status, errors, pairing events
 * and application data to the higher layers.
 *
 * This class provides common logic for the connection controllers.
 *
 * @see com.jallazo.inblue.communication.vehicle.sdk.transport.SegmentedTransport
 */
public abstract class BaseController {

    /**
     * DELAY_MS and DELAY_SHORT_MS share the value 750 ms. Both are passed to the timeout methods
     * as timeout lengths.
     */
    protected static final int  DELAY_MS            = 750;                  // Generic Delay
    protected static final int  DELAY_SHORT_MS      = 750;                  // Delay after requests
    protected static final int  TIMEOUT_MS          = 5000;                 // Timeout length for standard responses
    protected static final int  LONG_TIMEOUT_MS     = 15000;                // Timeout length for long response
    protected static final int  CONNECT_TIMEOUT_MS  = 60000;                // Timeout length for connection phase
    protected static final int NO_DELAY             = 0;                    // No delay

    protected static final String DEFAULT_PIN = "0000";

    protected static final String SECONDARY_PIN = "0001";

    /**
     * Caps both scheduleRetry attempts and the Rx retry(MAX_RETRIES) in pair and connectToDevice.
     * With 10 retries the Rx chains subscribe up to 11 times.
     */
    private static final int MAX_RETRIES           = 10;

    /**
     * Time that scheduleShortRetry sleeps the calling thread before reconnecting.
     */
    private static final int SHORT_RETRY_MS         = 50;

    protected final String logTag = "InBlueC." + getClass().getSimpleName();

    /** The device with which we are currently pairing */
    protected InBlueDevice pairingDevice;

    protected InBlueDevice connectedDevice;

    protected InBlueConnection connection;

    /**
     * Session byte passed to the credential when computing the challenge response
     */
    protected byte sessionByte = 0;

    /**
     *  Pin used for the current pairing
     */
    private String pairingPin;

    protected final SegmentedTransport transportProtocol;

    /**
     * An atomic reference to the current operation (Idle, Connect, Pair, Unpair, etc)
     */
    private AtomicReference<Operation> currentOperation = new AtomicReference<>(Operation.IDLE);

    /**
     * Retry count, setup when we start connecting.
     */
    protected int retryCount = 0;

    /**
     * Bound to the main looper, so onTimeout() always runs on the main thread whatever thread
     * started the timeout.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());


    protected InBlueComLib.ApplicationId applicationId = InBlueComLib.ApplicationId.ACCESS;

    protected String       pin = DEFAULT_PIN;

    /**
     * DeviceScan scanner object specified in pairingController creation
     */
    protected DeviceScan scanner;

    protected int             mode;

    private Credential credential;

    /**
     * CIDPU of the device being connected
     */
    private String cidpu;

    /**
     * Both disposables are captured in onSubscribe and only released in finalize().
     */
    private Disposable transportEventDisposable;

    private Disposable newDataDisposable;

    /**
     * PublishSubjects keep no history: a subscriber sees only events emitted after it subscribes.
     */
    private final PublishSubject<InBlueComLib.Error> errorSubject;

    private final PublishSubject<InBlueConnection> connectionSubject;

    private final PublishSubject<IncomingAppData> dataSubject;

    private final PublishSubject<PairingInfo> pairingSubject;

    /**
     * Possible operations are pairing, un-pairing, sending a command.
     */
    public enum Operation {
        /**
         * IDLE is the only state from which connect, pair and unpair can start. Each leaves IDLE
         * by compare-and-set, so only one concurrent caller wins.
         */
        IDLE,
        PAIRING_RUNNING,
        UNPAIRING_RUNNING,
        SENDING_COMMAND,
    }

    /**
     * Handle the TransportProtocolEvents
     */
    private Observer<InBlueConnection.TransportProtocolEvent> transportEventObserver =
            new Observer<InBlueConnection.TransportProtocolEvent>() {
                @Override
                public void onSubscribe(Disposable d) {
                    transportEventDisposable = d;
                }

                @Override
                public void onNext(InBlueConnection.TransportProtocolEvent transportProtocolEvent) {
                    onEvent(transportProtocolEvent);
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.e(logTag, "mTransportProtocolEventObserver: Error on TP: " + e.getMessage());
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {
                }

                // The subclass handles the event before the connection object is updated.
                // connection is null until the first connect or pair.
                public void onEvent(InBlueConnection.TransportProtocolEvent event) {
                    BaseController.this.onTransportEvent(event);


                    if (connection != null) {
                        connection.updateEvent(event);
                    }
                }
            };


    /**
     * Handle the new data available events from the transport protocol.
     */
    private Observer<byte[]> newDataObserver = new Observer<byte[]>() {
        @Override
        public void onSubscribe(Disposable d) {
            newDataDisposable = d;
        }

        @Override
        public void onNext(byte[] bytes) {
            onData(bytes);
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(logTag, "onError in TransportProtocol message: " + e.getMessage());
        }

        @Override
        public void onComplete() {
            LogManager.w(logTag, "mTransportProtocolNewDataAvailable shouldn't complete");
        }

        protected void onData(byte[] data) {
            handleIncomingData(data);
        }
    };


    /**
     * The transport subscriptions are made inside the super constructor, so any subclass fields
     * are still uninitialized at that point.
     */
    public BaseController(DeviceScan scanner, BleConnection bleConnection, Credential credential, boolean secure) {

        this.credential = credential;

        transportProtocol = new SegmentedTransport(bleConnection, secure);
        errorSubject = PublishSubject.<InBlueComLib.Error>create();
        connectionSubject = PublishSubject.<InBlueConnection>create();
        dataSubject = PublishSubject.<IncomingAppData>create();
        pairingSubject = PublishSubject.<PairingInfo>create();

        transportProtocol.getTransportEvents().subscribe(transportEventObserver);
        transportProtocol.getIncomingPackets().subscribe(newDataObserver);
        mode = 0;
        this.scanner = scanner;
    }


    /**
     * Translator from the receive packet version to the right version we need to send to the DLL to match pairing/handshake/session control
     * @param receivedVersion The received packet version
     * @param pin The pin code used during the pairing request
     * @return the accurate communication version.
     */
    private byte resolveVersion(byte receivedVersion, String pin)  {
        // Examples: 2 or 3 gives 1. For 4, "0000" gives 2 and any other pin gives 3. Every other
        // value, including 0, 1 and negatives, gives 3. pin is read only for 4.
        byte returnVersion = 0;
        switch (receivedVersion) {
            case 2:
            case 3:
                returnVersion = 1;
                break;
            case 4:
                // SECONDARY_PIN and unknown pins both end up as 3.
                if(pin.equals(DEFAULT_PIN)) {
                    returnVersion = 2;
                } else if (pin.equals(SECONDARY_PIN)){
                    returnVersion = 3;
                }else {
                    returnVersion = 3;
                }
                break;
            default:
                returnVersion = 3;
                break;
        }
        return returnVersion;
    }


    /**
     * Attempts to set the new current operation, if it is equal to the currently expected one.
     * If the current operation has been modified, return false.
     *
     * @param expected  the operation we expect
     * @param newValue  the new operation we wish to set
     * @return          true if the operation could be set (current operation was not modified since), else false
     */
    private boolean compareAndSetOperation(Operation expected, Operation newValue) {
        // Reference comparison is enough here because Operation values are enum constants.
        return this.currentOperation.compareAndSet(expected, newValue);
    }

    /**
     * Schedules a new retry
     * @param delayMs The delay to wait before sending next retry
     */
    private void scheduleRetry(int delayMs) {
        // retryCount is reset to 0 by connect(). The 11th call finds 10 and stops: it emits
        // OS_CONNECTION_ERROR, returns to IDLE and stops the timeout.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            // The timeout is armed before sleeping, so the 5000 ms includes the delay. Example:
            // with a 50 ms delay, about 4950 ms remain for the reconnect.
            startTimeout(TIMEOUT_MS);
            LogManager.w(logTag, "Retry connection after " + delayMs + " ms (attempt: " + retryCount + ")");
            try {
                // Blocks whichever thread called this for delayMs.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connectToDevice(connectedDevice);
        } else {
            emitError(InBlueComLib.Error.OS_CONNECTION_ERROR);
            setOperation(Operation.IDLE);
            stopTimeout();
        }
    }

    public InBlueConnection connect(InBlueComLib.ApplicationId applicationId, InBlueDevice device,
                                 byte sessionByte[]) {
        // If another operation is running, CONNECTION_BUSY is emitted and the previous connection,
        // possibly null, is returned without change.
        if (this.compareAndSetOperation(Operation.IDLE, Operation.SENDING_COMMAND)) {
            LogManager.i(logTag, "Preparing the connection to the device...");
            this.applicationId  = applicationId;
            this.connectedDevice = device;
            connection = new InBlueConnection(device, InBlueComLib.CommunicationType.BLE);
            // Only the first byte is used, and an empty array gives 0.
            if (sessionByte.length > 0) {
                this.sessionByte = sessionByte[0];
            } else {
                this.sessionByte = 0x0;
            }
            // Each connect() starts with a fresh retry budget.
            this.retryCount = 0;
            connectToDevice(device);
        } else {
            LogManager.w(logTag, "Connection impossible, current operation is: " + getOperation().name());
            this.emitError(InBlueComLib.Error.CONNECTION_BUSY);
        }
        return connection;
    }

    /**
     * This is a default method to send the command DerivationParameters response
     * @param selection byte representing the selection parameter
     */
    protected void requestDerivationParameters(byte selection) {
        LogManager.i(logTag, "sendTrans()");
        // cidpu is set by connectToDevice. The version always resolves with SECONDARY_PIN, so a
        // selection of 4 gives 3 here whatever pin was used for pairing.
        credential.getDerivationParameters(Utils.hexStringToByteArray(cidpu),
                resolveVersion(selection, SECONDARY_PIN)
        ).subscribe(new Observer<byte[]>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(byte[] derivationParameters) {
                onDerivationParameters(derivationParameters);
            }

            protected void onDerivationParameters(byte[] derivationParameters) {
                LogManager.d(logTag, "sendTrans(), derivationParameters= " + Utils.byteArrayToHexString(derivationParameters));
                transmitBytes(derivationParameters);
                // Any timeout already pending is replaced by this one.
                restartTimeout(DELAY_MS);
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(logTag, "onError in getting the derivation parameters : " + e.getMessage());
                transportProtocol.disconnect();
                emitError(InBlueComLib.Error.INVALID_CREDENTIALS);
            }

            @Override
            public void onComplete() {
                LogManager.d(logTag, "DerivationParameters: onCompleted() shouldn't be called");
            }
        });
    }

    /**
     * Start the SDK timeout, which calls {@link #onTimeout()} when it expires
     */
    protected void startTimeout(int timeoutMs) {
        LogManager.i(logTag, "Starting Timeout: " + Integer.toString(timeoutMs));
        // Each call posts another runnable and earlier ones stay pending. Use restartTimeout() to
        // replace a timeout rather than add one.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        }, timeoutMs);
    }

    /**
     * Method to forward the incoming data to higher layers
     * @param app The app ID
     * @param data The data part of the message
     */
    protected void onReceivedAppData(InBlueComLib.ApplicationId app, byte[] data) {
        // Data arriving while there is no connection is dropped without notice.
        if (this.connection != null) {
            final IncomingAppData incomingAppData = new IncomingAppData(this.connection, app, data);
            LogManager.d(logTag, "onReceivedAppData() " + incomingAppData);
            this.dataSubject.onNext(incomingAppData);
        }
    }

    /**
     * Method that handles the connection state changes
     * @param status The new connection status
     */
    protected void onConnectionStatusChange(InBlueComLib.ConnectionStatus status) {
        if (connection != null) {
            LogManager.d(logTag, "onConnectionStatusChange() : " + status);
            // The status is stored before emitting, so subscribers read the new status from the
            // connection object.
            connection.setConnectionStatus(status);
            connectionSubject.onNext(connection);

            switch (status) {
                case CONNECTED:
                    break;
            }
        }
    }

    /**
     * Emits an error to subscribers on that channel
     * @param error The error to emit
     */
    protected void emitError(InBlueComLib.Error error) {
        this.errorSubject.onNext(error);
    }

    /**
     * Emits a pairing event to pairing channel
     * @param pairingEvent The pairing event to emit
     */
    protected void emitPairingEvent(InBlueComLib.PairingEvent pairingEvent) {
        // Pairing events are dropped while there is no connection.
        if (connection != null) {
            pairingSubject.onNext(new PairingInfo(connection, transportProtocol.getDeviceAddress(), pairingEvent));
        }
    }

    /**
     * Transport protocol specific transport event callback.
     * @param transportProtocolEvent Transport protocol event
     */
    protected abstract void onTransportEvent(InBlueConnection.TransportProtocolEvent transportProtocolEvent);

    /**
     * Called on a timeout
     */
    protected abstract void onTimeout();

    /**
     * Handles new byte[] emitted by the transport protocol.
     *
     * @param data the received data
     */
    protected abstract void handleIncomingData(byte[] data);

    /**
     * Unpairs from the given device.
     *
     * @param device the device from which we wish to unpair
     */
    public void unpair(InBlueDevice device) {
        // Leaves IDLE only by compare-and-set. On a busy controller, CONNECTION_BUSY is emitted
        // and the state stays as it was.
        if (this.compareAndSetOperation(Operation.IDLE, Operation.UNPAIRING_RUNNING)) {
            LogManager.i(logTag, "unpair()");
            this.beginOperation();
            if (device != null) {
                transportProtocol.pair(device.getMacAddress());
            }
        }
        else  {
            LogManager.w(logTag, "Unpairing impossible, current operation is: " + getOperation().name());
            this.emitError(InBlueComLib.Error.CONNECTION_BUSY);
        }
    }

    /**
     * This method forces the disconnect to happen with specify reason.
     * @param deviceToDisconnect valid device previously connected
     * @param reason reason of the disconnect; the BLE link is closed without it
     */
    public void disconnectWithReason(InBlueDevice deviceToDisconnect, int reason) {
        // Acts only for the device set by the last connect or pair on this controller, matched by
        // equals().
        if (deviceToDisconnect != null && deviceToDisconnect.equals(connectedDevice)) {
            // The timeout is cleared before the subclass callback runs, so no pending onTimeout()
            // arrives during teardown.
            stopTimeout();
            onDisconnectRequested();
            transportProtocol.disconnect();
        } else {
            LogManager.w(logTag, "Cannot disconnect from device: " + deviceToDisconnect + ", not current connected device !");
        }
    }

    /**
     * Disconnects from the given device, if it is the currently connected one.
     *
     * @param deviceToDisconnect the deviceToDisconnect from which to disconnect
     */
    public void disconnect(InBlueDevice deviceToDisconnect) {
        if (deviceToDisconnect != null && deviceToDisconnect.equals(connectedDevice)) {
            stopTimeout();
            onDisconnectRequested();
            transportProtocol.disconnect();
        } else {
            LogManager.w(logTag, "Cannot disconnect from device: " + deviceToDisconnect + ", not current connected device !");
        }
    }

    /**
     * Callback for explicit disconnect request by the application, after the timeout has been stopped.
     */
    protected abstract void onDisconnectRequested();

    /**
     * Starts the pairing procedure with the given InBlueDevice
     *
     * @param device    the device we wish to pair with
     * @param pin       the pin code
     */
    public void pair(InBlueDevice device, String pin) {
        // connectedDevice and connection are replaced before the link attempt, so calls made
        // during pairing target the new device.
        if (this.compareAndSetOperation(Operation.IDLE, Operation.PAIRING_RUNNING)) {
            LogManager.i(logTag, "startPairing() device=" + device);
            this.connectedDevice = device;
            this.connection = new InBlueConnection(device, InBlueComLib.CommunicationType.BLE);
            this.pairingDevice = device;
            this.pairingPin = pin;
            this.beginOperation();
            // defer calls pairAndConnect again on every resubscription. A false result throws, and
            // retry(MAX_RETRIES) allows up to 11 attempts on the main thread. The final error is
            // only logged.
            Observable.defer(new Callable<ObservableSource<? extends Boolean>>() { @Override public Observable<Boolean> call() throws Exception {
                if (transportProtocol.pairAndConnect(device.getMacAddress(), pin)) {
                    return Observable.just(true);
                }
                throw new RuntimeException("Connection Error");
            }
            }).retry(MAX_RETRIES)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            LogManager.d(logTag, "pairToDevice(): onSubscribe");
                        }

                        @Override
                        public void onNext(Boolean d) {
                            LogManager.d(logTag, "pairToDevice(): onNext, connection success");
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogManager.d(logTag, "pairToDevice(): onError" + e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            LogManager.d(logTag, "pairToDevice(): onComplete");
                        }
            });
        }
        else {
            LogManager.w(logTag, "Starting pairing impossible, current operation is: " + getOperation().name());
            this.emitError(InBlueComLib.Error.CONNECTION_BUSY);
        }
    }

    /**
     * Connect to scanned device
     * @param device The device to connect to.
     */
    private void connectToDevice(InBlueDevice device) {
        try {
            // If getCidpu throws IllegalArgumentException, the method returns before scanning is
            // paused or a link is tried.
            cidpu = device.getCidpu();
        } catch (IllegalArgumentException e) {
            LogManager.e(logTag, "connect to device shouldn't be called", e);
            return;
        }
        // Scanning is paused before connecting and resumes only when the operation is set back to
        // IDLE.
        beginOperation();
        Observable.defer(new Callable<ObservableSource<? extends Boolean>>() { @Override public Observable<Boolean> call() throws Exception {
            if (transportProtocol.connectTo(device.getMacAddress())) {
                return Observable.just(true);
            }
            throw new RuntimeException("Connection Error");
        }
        }).retry(MAX_RETRIES)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean d) {
                        LogManager.d(logTag, "connectToDevice(): onNext, connection success");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.d(logTag, "connectToDevice(): onError" + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sets a new operation to the current operation reference
     * @param newOperation  the new operation to set
     */
    protected void setOperation(Operation newOperation) {
        LogManager.i(logTag, "setCurrentOperation to: " + newOperation.name());
        if (this.currentOperation.get() != newOperation) {
            this.currentOperation.set(newOperation);
            // Only the move to IDLE resumes scanning, through endOperation().
            if (newOperation.equals(Operation.IDLE)) {
                this.endOperation();
            }
        }
    }

    /**
     * Gets the current operation from the current operation reference
     *
     * @return the current operation
     */
    protected Operation getOperation() {
        return this.currentOperation.get();
    }

    /**
     * Respond to challenge received from the device
     *
     * @param sessionInfo   the session information provided from the challenge response object
     * @param responseType  the response type
     */
    protected void respondToChallenge(byte[] sessionInfo, byte responseType) {
        // Type 2 with selection 0. Type 2 resolves to communication version 1.
        requestChallengeResponse(sessionInfo, responseType,(byte)2, (byte) 0);
    }

    /**
     * This is a default method to send, either the pairingResponse or the handshake challenge response
     * @param sessionInfo the session info parameter retrieve od the challenge queried by PU
     * @param responseId the id of the command the response is to
     * @param type the challenge type
     * @param selection selection of the session to open
     */
    protected void requestChallengeResponse (byte[] sessionInfo, byte responseId, byte type, byte selection) {

        // No timeout runs while the credential computes. The restart with DELAY_MS happens only
        // after a response has been sent.
        stopTimeout();
        // The version is resolved from the field pin, which starts as DEFAULT_PIN, not from
        // pairingPin.
        credential.getChallengeResponse(
                Utils.hexStringToByteArray(cidpu),
                resolveVersion(type,pin),
                sessionInfo,
                sessionByte,
                type,
                selection)
                .subscribe(new Observer<byte[]>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(byte[] challengeResponse) {
                        onChallengeResponse(challengeResponse);
                    }

                    protected void onChallengeResponse(byte[] challengeResponse) {
                        LogManager.d(logTag, "ChallengeResponse: onNext(), challengeResponse = " + Utils.byteArrayToHexString(challengeResponse));
                        transmitBytesWithType(challengeResponse, responseId);
                        restartTimeout(DELAY_MS);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A credential failure drops the link first and then reports
                        // INVALID_CREDENTIALS.
                        LogManager.e(logTag, "onError in getting the ChallengeResponse : " + e.getMessage());
                        transportProtocol.disconnect();
                        emitError(InBlueComLib.Error.INVALID_CREDENTIALS);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Acknowledges the challenge response to the credential
     *
     * @param challengeInfo the challenge response to acknowledge
     */
    protected void acknowledgeChallenge(byte[] challengeInfo) {
        credential.acknowledgeChallengeResponse(challengeInfo).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(logTag, "onError in acknowledgeChallengeResponse");
            }
        });
    }

    /**
     * Restart the timeout with a new one
     * @param timeoutMS time to wait to reason about the timeout
     */
    protected void restartTimeout(int timeoutMS) {
        stopTimeout();
        startTimeout(timeoutMS);
    }

    /**
     * Stops the SDK timeout({@link #startTimeout(int)})
     */
    protected void stopTimeout() {
        LogManager.i(logTag, "Stopping Timeout");
        // A null token removes every pending callback on this handler, including all runnables
        // posted by startTimeout.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Gets the stream of connection events
     *
     * @return              the connection event stream
     */
    public Observable<InBlueConnection> observeConnections() {
        return connectionSubject;
    }

    /**
     * Sends a message to the currently connected device
     *
     * @param applicationId the application id of the message
     * @param deviceToComunicate the device to which this message is transmitted
     * @param data          the messages content
     */
    public void sendData(InBlueComLib.ApplicationId applicationId, InBlueDevice deviceToComunicate, byte[] data) {
        // Data for any device other than connectedDevice is logged and dropped. Otherwise the
        // subclass encodes the data before transmitting.
        if (deviceToComunicate != null && deviceToComunicate.equals(connectedDevice)) {
            transmitAppData(applicationId,encodeAppData(data));
        } else {
            LogManager.w(logTag, "Cannot send data to device: " + deviceToComunicate + ", not current connected device !");
        }
    }

    /**
     * Transmits the App Data
     * @param applicationId Application ID
     * @param data Data to send
     */
    protected abstract void transmitAppData(InBlueComLib.ApplicationId applicationId, byte[] data);

    /**
     * Transmits a series of bytes
     * @param data the bytes to transmit
     */
    protected abstract void transmitBytes(byte[] data);

    /**
     * Transmits a series of bytes and commandID
     * @param data the bytes to transmit
     * @param commandID the ID of the command to be transmitted
     */
    protected abstract void transmitBytesWithType(byte[] data, byte commandID);


    protected abstract byte[] encodeAppData(byte[] data);


    /**
     * Begins an operation by pausing the scan
     */
    protected void beginOperation() {
        // scanner must be non-null. It comes from the constructor.
        this.scanner.pauseScanning();
    }

    /**
     * Ends an active operation by restarting the scan
     */
    protected void endOperation() {
        this.scanner.startScanning();
    }

    /**
     * Returns an observable which publishes events from this connection.
     *
     * @return an observable which publishes events from this connection
     */
    public Observable<IncomingAppData> observeAppData() {
        return dataSubject;
    }

    /**
     * Observable which is subscribed when an error occures
     *
     * @return              the error stream
     */
    public Observable<InBlueComLib.Error> observeErrors() {
        return errorSubject;
    }

    /**
     * Returns an observable which publishes pairing status changes.
     *
     * @return an observable which publishes pairing status changes.
     */
    public Observable<PairingInfo> observePairing() {
        return pairingSubject;
    }

    /**
     * Schedules a new retry shortly after
     */
    protected void scheduleShortRetry() {
        scheduleRetry(SHORT_RETRY_MS);
    }

    /**
     * Starts the derivation procedure
     */
    protected void startDerivation() {
        // Selection 2 resolves to version 1 in resolveVersion.
        requestDerivationParameters((byte)2);
    }

    /**
     * Runs only if the garbage collector finalizes this object, and Java gives no guarantee of
     * when or whether that happens.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (newDataDisposable != null) {
                newDataDisposable.dispose();
            }
            if (transportEventDisposable != null) {
                transportEventDisposable.dispose();
            }
        } finally {
            super.finalize();
        }
    }
}
