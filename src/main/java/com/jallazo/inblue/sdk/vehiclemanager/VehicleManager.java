package com.jallazo.inblue.sdk.vehiclemanager;

import android.content.Context;
import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessManager;
import com.jallazo.inblue.sdk.vehiclemanager.access.AccessTimeoutWatcher;
import com.jallazo.inblue.sdk.vehiclemanager.access.CommandAction;
import com.jallazo.inblue.sdk.vehiclemanager.access.CommandTracker;
import com.jallazo.inblue.sdk.vehiclemanager.access.KeyEventSource;
import com.jallazo.inblue.sdk.vehiclemanager.event.PairingController;
import com.jallazo.inblue.sdk.vehiclemanager.event.PairingData;
import com.jallazo.inblue.sdk.vehiclemanager.event.PairingResult;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.DeviceBinding;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;
import com.jallazo.inblue.sdk.virtualkeymanager.RawResult;
import com.jallazo.inblue.sdk.virtualkeymanager.SyncValue;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyService;
import com.jallazo.inblue.splocalization.sdk.LocDevice;
import com.jallazo.inblue.splocalization.sdk.LocSettings;
import com.jallazo.inblue.splocalization.sdk.SpLocalizationLib;
import com.jallazo.inblue.splocalization.sdk.SpLocalizationLibListener;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Vehicle manager class
 * <p>
 * Keeps the vehicles of the installed virtual keys, sends the user commands to the TRX via
 * {@link InBlueComLib}, forwards localization events from {@link SpLocalizationLib} to the vehicles,
 * synchronizes TRX data with the server via the virtual key service and hands pairing events to
 * {@link PairingController}.
 */
public final class VehicleManager implements KeyEventSource, VehicleCommandReceiver, VehicleRegistry,
        VehicleEventListener {

    static final String TAG = "InBlue.VehicleManager";

    /**
     * Retry delay and retry count used only for the WELCOME command.
     */
    private static final int RETRY_TIMEOUT_MS = 5_000;
    private static final int MAX_RETRIES = 3;
    /**
     * Seconds the shared syncInProgress flag stays set after SYNCHRONIZATION_DONE.
     */
    private static final long SYNC_RESET_DELAY_SECONDS = 10;
    private final InBlueComLib comLib;
    private final AccessManager accessManager;
    private final CommandTracker authStateTracker;
    private final VirtualKeyService virtualKeyManager;
    private final ConcurrentHashMap<String, InternalVehicle> vehiclesByCidpu;
    private final SpLocalizationLib localizationLib;
    private final PairingController pairingManager;
    private final PublishSubject<VehicleView> vehicleUpdates;
    private final PublishSubject<InBlueState> comEvents;
    private final PublishSubject<DeviceBinding> pinRequests;
    private final PublishSubject<InBlueLibError> errorSubject;
    private PublishSubject<List<VehicleView>> vehiclesSubject;
    private PublishSubject<InBlueLib.KeyStatus> keyStatusSubject;
    /**
     * Vehicle whose server data waits to be sent on the next AUTHENTICATED connection of its
     * device. It is null once sent.
     */
    private InternalVehicle syncVehicle;
    private String scanFilterKey;
    private boolean networkReady = false;
    private InternalVehicle currentVehicle;
    /**
     * One-shot retry request, consumed by the SEARCHING_NETWORK step.
     */
    private boolean syncRetryRequested = false;
    private CommandAction currentCommand = CommandAction.NO_ACTION;
    /**
     * Shared by all vehicles: while set, no other vehicle leaves TRX_ASK_FOR_SYNCHRONIZATION.
     */
    private boolean syncInProgress = false;
    private List<VehicleView> lastVehicles = new ArrayList<>();
    private boolean keyInstallationNotify;
    /**
     * observer for trx info data : temperature and voltage, reeived for TRX
     */
    private Observer<DeviceResult<TrxInfo>> trxInfoObserver = new Observer<DeviceResult<TrxInfo>>() {

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onNext(DeviceResult<TrxInfo> value) {

            LogManager.i(TAG, "onNext() : mTrxInfoObserver");

            // Data from a device without a matching vehicle is dropped. The same rule holds for
            // the insync, diagnostic and paired list observers.
            if (value.getDevice() != null) {
                Cidpu keyId = Cidpu.of(value.getDevice().getCidpu());
                InternalVehicle current = findVehicleByCidpu(keyId);
                if ((current != null)) {
                    current.setTrxInfo(value.getValue());
                    notifyVehiclesChanged();
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "onError() : mTrxInfoObserver: " + e.getMessage());
        }
    };
    /**
     * the observer for the insync data received from the TRX
     */
    private Observer<DeviceResult<InsyncData>> insyncDataObserver = new Observer<DeviceResult<InsyncData>>() {

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onNext(DeviceResult<InsyncData> value) {

            LogManager.i(TAG, "onNext() : mInsyncDataObserver");

            if (value.getDevice() != null) {
                Cidpu keyId = Cidpu.of(value.getDevice().getCidpu());

                InternalVehicle current = findVehicleByCidpu(keyId);
                if (current != null) {
                    current.setInsyncData(value.getValue());
                    notifyVehiclesChanged();
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "onError() mInsyncDataObserver : " + e.getMessage());
        }
    };
    /**
     * the observer for the diagnostic data received from the TRX
     */
    private Observer<DeviceResult<DiagnosticData>> diagnosticDataObserver = new Observer<DeviceResult<DiagnosticData>>() {

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onNext(DeviceResult<DiagnosticData> diagnosticData) {
            LogManager.i(TAG, "onNext() : mDiagnosticDataObserver");

            if (diagnosticData.getDevice() != null) {
                Cidpu keyId = Cidpu.of(diagnosticData.getDevice().getCidpu());

                InternalVehicle vehicle = findVehicleByCidpu(keyId);
                if (vehicle != null) {
                    vehicle.setDiagnosticData(diagnosticData.getValue());
                    notifyVehiclesChanged();
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "onError() mDiagnosticDataObserver : " + e.getMessage());
        }
    };
    /**
     * the observer for the List of the paired devices received for a TRX as an answer for GET_PAIRED_LIST
     */
    private Observer<DeviceResult<ArrayList<byte[]>>> spPairedListObserver = new Observer<DeviceResult<ArrayList<byte[]>>>() {

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onNext(DeviceResult<ArrayList<byte[]>> spPairedList) {
            LogManager.i(TAG, "onNext() : mSpPairedListObserver");

            if (spPairedList.getDevice() != null) {
                Cidpu keyId = Cidpu.of(spPairedList.getDevice().getCidpu());

                InternalVehicle current = findVehicleByCidpu(keyId);
                if (current != null) {
                    current.setSpPairedList(spPairedList.getValue());
                    notifyVehiclesChanged();
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "onError() mSpPairedListObserver : " + e.getMessage());
        }
    };
    /**
     * the observer for the Pairing Data received from a TRX
     */
    private Observer<PairingData> pairingDataObserver = new Observer<PairingData>() {

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onNext(PairingData pairingData) {
            LogManager.i(TAG, "onNext() : mPairingDataObserver");

            pairingManager.processPairingData2(pairingData);
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "onError() mPairingDataObserver : " + e.getMessage());
        }
    };
    /**
     * the observer for the Errors after the authentication
     */
    private Observer<DeviceResult<InBlueLibError>> accessErrorsObserver = new Observer<DeviceResult<InBlueLibError>>() {

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onNext(DeviceResult<InBlueLibError> accessError) {
            LogManager.i(TAG, "onNext() : mAccessErrorsObserver");

            // With a remote diagnostic authorization, CHECK_FOR_REMOTE_DIAGNOSTIC counts as
            // success. The method returns early, so the connection is left open and no error is
            // published.
            if (currentVehicle.getVirtualKey().isAuthorizedForRemoteDiagnostic() && InBlueLibError.CHECK_FOR_REMOTE_DIAGNOSTIC.equals(accessError.getValue())) {
                authStateTracker.markSuccess();
                return;
            } else if (InBlueLibError.NO_ERROR.equals(accessError.getValue()) ||
                    InBlueLibError.INSYNC_NOT_RECEIVED.equals(accessError.getValue()) || InBlueLibError.DIAGNOSTIC_DATA_NOT_RECEIVED.equals(accessError.getValue())) {
                authStateTracker.markSuccess();
            }

            // Every other value, including NO_ERROR, closes the connection. It is then published
            // as an error unless the current command is PRE_AUTHENTICATION.
            disconnectDevice(accessError.getConnection());
            if (!currentCommand.equals(CommandAction.PRE_AUTHENTICATION))
                errorSubject.onNext(accessError.getValue());
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "onError() mAccessErrorsObserver : " + e.getMessage());
        }
    };
    /**
     * the observer for the TRX pin requests
     */
    private Observer<DeviceResult<byte[]>> pinRequestsObserver = new Observer<DeviceResult<byte[]>>() {

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onNext(DeviceResult<byte[]> pinRequest) {
            LogManager.i(TAG, "onNext() : mPinRequestsObserver");

            // Responses without a device are dropped. Every other response is republished as a
            // DeviceBinding on pinRequests.
            if (pinRequest.getDevice() != null) {
                pinRequests.onNext(new DeviceBinding(pinRequest.getDevice(), pinRequest.getValue()));
            }
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "onError() mPinRequestsObserver : " + e.getMessage());
        }
    };
    /**
     * comm lib listener called for receiving events from TRX via bluetooth
     */
    private InBlueComLibListener comLibListener = new InBlueComLibListener() {

        @Override
        public void onConnectionEvent(InBlueConnection connection) {
            // The vehicle takes the raw connection status first. On DISCONNECTED,
            // onConnectionStatus then replaces it with the command tracker's last info.
            InternalVehicle v = findVehicleByDevice(connection.getDevice());
            if (v != null) {
                v.updateConnectionStatus(connection.getConnectionStatus());
            }
            onConnectionStatus(connection);
        }

        @Override
        public void onPairingEvent(InBlueConnection connection, String cidpu, InBlueComLib.PairingEvent event) {
            handlePairingEvent(connection, cidpu, event);
        }

        @Override
        public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId id, byte[] data) {
        }

        @Override
        public void onDeviceStatusEvent(InBlueDevice device) {
            updateDeviceStatus(device, false);
        }

        @Override
        public void onScanEvent(InBlueDevice device) {
            // New device scanned by the BLE machine
            onScanDevice(device);
        }

        @Override
        public void onError(InBlueComLib.Error error) {
            // The error is applied to the vehicle of the device the access manager is using right
            // now, not to the device that caused it. v is null when no vehicle matches.
            InternalVehicle v = findVehicleByDevice(accessManager.getActiveDevice());

            // Distribution of the current error to respective stream

            if (currentCommand.equals(CommandAction.PRE_AUTHENTICATION)) {
                if (v != null) v.setPreAuthenticatedErrorStatus(convertError(error));
            } else {
                errorSubject.onNext(convertError(error));
            }

            // If there is a synchronization in progress, we interrupt it.
            if (syncInProgress && v != null) {
                syncInProgress = false;
                v.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.SYNCHRONIZATION_INTERRUPTED);
            }
        }

    };
    /**
     * localization lib listener for receiving localization library events
     */
    private SpLocalizationLibListener localizationListener = new SpLocalizationLibListener() {

        @Override
        public void onNewPosition(LocDevice actualPosition) {
            InternalVehicle current = findVehicleByCidpu(Cidpu.of(actualPosition.getCidpu()));
            // Positions are only used once the vehicle is calibrated. Each such position enables
            // SP pairing, and the inside and around flags are written only when they change.
            if (current != null && current.getCalibrationStatus() == Vehicle.CalibrationStatus.DONE) {
                boolean isInside = actualPosition.getSpPosition().equals(LocDevice.SpPosition.INSIDE);
                current.setSpPairingEnabled(true);
                if (isInside != current.isOnStartPosition()) {
                    current.setOnStartPosition(isInside);
                }
                // Only the four AROUND_ positions count as around. INSIDE sets the start position
                // flag, not this one.
                boolean isAround = isAroundDevice(actualPosition);
                if (isAround != current.isAround()) {
                    current.setAround(isAround);
                }
            }
        }

        @Override
        public void onError(SpLocalizationLib.Error error) {
        }

        @Override
        public void onCalibrationEvent(String cidpu, SpLocalizationLib.CalibrationEvent calibrationEvent) {
            InternalVehicle current = findVehicleByCidpu(Cidpu.of(cidpu));

            if (current != null) {
                switch (calibrationEvent) {
                    case DONE:
                        current.setCalibrationStatus(Vehicle.CalibrationStatus.DONE);
                        LogManager.i(TAG, "startVehicleCalibration onNext(): calibration done");
                        break;
                    case NOT_DONE:
                        current.setCalibrationStatus(Vehicle.CalibrationStatus.NOT_DONE);
                        LogManager.i(TAG, "startVehicleCalibration onNext(): calibration failed");
                        break;
                    case NOT_POSSIBLE:
                        current.setCalibrationStatus(Vehicle.CalibrationStatus.NOT_POSSIBLE);
                        LogManager.i(TAG, "startVehicleCalibration onNext(): calibration not possible");
                        break;
                    default:
                        // An unknown calibration event is treated as NOT_DONE.
                        current.setCalibrationStatus(Vehicle.CalibrationStatus.NOT_DONE);
                        LogManager.i(TAG, "startVehicleCalibration onNext(): calibration unknown");
                        break;
                }
            }
        }
    };

    /**
     * Constructs VehicleManager instance and initializes {@link InBlueComLib}, {@link AccessManager},
     * {@link SpLocalizationLib} and {@link PairingController}
     *
     * @param context           Context - the Android OS context
     * @param virtualKeyService VirtualKeyService - service that is initialized by the App
     */
    public VehicleManager(Context context, VirtualKeyService virtualKeyService) {
        comLib = new InBlueComLib(context, new VirtualKeyCredential(virtualKeyService));

        accessManager = new AccessManager(comLib);

        authStateTracker = new CommandTracker();

        virtualKeyManager = virtualKeyService;

        vehiclesByCidpu = new ConcurrentHashMap<>();

        localizationLib = new SpLocalizationLib(context, localizationListener, comLib, SpLocalizationLib.AlgorithmType.INBLUE);

        pairingManager = new PairingController(comLib, virtualKeyService, localizationLib);

        vehicleUpdates = PublishSubject.create();

        comEvents = PublishSubject.create();

        pinRequests = PublishSubject.create();
        errorSubject = PublishSubject.create();
    }

    /**
     * Translates internal errors from the comlib layer to errors that are known in the SDK
     *
     * @param error Error - internal error from the comlib layer
     * @return the translated error
     */
    private InBlueLibError convertError(InBlueComLib.Error error) {
        // Any comlib error without a case below maps to NO_ERROR.
        InBlueLibError newError = InBlueLibError.NO_ERROR;

        switch (error) {
            case INVALID_CREDENTIALS:
                newError = InBlueLibError.INVALID_CREDENTIALS;
                break;
            case OS_CONNECTION_ERROR:
                newError = InBlueLibError.OS_CONNECTION_ERROR;
                break;
            case RECEIVED_PACKET_WITH_WRONG_FORMAT:
                newError = InBlueLibError.RECEIVED_PACKET_WITH_WRONG_FORMAT;
                break;
            case CONNECTION_INTERRUPTED:
                newError = InBlueLibError.CONNECTION_INTERRUPTED_BLE;
                break;
            case TIMEOUT_OCCURRED:
                newError = InBlueLibError.TIMEOUT_OCCURRED;
                break;
            case CONNECTION_MAX_REACHED:
                // The comlib's connection limit is reported to the SDK as a command limit.
                newError = InBlueLibError.NB_COMMAND_MAX_REACHED;
                break;
            case REBOOT_NEEDED:
                newError = InBlueLibError.REBOOT_NEEDED;
                break;
            case NO_ERROR:
                newError = InBlueLibError.NO_ERROR;
                break;
            case BLE_SCAN_FAIL_ERROR:
                newError = InBlueLibError.SCANNING_FAILED;
                break;
            default:
                break;
        }

        return newError;
    }

    /**
     * Wraps the raw data stream of the TRX: the first packet is emitted and the stream completes,
     * a null packet is turned into an error.
     *
     * @param source Observable observable of raw data that is received from TRX
     * @return Observable of the first received packet
     */
    private Observable<DeviceResult<byte[]>> filterEmptyPackets(Observable<DeviceResult<byte[]>> source) {
        // Emits only the first packet of the source and completes. The create emitter ignores
        // later onNext calls after onComplete or onError.
        return Observable.create(new ObservableOnSubscribe<DeviceResult<byte[]>>() {
            @Override
            public void subscribe(final ObservableEmitter<DeviceResult<byte[]>> emitter) throws Exception {

                source.subscribe(new Observer<DeviceResult<byte[]>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        emitter.setDisposable(disposable);
                    }

                    @Override
                    public void onNext(DeviceResult<byte[]> packet) {
                        if (emitter != null) {
                            if (packet == null) {
                                emitter.onError(new Throwable("packet is null: TRX has sent an error."));
                            } else {
                                emitter.onNext(packet);
                                emitter.onComplete();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        LogManager.e(TAG, "onError() onTrxSynchronizationObserver : " + t.getMessage());
                        if (emitter != null) {
                            emitter.onError(t);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (emitter != null) {
                            emitter.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the data retrieved from the server to the TRX of the vehicle being synchronized,
     * then forgets that vehicle.
     *
     * @param connection InBlueConnection the BLE connection that is currently in use
     */
    private void sendSyncData(InBlueConnection connection) {
        // Data is only sent to the device of the vehicle that requested synchronization. Clearing
        // syncVehicle afterwards means later authentications of the same device send nothing more.
        if (syncVehicle != null && connection.getDevice().equals(syncVehicle.getDevice())) {
            LogManager.d(TAG, "sending sync Data to device: " + connection.getDevice());

            // Every packet built from the vehicle's sync result goes out on the ACCESS channel of
            // the authenticated connection, in list order.
            for (byte[] data : accessManager.buildChallenge(connection, syncVehicle.getSyncResult())) {
                comLib.send(InBlueComLib.ApplicationId.ACCESS, connection, data);
            }
            syncVehicle = null;
        }
    }

    /**
     * the method to disconnect an established connection with a reason
     *
     * @param connection InBlueConnection the BLE connection that is currently in use
     * @param reason     int the disconnection reason
     */
    private void disconnectConnection(InBlueConnection connection, int reason) {
        if (connection != null && connection.getConnectionStatus() != InBlueComLib.ConnectionStatus.DISCONNECTED) {
            LogManager.d(TAG, "disconnect()");
            comLib.disconnect(connection, reason);
        }
    }

    /**
     * Passes a pairing event to the {@link PairingController} and sends the resulting request, if any, to the TRX.
     *
     * @param connection InBlueConnection the BLE connection that is currently in use
     * @param keyId      String the key id given with the event
     * @param pairing    InBlueComLib.PairingEvent The current pairing event
     */
    private void handlePairingEvent(InBlueConnection connection, String keyId, InBlueComLib.PairingEvent pairing) {
        LogManager.d(TAG, "handlePairingEvent(), device: " + connection.getDevice() + "event: " + pairing.name());
        pairingManager.handlePairingEvent(connection, pairing);

        // The pairing controller sees the event before the access manager builds its request with
        // the controller's vehicle key. An empty request means nothing is sent.
        byte[] request = accessManager.handlePairing(connection, keyId, pairing, pairingManager.getVehicleKey());

        if (request.length > 0) {
            comLib.send(InBlueComLib.ApplicationId.ACCESS, connection, request);
        }
    }

    /**
     * updates the vehicle matching a device from its scan or status information
     *
     * @param device InBlueDevice a BLE device
     * @param found  boolean true if the device was just scanned
     */
    private void updateDeviceStatus(InBlueDevice device, boolean found) {
        InternalVehicle internalVehicle = findVehicleByDevice(device);

        if (internalVehicle != null) {
            internalVehicle.updateFromScan(device, found);
            updateVehicleStatus(internalVehicle);
        }
    }

    /**
     * Updates the welcome and synchronization state of a vehicle from its communication status
     * and sends the passive entry / passive start commands requested by its scan mode.
     *
     * @param vehicle InternalVehicle the vehicle to update
     */
    private void updateVehicleStatus(InternalVehicle vehicle) {

        // NOT_IN_RANGE and UNAVAILABLE clear the welcome flag, so a WELCOME may be sent again when
        // the vehicle comes back in range.
        if (vehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.NOT_IN_RANGE) || vehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.UNAVAILABLE)) {
            if (vehicle.isWelcomeSent()) {
                vehicle.setWelcomeSent(false);
                LogManager.i(TAG, "setIsWelcomeSent to false");
            }
        } else if (vehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            if (!vehicle.isWelcomeSent() && vehicle.getDevice().isBonded()) {
                sendWelcome(vehicle);
            }
        }

        // If there is a synchronization in progress and the transceiver Id is not in range anymore
        if (vehicle.getTrxSynchronizationState() != Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING
                && (vehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.NOT_IN_RANGE)
                || vehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.UNAVAILABLE))) {

            // TCount Synchronization interrupted. Only a vehicle that got past SEARCHING_NETWORK
            // holds the shared flag, so only such a vehicle clears it.
            if (vehicle.getTrxSynchronizationState().compareTo(Vehicle.TrxSynchronizationState.NETWORK_FOUND) >= 0) {
                syncInProgress = false;
            }
            vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.SYNCHRONIZATION_INTERRUPTED);
        }


        ScanMode scanMode = vehicle.getScanMode();
        // On every status update while in range, a passive entry scan mode sends UNLOCK and a
        // passive start scan mode sends NO_ACTION. Passive entry takes precedence when both are
        // set.
        if (scanMode != null && vehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            if (scanMode.isPassiveEntry()) {
                sendCommand(CommandAction.UNLOCK, vehicle);
            } else if (scanMode.isPassiveStart()) {
                sendCommand(CommandAction.NO_ACTION, vehicle);
            }
        }

        // we reset status of synchronization when not in range
        if (vehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.NOT_IN_RANGE)) {
            vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING);
        }
    }

    /**
     * sends a command to the TRX via the access manager
     *
     * @param action  CommandAction command you want to send to the TRX
     * @param vehicle IVehicle vehicle you want to send the command too
     */
    private void sendCommand(CommandAction action, InternalVehicle vehicle) {
        if (comLib != null && vehicle != null) {
            LogManager.d(TAG, "sendCommand(), command " + action.name() + ", vehicle: " + vehicle);

            // currentCommand and currentVehicle are set before the access starts. The error
            // observer and the comlib listener read them while the command runs.
            currentCommand = action;
            currentVehicle = vehicle;

            accessManager.startAccess(action, vehicle.getDevice());

            // The command is marked as sent only after startAccess has been called. The tracker
            // then follows with auth started, auth completed and success.
            authStateTracker.markSent();
        }
    }

    /**
     * sends a command to the TRX via the access manager, with retries
     *
     * @param action  CommandAction command you want to send to the TRX
     * @param vehicle IVehicle vehicle you want to send the command too
     * @param retries int number of retries
     * @param delay   int delay in mSeconds after that the command has to be resend
     */
    private void sendCommandWithRetries(CommandAction action, InternalVehicle vehicle,
                                        int retries, int delay) {
        if (comLib != null && vehicle != null) {
            LogManager.d(TAG, "sendCommand(), command " + action.name() + ", vehicle: " + vehicle + ", retries: " + retries);

            currentCommand = action;
            currentVehicle = vehicle;

            // retries and delay are passed to the access manager unchanged. sendWelcome uses 3
            // retries 5,000 ms apart.
            accessManager.startAccessWithRetry(action, vehicle.getDevice(), retries, delay);

            authStateTracker.markSent();
        }
    }

    private void updateKey(KeyMetaData metaData) {
        InternalVehicle updatedVehicle = vehiclesByCidpu.get(metaData.getCidpu());
        updatedVehicle.setKeyMetaData(metaData);
    }

    /**
     * Synchronizes the vehicle map with the list of keys: unknown keys are added, known keys are
     * updated and vehicles whose key is not in the list anymore are removed.
     *
     * @param keys - list of {@link KeyMetaData} that has been fetched.
     */
    private void syncKeys(List<KeyMetaData> keys) {

        if (vehiclesByCidpu != null) {

            for (KeyMetaData metaData : keys) {
                // A new InternalVehicle is built for every key, but only unknown keys register it.
                // Known keys just get their metadata replaced on the existing vehicle.
                InternalVehicle iVehicle = new InternalVehicle(metaData);
                // check if we already know this vehicle
                if (!isKnownVehicle(iVehicle)) {
                    // add this vehicle if unknown
                    localizationLib.start(iVehicle.getCidpu(), true);

                    iVehicle.setCalibrationStatus(localizationLib.isCalibrated(metaData.getCidpu()) ?
                                            Vehicle.CalibrationStatus.DONE : Vehicle.CalibrationStatus.NOT_DONE);

                    observeVehicle(iVehicle);
                    new AccessTimeoutWatcher(this, iVehicle);
                    registerVehicle(iVehicle);
                }
                else {
                    updateKey(metaData);
                }
            }
            //Loops through VIRTUAL Key Map and checks if the IVehicle exists in the fetched CID PUs list
            for (Map.Entry<String, InternalVehicle> entry : vehiclesByCidpu.entrySet()) {
                InternalVehicle iVehicle = entry.getValue();

                if (iVehicle != null) {
                    boolean isVehicleValid = false;
                    for (KeyMetaData metaData : keys) {
                        // Checks if IVehicle CID PU exists in the fetched CIDPUs List
                        if (!iVehicle.getVirtualKey().getCidpu().equals("")
                                && iVehicle.getVirtualKey().getCidpu().equals(metaData.getCidpu())) {
                            isVehicleValid = true;
                            break;
                        }
                    }

                    //If the IVehicle doesn't exists in the fetched CIDPU list. It is Removed from Map.
                    if (!isVehicleValid) {
                        // Subjects are completed before removal, so their subscribers receive
                        // onComplete.
                        iVehicle.completeSubjects();
                        vehiclesByCidpu.remove(iVehicle.getCidpu());
                    }
                }

            }

            notifyVehiclesChanged();

            // The scan filter is rebuilt from the map keys after additions and removals, so only
            // the current keys are scanned for.
            comLib.setScanFilter(scanFilterKey, new ArrayList<>(vehiclesByCidpu.keySet()));
        }

    }

    /**
     * Method to verify if the device/transceiver is Around the vehicle or not.
     *
     * @param actualPosition LocDevice the actual Position of the device/transceiver given by the Localization library
     * @return boolean return true if the device/transceiver is Around the vehicle
     */
    private boolean isAroundDevice(LocDevice actualPosition) {
        return actualPosition.getSpPosition().equals(LocDevice.SpPosition.AROUND_BACK) ||
                actualPosition.getSpPosition().equals(LocDevice.SpPosition.AROUND_LEFT) ||
                actualPosition.getSpPosition().equals(LocDevice.SpPosition.AROUND_FRONT) ||
                actualPosition.getSpPosition().equals(LocDevice.SpPosition.AROUND_RIGHT);
    }

    /**
     * verification of startRegionDate hasn't passed when comparing to actual time
     *
     * @param startRegionDate Date the region start date
     * @return boolean return true if the start date is set and not yet reached
     */
    private boolean hasStarted(Date startRegionDate) {
        boolean hasNotStarted;
        Date now = new Date();
        if (startRegionDate == null) {
            hasNotStarted = false;
        } else if (startRegionDate.getTime() == 0) {
            hasNotStarted = false;
        } else {
            hasNotStarted = !now.after(startRegionDate);
        }
        return hasNotStarted;
    }

    /**
     * the method to disconnect an established connection
     *
     * @param connection InBlueConnection the BLE connection that is currently in use
     */
    private void disconnectDevice(InBlueConnection connection) {
        if (connection != null && connection.getConnectionStatus() != InBlueComLib.ConnectionStatus.DISCONNECTED) {
            LogManager.d(TAG, "disconnect()");

            comLib.disconnect(connection);
        }
    }

    /**
     * Updates the vehicle matching a scanned device and passes the device to the {@link PairingController}.
     *
     * @param device InBlueDevice a BLE device
     */
    private void onScanDevice(InBlueDevice device) {
        updateDeviceStatus(device, true);
        pairingManager.handleNewDevice2(device);
    }

    /**
     * subscribes to the status, pin and command streams of a vehicle;
     * the status stream drives the TRX synchronization state machine
     */
    private synchronized void observeVehicle(InternalVehicle vehicle) {
        vehicle.getStatusObservable().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) {

                LogManager.d(TAG, "vehicle onStatusUpdate: " + vehicle.getCommunicationStatus().name());
                // The switch acts on the state read when the status emission arrives. Each
                // emission moves a vehicle by at most one step of the synchronization sequence.
                switch (vehicle.getCommunicationStatus()) {
                    case UNAVAILABLE:
                    case NOT_IN_RANGE:
                        if (vehicle.getTrxSynchronizationState().compareTo(Vehicle.TrxSynchronizationState.NETWORK_FOUND) >= 0) {
                            syncInProgress = false;
                        }
                        vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING);
                        break;
                    case IN_RANGE:
                        switch (vehicle.getTrxSynchronizationState()) {
                            case NOT_SYNCHRONIZING:
                                // A vehicle in range enters the synchronization sequence only when
                                // its scan mode reports that the TRX asks for TCount
                                // synchronization.
                                if (vehicle.getScanMode().isTCountSyncAsked()) {
                                    vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.TRX_ASK_FOR_SYNCHRONIZATION);
                                    notifyVehiclesChanged();
                                }
                                break;

                            case TRX_ASK_FOR_SYNCHRONIZATION:
                                LogManager.d(TAG, "onStatusUpdate: SYNCHRONIZATION" + (syncInProgress ? " is in Progress" : " not in Progress"));
                                // syncInProgress is a single flag shared by all vehicles. While
                                // one vehicle is past NETWORK_FOUND, another vehicle asking for
                                // synchronization stays in TRX_ASK_FOR_SYNCHRONIZATION until the
                                // flag is cleared.
                                synchronized (VehicleManager.this) {
                                if (!syncInProgress) {
                                    LogManager.d(TAG, "onStatusUpdate: TRX_ASK_FOR_SYNCHRONIZATION: " + vehicle.getVirtualKey().getCidpu());

                                    // check if the TRX still requests TCount Synchronization
                                    if (!vehicle.getScanMode().isTCountSyncAsked()) {
                                        vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING);
                                        notifyVehiclesChanged();
                                        syncInProgress = false;
                                        break;
                                    }

                                    if (networkReady) {
                                        syncInProgress = true;
                                        vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.NETWORK_FOUND);
                                        notifyVehiclesChanged();
                                    } else {
                                        syncInProgress = false;
                                        vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.SEARCHING_NETWORK);
                                        notifyVehiclesChanged();
                                    }
                                }
                                }
                                break;

                            case SEARCHING_NETWORK:

                                LogManager.d(TAG, "onStatusUpdate: SEARCHING_NETWORK");

                                // check if the TRX still requests TCount Synchronization
                                if (!vehicle.getScanMode().isTCountSyncAsked()) {
                                    vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING);
                                    notifyVehiclesChanged();
                                    syncInProgress = false;
                                    break;
                                }

                                // A retry request counts like a ready network, but it is consumed:
                                // syncRetryRequested is cleared here, so one request moves one
                                // vehicle on once.
                                if (networkReady || syncRetryRequested) {
                                    syncRetryRequested = false;

                                    syncInProgress = true;
                                    vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.NETWORK_FOUND);
                                    notifyVehiclesChanged();
                                }
                                break;

                            case NETWORK_FOUND:

                                LogManager.d(TAG, "onStatusUpdate: NETWORK_FOUND");
                                // the raw data sent back by the TRX is sent to the Secure Platform
                                filterEmptyPackets(accessManager.observeRawData()).subscribe(new Observer<DeviceResult<byte[]>>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        LogManager.i(TAG, "onSubscribe() onTrxSynchronizationObserver");
                                    }

                                    @Override
                                    public void onNext(DeviceResult<byte[]> value) {
                                        LogManager.d(TAG, "onNext() onTrxSynchronizationObserver");

                                        // The packet is only forwarded while the platform is
                                        // connected. Otherwise it is dropped and the state stays
                                        // at SYNCHRONIZATION_STARTED, which the
                                        // SYNCHRONIZATION_STARTED branch leaves only when the TRX
                                        // stops asking for synchronization.
                                        if (SecurePlatformManager.isConnectedToPlatform()) {
                                            // The server answer is delayed by 1 second before the
                                            // state moves to RETRIEVING_DATAS_FROM_SERVER_DONE.
                                            // The RawResult is kept on the vehicle so sendSyncData
                                            // can build the challenge from it later.
                                            virtualKeyManager.synchronize(Cidpu.of(vehicle.getVirtualKey().getCidpu()), SyncValue.fromBytes(value.getValue()))
                                                    .delay(1, TimeUnit.SECONDS)
                                                    .subscribe(new Observer<RawResult>() {
                                                        @Override
                                                        public void onSubscribe(Disposable d) {
                                                            LogManager.i(TAG, "onSubscribe() mSSyncDataObservable");
                                                        }


                                                        @Override
                                                        public void onNext(RawResult value) {

                                                            LogManager.d(TAG, "onNext() mSSyncDataObservable");
                                                            vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.RETRIEVING_DATAS_FROM_SERVER_DONE);
                                                            notifyVehiclesChanged();

                                                            vehicle.setSyncResult(value);
                                                        }

                                                        @Override
                                                        public void onError(Throwable e) {
                                                            LogManager.e(TAG, "onError() mSSyncDataObservable : " + e.getMessage());
                                                            vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.SYNCHRONIZATION_INTERRUPTED);
                                                            notifyVehiclesChanged();
                                                        }

                                                        @Override
                                                        public void onComplete() {
                                                            LogManager.d(TAG, "onComplete() mSSyncDataObservable : shouldn't be called");
                                                        }
                                                    });
                                            // This runs right after the synchronize call is
                                            // subscribed, so RETRIEVING_DATAS_FROM_SERVER is shown
                                            // while the server request is pending.
                                            vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.RETRIEVING_DATAS_FROM_SERVER);
                                            notifyVehiclesChanged();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        LogManager.e(TAG, "onError() onTrxSynchronizationObserver : " + e.getMessage());
                                        vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.SYNCHRONIZATION_INTERRUPTED);
                                        notifyVehiclesChanged();
                                    }

                                    @Override
                                    public void onComplete() {
                                        LogManager.d(TAG, "onComplete() : onTrxSynchronizationObserver");
                                    }
                                });
                                vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.SYNCHRONIZATION_STARTED);
                                notifyVehiclesChanged();

                                // send a NO_ACTION command to start the synchronization
                                sendCommand(CommandAction.NO_ACTION, vehicle);
                                break;

                            case SYNCHRONIZATION_STARTED:

                                syncInProgress = true;
                                LogManager.d(TAG, "onStatusUpdate: SYNCHRONIZATION_STARTED");
                                // syncInProgress is cleared if the TRX stops asking.
                                if (!vehicle.getScanMode().isTCountSyncAsked()) {
                                    // the TRX does not ask for TCount synchronization anymore
                                    syncInProgress = false;
                                    vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING);
                                    notifyVehiclesChanged();
                                }
                                break;

                            case RETRIEVING_DATAS_FROM_SERVER:

                                syncInProgress = true;
                                LogManager.d(TAG, "onStatusUpdate: RETRIEVING_DATAS_FROM_SERVER");

                                break;

                            case RETRIEVING_DATAS_FROM_SERVER_DONE:

                                syncInProgress = true;
                                LogManager.d(TAG, "onStatusUpdate: RETRIEVING_DATAS_FROM_SERVER_DONE");

                                // send a NO_ACTION command to deliver the data
                                syncVehicle = vehicle;
                                sendCommand(CommandAction.NO_ACTION, vehicle);

                                vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.SENDING_DATAS_TO_TRX);
                                notifyVehiclesChanged();
                                break;

                            case SENDING_DATAS_TO_TRX:

                                LogManager.d(TAG, "onStatusUpdate: SENDING_DATAS_TO_TRX");
                                // Only an RKE scan mode ends with SYNCHRONIZATION_DONE. For other
                                // modes the flag is cleared but the state stays at
                                // SENDING_DATAS_TO_TRX.
                                if (vehicle.getScanMode().isRKE()) {
                                    // total synchronization process done
                                    vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.SYNCHRONIZATION_DONE);
                                    notifyVehiclesChanged();
                                } else {
                                    syncInProgress = false;
                                }
                                break;

                            case SYNCHRONIZATION_DONE:

                                LogManager.d(TAG, "onStatusUpdate: SYNCHRONIZATION_DONE");
                                // total synchronization process has been done
                                vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING);
                                notifyVehiclesChanged();

                                // syncInProgress stays set for SYNC_RESET_DELAY_SECONDS after a
                                // finished synchronization, which keeps other vehicles from
                                // starting one in that window.
                                scheduleSyncReset();
                                break;

                            case SYNCHRONIZATION_INTERRUPTED:
                                LogManager.d(TAG, "onStatusUpdate: SYNCHRONIZATION_INTERRUPTED");
                                // Falls through, so an interrupted synchronization is reset to
                                // NOT_SYNCHRONIZING like any unlisted state.
                                syncInProgress = false;
                                // falls through

                            default:
                                syncInProgress = false;
                                LogManager.d(TAG, "onStatusUpdate: default");
                                vehicle.setTrxSynchronizationState(Vehicle.TrxSynchronizationState.NOT_SYNCHRONIZING);
                                notifyVehiclesChanged();
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // This is called on every status emission. notifyVehiclesChanged only publishes
                // when the snapshot differs, so repeated calls cost a snapshot but emit nothing.
                notifyVehiclesChanged();
            }

        });

        // for each pin emission, publish the updated vehicle view
        vehicle.getPinObservable().subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean event) {
                // Each pin emission publishes a fresh VehicleView of this vehicle, without the
                // equality check used for the list.
                vehicleUpdates.onNext(new VehicleView(vehicle));
            }
        });

        // for each emission of a new command
        vehicle.getCommandObservable().subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean action) {
                notifyVehiclesChanged();
            }
        });
    }

    /**
     * Checks whether the endRegionDate has been reached, compared to actual time
     *
     * @param endRegionDate Date the end date of the region
     * @return boolean return true if the end date is set and has been reached
     */
    private boolean notExpired(Date endRegionDate) {
        boolean expired;
        Date now = new Date();
        if (endRegionDate == null) {
            expired = false;
        } else if (endRegionDate.getTime() == 0) {
            expired = false;
        } else {
            expired = !now.before(endRegionDate);
        }
        return expired;
    }

    /**
     * Handles a change of the connection status: resets the protocol on disconnection,
     * sends the pending sync data once authenticated and informs the command tracker.
     *
     * @param connection InBlueConnection with the current connection
     */
    private void onConnectionStatus(InBlueConnection connection) {
        switch (connection.getConnectionStatus()) {
            case DISCONNECTED:
                // On disconnection the vehicle status is refreshed from the command tracker before
                // the protocol is reset for that connection.
                refreshDeviceState(connection.getDevice());
                accessManager.resetProtocol(connection);
                break;
            case AUTHENTICATED:
                authStateTracker.markAuthCompleted();
                // Pending synchronization data is sent as soon as the connection is authenticated,
                // before the WELCOME check.
                sendSyncData(connection);
                if (currentCommand.equals(CommandAction.WELCOME)) {
                    // The vehicle is looked up by the cidpu of the connected device and marked
                    // welcomed only when the running command is WELCOME.
                    findVehicleByCidpu(Cidpu.of(connection.getDevice().getCidpu())).setWelcomeDone(true);
                }
                break;
            case AUTHENTICATING:
                authStateTracker.markAuthStarted();
                break;
            default:
                break;
        }
    }

    /**
     * updates the last command info of the vehicle of a device from the command tracker
     *
     * @param device InBlueDevice device of the vehicle
     */
    private void refreshDeviceState(InBlueDevice device) {
        if (device != null) {
            InternalVehicle vehicle = findVehicleByDevice(device);

            if (vehicle != null) {
                vehicle.setLastCommandInfo(authStateTracker.getLastInfo());
            }
        }
    }

    /**
     * checks if the CID PU is known.
     *
     * @param vehicle InternalVehicle the InBlue vehicle that needs to be checked
     * @return boolean true if it already exist
     */
    private boolean isKnownVehicle(InternalVehicle vehicle) {
        // Looks up by the virtual key cidpu. registerVehicle stores by vehicle.getCidpu().
        return null != vehiclesByCidpu.get(vehicle.getVirtualKey().getCidpu());
    }

    /**
     * puts a new vehicle in the vehicle list
     *
     * @param vehicle InternalVehicle vehicle to be added to the list
     */
    private void registerVehicle(InternalVehicle vehicle) {
        vehiclesByCidpu.put(vehicle.getCidpu(), vehicle);
    }

    /**
     * sends a WELCOME command to a transceiver
     *
     * @param vehicle IVehicle vehicle to connect to
     */
    private void sendWelcome(Vehicle vehicle) {
        LogManager.i(TAG, "sendWelcome()");
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            internalVehicle.setWelcomeSent(true);

            // Send commands with timeout retries of 5 sec and 3 retries
            sendCommandWithRetries(CommandAction.WELCOME, internalVehicle, MAX_RETRIES, RETRY_TIMEOUT_MS);
        } else {
            // Throws when the vehicle is unknown or not IN_RANGE.
            LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
            throw new RuntimeException("Input Vehicle is NULL or not available (not in range or in connection)");
        }
    }

    /**
     * subscribes the observers to the {@link AccessManager} `s streams
     */
    private void subscribeToStreams() {
        accessManager.observeErrors()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(accessErrorsObserver);


        accessManager.observeData()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(pinRequestsObserver);

        accessManager.observeInsyncData()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(insyncDataObserver);

        accessManager.observeDiagnostics()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(diagnosticDataObserver);

        accessManager.observeRawList()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(spPairedListObserver);

        accessManager.observeCommandInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(pairingDataObserver);

        accessManager.observeTrxInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(trxInfoObserver);

    }

    /**
     * clears the synchronization-in-progress flag 10 seconds after a synchronization has been done
     */
    private void scheduleSyncReset() {
        // The timer emits once after 10 seconds. Each finished synchronization starts its own
        // timer.
        Observable.timer(SYNC_RESET_DELAY_SECONDS, TimeUnit.SECONDS).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Long aLong) {
                syncInProgress = false;
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /**
     * notification that is sent to presentation layer when the vehicle list value changes
     */
    private void notifyVehiclesChanged() {
        // Snapshots are compared element by element with equals, so a list that differs in order
        // or in any VehicleView is published. vehiclesSubject is created in start(), so this must
        // not run before start().
        synchronized (this) {
            if (!Arrays.equals(lastVehicles.toArray(), snapshotVehicles().toArray())) {
                vehiclesSubject.onNext(snapshotVehicles());
                // The published list and the stored list are separate snapshots. Changes to one do
                // not affect the next comparison.
                lastVehicles = snapshotVehicles();
            }
        }
    }

    /**
     * reloads the keys whenever the virtual key service signals a change
     */
    private void watchKeyChanges() {
        virtualKeyManager.observeKeyChanges().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean changed) {
                fetchKeys();
            }
        });
    }

    /**
     * find a vehicle by its device or by the cidpu of the device
     *
     * @param device InBlueDevice device for which we the related vehicle
     * @return matching vehicle if found, null otherwise
     */
    @Override
    public InternalVehicle findVehicleByDevice(final InBlueDevice device) {
        for (Map.Entry<String, InternalVehicle> entry : vehiclesByCidpu.entrySet()) {
            InternalVehicle iVehicle = entry.getValue();
            // A vehicle matches when its device is equal or when its non-empty key cidpu equals
            // the device's cidpu. The first match in map order is returned.
            boolean deviceMatch = (iVehicle.getDevice() != null) && iVehicle.getDevice().equals(device);
            boolean cidMatch = (iVehicle.getVirtualKey() != null) && (device != null) &&
                    !TextUtils.isEmpty(iVehicle.getVirtualKey().getCidpu()) &&
                    iVehicle.getVirtualKey().getCidpu().equals(device.getCidpu());

            if (deviceMatch || cidMatch) {
                return iVehicle;
            }
        }
        return null;
    }

    /**
     * find a vehicle by its cidpu
     *
     * @param cidpu Cidpu cidpu to search for
     * @return matching vehicle if found, null otherwise
     */
    @Override
    public InternalVehicle findVehicleByCidpu(Cidpu cidpu) {
        InternalVehicle matchedVehicle = null;
        // A null cidpu returns null without touching the map.
        if (cidpu != null) {
            matchedVehicle = vehiclesByCidpu.get(cidpu.toString());
        }
        return matchedVehicle;
    }

    /**
     * Retrieves the {@link SpLocalizationLib} settings {@link LocSettings}
     * for the corresponding CIDPU
     *
     * @param cidpu - The unique identifier for each key
     * @return the {@link SpLocalizationLib} settings
     */
    public LocSettings getLocSettings(String cidpu) {
        if (localizationLib != null) {
            return localizationLib.getSettings(cidpu);
        } else {
            LogManager.e(TAG, "getLocSettings: mSpLocalizationLib is null");
            return null;
        }
    }

    /**
     * registers the comlib listener, subscribes to the access streams and the key changes, and loads the keys.
     */
    public void start() {
        // adding this class to handle the comlib events
        comLib.addListener(comLibListener);

        // initializing internals
        vehiclesSubject = PublishSubject.create();
        // The subjects are created before the streams are subscribed and the keys fetched, because
        // fetchKeys and notifyVehiclesChanged publish to them. getVehicleUpdates and
        // getKeyStatusSubject must be called after this.
        keyStatusSubject = PublishSubject.create();
        this.subscribeToStreams();
        this.watchKeyChanges();
        this.fetchKeys();

        LogManager.i(TAG, "IVehicle Manager Initialized");
    }

    /**
     * the shutdown method which is to be called when the application closes the SDK.
     * This in turn deallocates {@link InBlueComLib}
     *
     * @param context @{@link Context} Application Context
     */
    public void shutdown(Context context) {
        comLib.finalize(context);
    }

    /**
     * Sets the {@link LocSettings} for the corresponding CIDPU
     *
     * @param cidpu       - The unique identifier for each key
     * @param locSettings - {@link LocSettings} settings to be set
     */
    public void setLocSettings(String cidpu, LocSettings locSettings) {
        if (localizationLib != null) {
            localizationLib.setSettings(cidpu, locSettings);
        } else {
            LogManager.e(TAG, "setLocSettings: mSpLocalizationLib is null");
        }
    }

    /**
     * Sets whether the network is ready for the synchronization
     *
     * @param isNetworkReady - Flag to notify if Network is ready
     */
    public void setNetworkReady(boolean isNetworkReady) {
        this.networkReady = isNetworkReady;
    }

    /**
     * Observable of the pin requests of the TRX
     *
     * @return observable of the pin requests
     */
    @Override
    public Observable<DeviceBinding> observeKeyEvents() {
        return pinRequests;
    }

    /**
     * passes a pairing code to the pairing controller
     *
     * @param manualCode String code that has been manually added
     */
    public void setPairingCode(String manualCode) {
        pairingManager.pairWithQrCode(manualCode);
    }

    /**
     * starts the pairing without QR code
     */
    public void clearPairing() {
        pairingManager.startPairingWithoutQrCode2();
    }

    /**
     * method to say if it still scans
     *
     * @return true if it is still scanning, false otherwise
     */
    public boolean isScanning() {
        return comLib.isScanning();
    }

    /**
     * sets the key filter used for scanning and passes it to the pairing controller
     *
     * @param keyFilter String The filter used for keys
     */
    public void setScanFilterKey(String keyFilter) {
        this.scanFilterKey = keyFilter;

        pairingManager.setOemId(keyFilter);
    }

    @Override
    public void lock(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            // Lock, unlock and lockWindowUp need both the driver door and the other doors
            // authorization. Without them, nothing is sent and nothing is logged.
            if (vehicle.getVirtualKey().isAuthorizedToUnlockDriverDoor() && vehicle.getVirtualKey().isAuthorizedToUnlockOtherDoors()) {
                sendCommand(CommandAction.LOCK, internalVehicle);
            }
        } else {
            LogManager.e(TAG, "Input IVehicle is NULL or not available (not in range or in connection)");
        }
    }

    public Observable<DeviceResult<DiagnosticData>> getDiagnosticDataStream() {
        return accessManager.observeDiagnostics();
    }

    @Override
    public void unlock(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            if (vehicle.getVirtualKey().isAuthorizedToUnlockDriverDoor() && vehicle.getVirtualKey().isAuthorizedToUnlockOtherDoors()) {
                sendCommand(CommandAction.UNLOCK, internalVehicle);
            }
        } else {
            LogManager.e(TAG, "Input IVehicle is NULL or not available (not in range or in connection)");
        }
    }

    @Override
    public void openCloseTrunk(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            if (vehicle.getVirtualKey().isAuthorizedToUnlockTrunk()) {
                sendCommand(CommandAction.OPEN_CLOSE_TRUNK, internalVehicle);
            }
        } else {
            LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
        }
    }

    @Override
    public void lockUnlockTrunk(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));
        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            // Unlike lock and unlock, this method throws a RuntimeException when the vehicle is
            // unknown or out of range. rfTest and sendWelcome do the same.
            if (vehicle.getVirtualKey().isAuthorizedToUnlockTrunk()) {
                sendCommand(CommandAction.LOCK_UNLOCK_TRUNK, internalVehicle);
            }
        } else {
            LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
            throw new RuntimeException("Input Vehicle is NULL or not available (not in range or in connection)");
        }
    }

    @Override
    public void powerWindowUp(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            sendCommand(CommandAction.POWER_WINDOW_UP, internalVehicle);
        } else {
            LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
        }
    }
    /**
     * Observable of the {@link InBlueState} event
     *
     * @return Observable of the {@link InBlueState} BLE state update
     */
    public Observable<InBlueState> getComEvents() {
        return comEvents;
    }



    public Observable<PairingResult> getPairingEvents() {
        return pairingManager.getEvents();
    }

    @Override
    public void powerWindowDown(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            sendCommand(CommandAction.POWER_WINDOW_DOWN, internalVehicle);
        }
        else {
            LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
        }
    }

    public PublishSubject<InBlueLib.KeyStatus> getKeyStatusSubject() {
        return keyStatusSubject;
    }

    @Override
    public void panic(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            sendCommand(CommandAction.PANIC, internalVehicle);
        } else {
            LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
        }
    }

    /**
     * Vehicle observable that sends the {@link VehicleView} list back to the client application. This in turn is used for
     * populating the UI with items.
     *
     * @return Observable observable of VehicleView which the UI can parse
     */
    public Observable<List<VehicleView>> getVehicleUpdates() {
        return vehiclesSubject.doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                LogManager.e(TAG, "Error in vehicles observable");
            }
        });
    }
    public void setKeyInstallationNotify(boolean keyInstallNotify) {
        this.keyInstallationNotify = keyInstallNotify;
    }

    @Override
    public void lockWindowUp(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            if (vehicle.getVirtualKey().isAuthorizedToUnlockDriverDoor() && vehicle.getVirtualKey().isAuthorizedToUnlockOtherDoors()) {
                sendCommand(CommandAction.LOCK_WINDOW_UP, internalVehicle);
            }
        } else {
            LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
        }
    }

    /**
     * start the scanning of devices
     * <p>
     * call {@link #stopScan()} to stop it again
     */
    public void startScan() {
        comLib.startScan();
    }

    @Override
    public void rfTest(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));
        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            sendCommand(CommandAction.RF_TEST, internalVehicle);
        } else {
            LogManager.e(TAG, "Input Vehicle is NULL or not available (not in range or in connection)");
            throw new RuntimeException("Input Vehicle is NULL or not available (not in range or in connection)");
        }
    }

    public Observable<InBlueLibError> getErrors() {
        // Each call builds a new merged stream of the manager's errors and the pairing
        // controller's errors.
        return errorSubject.mergeWith(pairingManager.getErrors());
    }

    /**
     * stop the scanning of devices
     * <p>
     * call {@link #startScan()} to start it again
     */
    public void stopScan() {
        comLib.stopScan();
    }

    @Override
    public void startVehicleCalibration(Vehicle vehicle) {
        LogManager.i(TAG, "startVehicleCalibration : " + vehicle.getVirtualKey().getCidpu());
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null && !internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.NOT_IN_RANGE)
                && !internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.UNAVAILABLE)) {
            // Calibration is allowed in any communication status except NOT_IN_RANGE and
            // UNAVAILABLE. The previous calibration is removed before the new one starts, and the
            // result arrives through onCalibrationEvent.
            internalVehicle.setCalibrationStatus(Vehicle.CalibrationStatus.IN_PROGRESS);
            localizationLib.removeCalibration(internalVehicle.getVirtualKey().getCidpu());
            localizationLib.calibrateWith(internalVehicle.getVirtualKey().getCidpu());
        } else {
            LogManager.e(TAG, "startVehicleCalibration() : Input IVehicle is NULL");
            if (internalVehicle != null) {
                internalVehicle.setCalibrationStatus(Vehicle.CalibrationStatus.NOT_DONE);
            }
        }
    }

    /**
     * While the phone stays on the start position of a vehicle, AccessTimeoutWatcher repeats this
     * event: the vehicle is pre-authenticated again so it can be started.
     */
    @Override
    public void onAccessTimeout(Vehicle vehicle) {
        preAuthentication(vehicle);
    }

    // AccessTimeoutWatcher gives only access timeouts; the other vehicle events need no action here.
    @Override public void onVehicleDetected(Vehicle vehicle) { }
    @Override public void onConnecting(Vehicle vehicle) { }
    @Override public void onConnected(Vehicle vehicle) { }
    @Override public void onRetrievingInformation(Vehicle vehicle) { }
    @Override public void onCommandComputing(Vehicle vehicle) { }
    @Override public void onCommandExecuting(Vehicle vehicle) { }
    @Override public void onCommandSucceeded(Vehicle vehicle) { }
    @Override public void onCommandFailed(Vehicle vehicle) { }
    @Override public void onDisconnecting(Vehicle vehicle) { }
    @Override public void onDisconnected(Vehicle vehicle) { }
    @Override public void onPairingStarted(Vehicle vehicle) { }
    @Override public void onStatusChanged(Vehicle vehicle) { }
    @Override public void onEngineStarted(Vehicle vehicle) { }

    @Override
    public void lookupVehicle(Vehicle vehicle) {
        findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));
    }

    @Override
    public void preAuthentication(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            LogManager.e(TAG, "preAuthentication: " + internalVehicle.getCalibrationStatus());
            // Pre-authentication needs a start authorization and a finished calibration. Otherwise
            // it returns without a command or a log.
            if (internalVehicle.getVirtualKey().isAuthorizedToStart() && internalVehicle.getCalibrationStatus() == Vehicle.CalibrationStatus.DONE) {
                // The command is sent only when the key start date is unset, zero or already
                // passed, and the end date is unset, zero or not yet reached.
                if (!hasStarted(internalVehicle.getVirtualKey().getStartDate()) && !notExpired(internalVehicle.getVirtualKey().getEndDate())) {
                    sendCommand(CommandAction.PRE_AUTHENTICATION, internalVehicle);
                } else {
                    LogManager.e(TAG, "preAuthentication: key date not valid");
                }
            }
        } else {
            LogManager.e(TAG, "Input IVehicle is NULL or not available (not in range or in connection)");
        }
    }

    @Override
    public void requestPairedList(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));

        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            // The paired list is cleared before the request, so the value set later by
            // spPairedListObserver is the answer to this request.
            internalVehicle.setSpPairedList((ArrayList<byte[]>) null);
            sendCommand(CommandAction.GET_PAIRED_LIST, internalVehicle);
        } else {
            LogManager.e(TAG, "Input Vehicle is NULL");
        }
    }

    /**
     * Observable of the vehicle views published on each pin event of a vehicle
     *
     * @return Observable of {@link VehicleView}
     */
    public Observable<VehicleView> getVehicleViewUpdates() {
        return vehicleUpdates;
    }

    @Override
    public void requestTrxInfo(Vehicle vehicle) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicle.getVirtualKey().getCidpu()));
        if (internalVehicle != null && internalVehicle.getCommunicationStatus().equals(Vehicle.CommunicationStatus.IN_RANGE)) {
            sendCommand(CommandAction.GET_TRX_INFO, internalVehicle);
        } else {
            LogManager.e(TAG, "Input Vehicle is NULL");
        }
    }
    /**
     * This method fetches the list of keys again and syncs the vehicles with it
     */

    public void refreshKeys() {
        fetchKeys();
    }
    /**
     * This method passes the device of the vehicle of a key to the pairing controller.
     *
     * @param vehicleView the vehicle of the key
     */
    public void bindVehicleDevice(Vehicle vehicleView) {
        InternalVehicle internalVehicle = findVehicleByCidpu(Cidpu.of(vehicleView.getVirtualKey().getCidpu()));
        if (internalVehicle != null) {
            pairingManager.updateDevice(vehicleView.getVirtualKey().getCidpu(), internalVehicle.getDevice());
        }
    }


    /**
     * returns a copy of the values within vehicles map
     *
     * @return a List of VehicleView copy of the current {@link #vehiclesByCidpu} value
     */
    public synchronized List<VehicleView> snapshotVehicles() {
        List<VehicleView> snapshots = new ArrayList<>();
        for (InternalVehicle vehicle : vehiclesByCidpu.values()) {
            snapshots.add(new VehicleView(vehicle));
        }

        return snapshots;
    }

    /**
     * Requests a retry of the synchronization while searching the network
     */
    public void requestSyncRetry() {
        this.syncRetryRequested = true;
    }

    /**
     * Fetches all the keys from the virtual key service, syncs the vehicles with them and,
     * if requested, notifies the start and the end of the key installation.
     */

    private void fetchKeys() {

        virtualKeyManager.getAllKeys().subscribe(new Observer<List<KeyMetaData>>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<KeyMetaData> keys) {
                LogManager.e(TAG, "Size keyMetaData "+keys.size());
                LogManager.e(TAG, "Size mVehicles "+vehiclesByCidpu.size());
                LogManager.e(TAG, "Size Notify "+keyInstallationNotify);
                // START_INSTALLATION_KEYS is sent before the vehicles are synchronized and
                // FINISH_INSTALLATION_KEYS after. An empty list sends neither and leaves
                // keyInstallationNotify set for the next fetch.
                if (!keys.isEmpty() && keyInstallationNotify) {
                    keyStatusSubject.onNext(InBlueLib.KeyStatus.START_INSTALLATION_KEYS);
                }
                syncKeys(keys);
                if (!keys.isEmpty() && keyInstallationNotify) {
                    keyStatusSubject.onNext(InBlueLib.KeyStatus.FINISH_INSTALLATION_KEYS);
                    // The notification is a one-shot: after one non-empty fetch, it must be set
                    // again through setKeyInstallationNotify.
                    keyInstallationNotify = false;
                }
            }

            @Override
            public void onError(Throwable t) {
                LogManager.e(TAG, "getCidpuList onError()" + t.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

}
