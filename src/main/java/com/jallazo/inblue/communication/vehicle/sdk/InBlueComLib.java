package com.jallazo.inblue.communication.vehicle.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.connection.IncomingAppData;
import com.jallazo.inblue.communication.vehicle.sdk.connection.VehicleManager;
import com.jallazo.inblue.communication.vehicle.sdk.pairing.PairingInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ble.EventMapper;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScan;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceStatusMonitor;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * InBlueComLib class is the starting point to discover and connect to a CIDPU device.
 */
public final class InBlueComLib {

    /**
     * Defines status of the connection.
     */
    public enum ConnectionStatus implements Parcelable {
        /**
         * Connection Initiate.
         * Device is connecting with the peripheral device.
         */
        CONNECTING,
        /**
         * Device is connected with the peripheral device.
         * Only OS connection is established.
         */
        CONNECTED,
        /**
         * Device is in authenticating phase, sending credentials to the peripheral device
         * and waiting.
         */
        AUTHENTICATING,
        /**
         * Authentication phase is successfully completed.
         * Now device and peripheral can interchange data.
         */
        AUTHENTICATED,
        /**
         * Device is disconnected from the peripheral device.
         */
        DISCONNECTED;

        /**
         * The parcel carries only the ordinal, so reordering or inserting constants changes what a
         * parcel written earlier decodes to; AUTHENTICATED travels as 3.
         */
        public static final Parcelable.Creator<ConnectionStatus> CREATOR = new Creator<ConnectionStatus>() {
            public ConnectionStatus createFromParcel(Parcel in) {
                return ConnectionStatus.fromOrdinal(in.readInt());
            }

            public ConnectionStatus[] newArray(int size) {
                return new ConnectionStatus[size];
            }
        };

        /**
         * An out-of-range ordinal yields null rather than an exception, so a parcel with an
         * unknown value produces a null status.
         */
        static ConnectionStatus fromOrdinal(int i) {
            if ((i >= 0) && (i < ConnectionStatus.values().length)) {
                return ConnectionStatus.values()[i];
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * Enumeration of pairing event types
     */
    public enum PairingEvent implements Parcelable {
        /**
         * Pairing successful
         */
        SUCCESS,
        /**
         * Pairing failed
         */
        FAILED,
        /**
         * Unpaired
         */
        UNPAIRED;

        /**
         * Same ordinal encoding as ConnectionStatus: SUCCESS travels as 0, FAILED as 1 and
         * UNPAIRED as 2.
         */
        public static final Parcelable.Creator<PairingEvent> CREATOR = new Creator<PairingEvent>() {
            public PairingEvent createFromParcel(Parcel in) {
                return PairingEvent.fromOrdinal(in.readInt());
            }

            public PairingEvent[] newArray(int size) {
                return new PairingEvent[size];
            }
        };

        /**
         * Returns null for any int outside 0..2.
         */
        static PairingEvent fromOrdinal(int i) {
            if ((i >= 0) && (i < PairingEvent.values().length)) {
                return PairingEvent.values()[i];
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * Defines error returned during communication.
     */
    public enum Error implements Parcelable {
        /**
         * Invalid credentials - Entered credentials are not valid.
         */
        INVALID_CREDENTIALS,
        /**
         * OS Connection error - Error with the underlined operation system.
         */
        OS_CONNECTION_ERROR,
        /**
         * Received packet with wrong format - data packet does not respect the protocol defined.
         */
        RECEIVED_PACKET_WITH_WRONG_FORMAT,
        /**
         * Connection interrupted - Communication between device and peripheral is interrupted.
         */
        CONNECTION_INTERRUPTED,
        /**
         * Timeout occured.
         */
        TIMEOUT_OCCURRED,
        /**
         * Connection busy.
         */
        CONNECTION_BUSY,
        /**
         * Connection maximum count reached.
         */
        CONNECTION_MAX_REACHED,
        /**
         * Reboot needed.
         */
        REBOOT_NEEDED,
        /**
        * BLE scan fail error
        */
        BLE_SCAN_FAIL_ERROR,
        /**
         * No error.
         */
        NO_ERROR;

        /**
         * NO_ERROR is last and travels as 9, so a constant added before it shifts its number for
         * every reader.
         */
        public static final Parcelable.Creator<Error> CREATOR = new Creator<Error>() {
            public Error createFromParcel(Parcel in) {
                return Error.fromOrdinal(in.readInt());
            }

            public Error[] newArray(int size) {
                return new Error[size];
            }
        };

        /**
         * Returns null for any int outside 0..9.
         */
        static Error fromOrdinal(int i) {
            if ((i >= 0) && (i < Error.values().length)) {
                return Error.values()[i];
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * Enum defining communications support.
     */
    public enum CommunicationType implements Parcelable {
        /**
         * BLE travels as 0 and HTTP as 1, so these two must keep their order.
         */
        BLE, HTTP;

        public static final Parcelable.Creator<CommunicationType> CREATOR = new Creator<CommunicationType>() {
            public CommunicationType createFromParcel(Parcel in) {
                return CommunicationType.fromOrdinal(in.readInt());
            }

            public CommunicationType[] newArray(int size) {
                return new CommunicationType[size];
            }
        };

        static CommunicationType fromOrdinal(int i) {
            if ((i >= 0) && (i < CommunicationType.values().length)) {
                return CommunicationType.values()[i];
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * Defines the application/service identifiers.
     */
    public enum ApplicationId {
        /**
         * The byte passed to the constructor is the protocol identifier, kept apart from the
         * ordinal.
         */
        RESERVED((byte) 0x00), //reserved for communication package itself
        ACCESS((byte) 0x01), //reserved for Access Application
        REMOTE_PARK((byte) 0x02), //reserved for remote park application
        LOCALIZATION((byte) 0x03); //reserved for localization application

        /**
         * Matches on the protocol byte; an unknown byte returns null, so callers must handle null.
         */
        public static ApplicationId getFromValue(byte value) {
            for (ApplicationId appId : ApplicationId.values()) {
                if (appId.value == value) {
                    return appId;
                }
            }

            // value is not known
            return null;
        }

        /**
         * Looks up by ordinal, not by the protocol byte. It agrees with getFromValue only while
         * each value equals its position, as 0x00..0x03 do now.
         */
        public static ApplicationId get(int i) {
            if ((i >= 0) && (i < ApplicationId.values().length)) {
                return ApplicationId.values()[i];
            }
            return null;
        }

        private byte value;

        ApplicationId(byte value) {
            this.value = value;
        }

        public byte toByte() {
            return value;
        }
    }

    private static final String TAG = "InBlueC.Lib";

    private ArrayList<InBlueComLibListener> listeners;
    private DeviceScan deviceScanner;
    private VehicleManager vehicleManager;
    private ArrayList<DeviceStatusMonitor> devicesInRange = null;
    private EventMapper eventMapper;

    /**
     * Each top-level observer resubscribes on completion or error so events keep flowing. This one
     * goes through subscribeToScanner, which also re-attaches errorObserver to the scanner's
     * errors.
     */
    private Observer<InBlueDevice> deviceObserver = new Observer<InBlueDevice>() {
        @Override
        public void onComplete() {
            LogManager.e(TAG, "InBlueDevice Observer completed, resubscribing");
            subscribeToScanner();
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "Error in InBlueDevice Observer, resubscribing");
            subscribeToScanner();
        }

        @Override
        public void onSubscribe(Disposable d) {
            LogManager.d(TAG, "InBlueDevice Observer onSubscribe");
        }

        // A monitor is created only for a device with a non-empty cidpu. A known device gets its
        // data replaced and its range timer restarted. A device without cidpu is still reported,
        // but it gets no range timer and no status events.
        @Override
        public void onNext(InBlueDevice device) {
            // The match uses InBlueDevice.equals: by cidpu, or by MAC address when this device has
            // no cidpu.
            DeviceStatusMonitor deviceReceived = findDeviceInRange(device);
            if (deviceReceived == null && !TextUtils.isEmpty(device.getCidpu())) {
                deviceReceived = createDeviceInRange(device);
                deviceReceived.startRangeTimer();
                fireOnScanEvent(deviceReceived.getDevice());
            } else if (deviceReceived != null) {
                deviceReceived.replaceDevice(device);
                deviceReceived.startRangeTimer();
                fireOnScanEvent(deviceReceived.getDevice());
            } else {
                fireOnScanEvent(device);
            }
        }
    };

    /**
     * This observer is shared by the vehicle manager's errors and the scanner's errors. Completion
     * from either source resubscribes only to the vehicle manager.
     */
    private Observer<Error> errorObserver = new Observer<Error>() {
        @Override
        public void onComplete() {
            LogManager.e(TAG, "Error Observer completed, resubscribing");
            subscribeToErrors();
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "Error in Error Observer, resubscribing");
            subscribeToErrors();
        }

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(Error error) {
            // Errors pass through eventMapper, so listeners may receive a different Error than the
            // source emitted.
            fireOnError(eventMapper.handleError(error));
        }
    };

    private Observer<InBlueConnection> connectionObserver = new Observer<InBlueConnection>() {
        @Override
        public void onComplete() {
            LogManager.e(TAG, "Connection events Observer completed, resubscribing");
            subscribeToConnectionEvents();
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "Error in Connection events Observer, resubscribing");
            subscribeToConnectionEvents();
        }

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(InBlueConnection connection) {
            // The mapper gets the new status before listeners are called, so errors mapped from
            // here on see it.
            eventMapper.setConnectionStatus(connection.getConnectionStatus());
            fireOnConnectionEvent(connection);
        }
    };

    private Observer<IncomingAppData> appDataObserver = new Observer<IncomingAppData>() {
        @Override
        public void onComplete() {
            LogManager.e(TAG, "Incoming appData Observer completed, resubscribing");
            subscribeToIncomingAppData();
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "Error in Incoming appData Observer, resubscribing");
            subscribeToIncomingAppData();
        }

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(IncomingAppData applicationData) {
            // Listeners receive the ApplicationId exactly as IncomingAppData holds it.
            fireOnDataReceived(applicationData.getConnection(), applicationData.getApplicationId(), applicationData.getData());
        }
    };

    private Observer<PairingInfo> pairingObserver = new Observer<PairingInfo>() {
        @Override
        public void onComplete() {
            LogManager.e(TAG, "Pairing info Observer completed, resubscribing");
            subscribeToPairingInfo();
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "Error in pairing info Observer, resubscribing");
            subscribeToPairingInfo();
        }

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(PairingInfo pairingInfo) {
            fireOnPairingEvent(pairingInfo.getConnection(), pairingInfo.getDeviceName(), pairingInfo.getPairingEvent());
        }
    };

    /**
     * COnstructor of InBlueComLib.
     *
     * @param context     Activity context.
     * @param credentials Implementation of the credential system.
     */
    public InBlueComLib(Context context, Credential credentials) {
        // listeners must exist before the subscriptions below, since their observers notify
        // listeners.
        listeners = new ArrayList<>();
        // Scanning is set up first because initVehicleManager hands deviceScanner to
        // VehicleManager.
        initDeviceScanning(context);
        initVehicleManager(context, credentials);
        devicesInRange = new ArrayList<>();
        eventMapper = new EventMapper();
    }

    /**
     * COnstructor of InBlueComLib.
     *
     * @param context     Activity context.
     * @param listener    Listener for callbacks.
     * @param credentials Implementation of the credential system.
     */
    public InBlueComLib(Context context, InBlueComLibListener listener, Credential credentials) {
        // The listener is added after construction, so events delivered while the constructor runs
        // do not reach it. Unlike addListener, this path does not check for duplicates.
        this(context, credentials);
        listeners.add(listener);
    }

    /**
     * Search device with cidpu into list of device in range.
     *
     * @param cidpu
     *
     * @return InBlueDevice.
     */
    private InBlueDevice findDevice(String cidpu) {
        if (null != devicesInRange || devicesInRange.size() > 0) {
            for (int i = 0; i < devicesInRange.size(); i++) {
                // Compares the raw cidpu string, not InBlueDevice.equals, so the MAC fallback is
                // not used here.
                if (devicesInRange.get(i).getDevice().getCidpu().equals(cidpu)) {
                    return devicesInRange.get(i).getDevice();
                }
            }
        }
        return null;
    }

    /**
     * Each call adds one more subscription. Repeated calls stack observers on the same stream.
     */
    private void subscribeToErrors() {
        if (null != vehicleManager) {
            LogManager.i(TAG, "subscribeToErrors()");
            vehicleManager.observeErrors().subscribe(errorObserver);
        }
    }

    /**
     * Initializes Scanning.
     *
     * @param context
     */
    private void initDeviceScanning(Context context) {
        LogManager.i(TAG, "initDeviceScanning()");
        deviceScanner = new DeviceScan();
        // The scanner is started before any observer subscribes to it.
        deviceScanner.start(context); 
        subscribeToScanner(); 
    }

    /**
     * @param credentials
     */
    private void initVehicleManager(Context context, Credential credentials) {
        LogManager.i(TAG, "initVehicleManager()");
        // VehicleManager shares this scanner instance with the library.
        vehicleManager = new VehicleManager(deviceScanner, context, credentials);
        subscribeToErrors();
        subscribeToConnectionEvents();
        subscribeToIncomingAppData();
        subscribeToPairingInfo();
    }

    /**
     * Fire error event to registered listeners.
     *
     * @param error Error
     */
    private void fireOnError(Error error) {
        LogManager.d(TAG, "fireOnError() error: " + error);
        // This loop runs over the live list, so a listener must not call addListener or finalize
        // from inside onError. Only fireOnScanEvent iterates a copy.
        for (InBlueComLibListener listener : listeners) {
            listener.onError(error);
        }
    }

    /**
     * Fire connection event to registered listeners.
     */
    private void fireOnConnectionEvent(InBlueConnection connection) {
        LogManager.d(TAG, "fireOnConnectionEvent() connection status: "
                + connection.getConnectionStatus() + " for device: " + connection.getDevice().getMacAddress());
        // Iterates the live list; listeners must not change the listener list from
        // onConnectionEvent.
        for (InBlueComLibListener listener : listeners) {
            listener.onConnectionEvent(connection);
        }

    }

    /**
     * Fire data property to receiver(applications).
     *
     * @param connection            Connection the data came from
     * @param applicationServiceUid Application/Service Unique Id
     * @param data                  Data sent by the peripheral device
     */
    private void fireOnDataReceived(InBlueConnection connection, ApplicationId applicationServiceUid, byte[] data) {
        for (InBlueComLibListener listener : listeners) {
            listener.onDataReceived(connection, applicationServiceUid, data);
        }
    }

    /**
     * Fire pairing event to listener
     *
     * @param connection         {@link InBlueConnection}
     * @param deviceName         Name of the device
     * @param pairingEventStatus Status of the pairing
     */
    private void fireOnPairingEvent(InBlueConnection connection, String deviceName, PairingEvent pairingEventStatus) {
        LogManager.i(TAG, "fireOnPairingEvent() device: " + connection.getDevice()
                + " device name: " + deviceName + " event: " + pairingEventStatus);
        for (InBlueComLibListener listener : listeners) {
            listener.onPairingEvent(connection, deviceName, pairingEventStatus);
        }
    }

    /**
     * Fire scanned device to receivers.
     *
     * @param device
     */
    private void fireOnScanEvent(InBlueDevice device) {
        LogManager.i(TAG, "fireOnScanEvent() device: " + device);
        // A copy is iterated so a listener may call addListener or finalize from onScanEvent
        // without breaking the loop.
        List<InBlueComLibListener> listenersCopy = new ArrayList<>(listeners);
        for (InBlueComLibListener listener : listenersCopy) {
            listener.onScanEvent(device);
        }
    }

    /**
     * Subscribe to the connection updates from the
     * {@link VehicleManager}.
     */
    private void subscribeToConnectionEvents() {
        if (null != vehicleManager) {
            LogManager.i(TAG, "subscribeToConnectionEvents()");
            vehicleManager.observeConnections().subscribe(connectionObserver);
        }
    }

    /**
     * Fire device status has changed to receivers.
     *
     * @param device
     */
    private void fireOnDeviceStatusEvent(InBlueDevice device) {
        LogManager.i(TAG, "fireOnDeviceStatusEvent() device: " + device);
        // Iterates the live list; listeners must not change the listener list from
        // onDeviceStatusEvent.
        for (InBlueComLibListener listener : listeners) {
            listener.onDeviceStatusEvent(device);
        }
    }

    /**
     * Find a {@link DeviceStatusMonitor} with an {@link InBlueDevice} in range.
     *
     * @param device
     *
     * @return DeviceStatusMonitor.
     */
    private DeviceStatusMonitor findDeviceInRange(InBlueDevice device) {
        // Monitors whose device is null are skipped. The first monitor that equals the given
        // device wins.
        for (int i = 0; i < devicesInRange.size(); i++) {
            if (devicesInRange.get(i).getDevice() != null &&
                    devicesInRange.get(i).getDevice().equals(device))
                return devicesInRange.get(i);
        }
        return null;
    }

    /**
     * Subscribe to the incoming applications data from the
     * {@link VehicleManager}.
     */
    private void subscribeToIncomingAppData() {
        if (null != vehicleManager) {
            LogManager.i(TAG, "subscribeToIncomingAppData()");
            vehicleManager.observeAppData().subscribe(appDataObserver);
        }
    }

    /**
     * Create new DeviceInRange and add to devicesInRange list.
     *
     * @param device
     *
     * @return DeviceStatusMonitor.
     */
    private DeviceStatusMonitor createDeviceInRange(InBlueDevice device) {
        LogManager.i(TAG, "Creating new DeviceInRange from device: " + device);
        // The monitor is listed before its streams are subscribed, so findDeviceInRange can
        // already return it.
        DeviceStatusMonitor deviceInRange = new DeviceStatusMonitor(device, deviceScanner);
        devicesInRange.add(deviceInRange);

        // Status changes reach listeners as onDeviceStatusEvent. Errors here are only logged and,
        // unlike the top-level observers, the stream is not resubscribed.
        deviceInRange.deviceChanges().subscribe(new Observer<InBlueDevice>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(InBlueDevice device) {
                LogManager.d(TAG, "DeviceInRange onStatusUpdate: " + device.getStatus());
                if (null != device) {
                    fireOnDeviceStatusEvent(device);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "onInRangeStatusUpdate onError()" + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });

        // Any emitted value, true or false, resets the scan, but only while scanning is active.
        deviceInRange.busyChanges().subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Boolean restart) {
                LogManager.d(TAG, "onRestartScanning onNext()");
                if (isScanning() && deviceScanner != null) {
                    deviceScanner.resetScan();
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "onRestartScanning onError()" + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
        return deviceInRange;
    }

    private void subscribeToPairingInfo() {
        if (null != vehicleManager) {
            LogManager.i(TAG, "subscribeToPairingInfo()");
            vehicleManager.observePairing().subscribe(pairingObserver);
        }
    }

    /**
     * Called at start-up and again whenever deviceObserver completes or fails. Each call attaches
     * both the device and the error observers.
     */
    private void subscribeToScanner() {
        if (null != deviceScanner) {
            deviceScanner.getDevices().subscribe(deviceObserver);
            deviceScanner.getErrors().subscribe(errorObserver);
        }
    }

    /**
     * @return String library version.
     */
    public static String getVersion() {
        // Hard-coded; update it together with each release.
        return "1.3.10";
    }

    /**
     * Add listener for the sdk.
     *
     * @param libListener {@link InBlueComLibListener}
     */
    public void addListener(InBlueComLibListener libListener) {
        // Duplicates are detected with the listener's equals, so the same instance is registered
        // only once here.
        if (!listeners.contains(libListener)) {
            listeners.add(libListener);
        }
    }

    /**
     * @param InBlueDevice      InBlueDevice
     * @param communicationType {@link CommunicationType}
     *
     * @return {@link InBlueConnection}
     */
    public InBlueConnection connect(ApplicationId appId, InBlueDevice InBlueDevice, CommunicationType communicationType) {
        // Without a payload, a single zero byte is sent with the connection request.
        return connect( appId, InBlueDevice, communicationType, new byte[]{0x00} );
    }

    /**
     * @param InBlueDevice      InBlueDevice
     * @param communicationType {@link CommunicationType}
     * @param data              Data sending with the connection information for the peripheral.
     *
     * @return {@link InBlueConnection}
     */
    public InBlueConnection connect(ApplicationId appId, InBlueDevice InBlueDevice, CommunicationType communicationType, byte[] data) {
        // The payload is logged in hex, so anything passed as data appears in the log.
        LogManager.i(TAG, "Connect to the device: " + InBlueDevice + " with com type: "
                + communicationType + " and data: " + Utils.byteArrayToHexString(data) + " and appId: " + appId);

        // refuse connection while the scanner has reached its limit of scan starts
        if (deviceScanner.isScanLimitReached()) {
            fireOnError( Error.CONNECTION_MAX_REACHED);
            return null;
        }

        // The result is null when vehicleManager is absent. The early return above also gives
        // null, after reporting CONNECTION_MAX_REACHED to listeners.
        InBlueConnection connection = null;
        if (null != vehicleManager) {
            connection = vehicleManager.connect(appId, InBlueDevice, communicationType, data);
            DeviceStatusMonitor deviceStatusMonitor = findDeviceInRange(InBlueDevice);

            // The connection is attached to a monitor only when the device is tracked in range,
            // which requires a non-empty cidpu at scan time.
            if (null != deviceStatusMonitor) {
                deviceStatusMonitor.attachConnection(connection);
            }
        }
        return connection;
    }

    /**
     * @param InBlueConnection Connection info of the device previously connected
     */
    public void disconnect(InBlueConnection InBlueConnection) {
        // The connection must be non-null, since it is dereferenced before the vehicleManager
        // check.
        LogManager.i(TAG, "Disconnect from device: " + InBlueConnection.getDevice());
        if (null != vehicleManager) {
            vehicleManager.disconnect(InBlueConnection.getDevice(), InBlueConnection.getCommunicationType());
        }
    }

    /**
     * @param InBlueConnection Connection info of the device previously connected
     * @param reason           CIDPU defined device reason.
     */
    public void disconnect(InBlueConnection InBlueConnection, int reason) {
        // The connection must be non-null; reason is passed unchanged to VehicleManager.
        LogManager.i(TAG, "Disconnect from device: " + InBlueConnection.getDevice());
        if (null != vehicleManager) {
            vehicleManager.disconnectWithReason(InBlueConnection.getDevice(), InBlueConnection.getCommunicationType(), reason);
        }

    }

    /**
     * Finalize and remove all listener and scan for devices.
     *
     * @param context
     */
    public void finalize(Context context) {
        // This is an overload taking a Context, not Object.finalize(), so it runs only when called
        // explicitly. Afterwards events still arrive but reach no listener until one is added
        // again.
        if (deviceScanner != null) {
            deviceScanner.stop(context);
        }
        listeners.clear();
    }

    /**
     * Get device information from scanners list available for connection.
     *
     * @param cidpu cidpu of the device which as to be returned
     *
     * @return InBlueDevice of the devices available.
     */
    public InBlueDevice getDevice(String cidpu) {
        LogManager.i(TAG, "getDevice with cidpu: " + cidpu);
        return findDevice(cidpu);
    }

    /**
     * @return bool scanning activated.
     */
    public boolean isScanning() {
        // false when there is no scanner, so callers need no separate null check.
        return null != deviceScanner && deviceScanner.isScanning();
    }

    /**
     * Pair to CIDPU
     *
     * @param InBlueDevice connected device
     * @param commType     {@link CommunicationType}
     */
    public void pair(InBlueDevice InBlueDevice, CommunicationType commType) {
        LogManager.i(TAG, "pair to device: " + InBlueDevice + " with com type: " + commType);
        pair(InBlueDevice, commType, null);
    }

    /**
     * Pair to CIDPU.
     *
     * @param InBlueDevice connected device
     * @param commType     {@link CommunicationType}
     * @param pinCode      Pincode to pair with CIDPU device.(Optional - can be null)
     */
    public void pair(InBlueDevice InBlueDevice, CommunicationType commType, String pinCode) {
        // Only the presence of a PIN is logged, as "****", never its digits.
        LogManager.i(TAG, "pair to device: " + InBlueDevice + " with com type: " + commType + " and pinCode: " + (pinCode != null ? "****" : null));
        if (null != vehicleManager) {
            vehicleManager.pair( InBlueDevice, commType, pinCode );
        }

    }

    /**
     * Send data to the peripheral device.
     *
     * @param appId             application service id
     * @param InBlueConnection  Connection to the CIDPU device
     * @param data              Data to be sent to the peripheral device
     */
    public void send(ApplicationId appId, InBlueConnection InBlueConnection, byte[] data) {
        // The whole payload is written to the log in hex. The connection must be non-null.
        LogManager.i(TAG, "Send data: " + Utils.getHexString(data));
        if (null != vehicleManager) {
            vehicleManager.sendData(appId, InBlueConnection.getDevice(), InBlueConnection.getCommunicationType(), data);
        }
    }

    /**
     * Logs the data only; nothing is sent.
     *
     * @param InBlueConnection Connection to the CIDPU device
     * @param data             Data to be sent to the peripheral device
     */
    public void send(InBlueConnection InBlueConnection, byte[] data) {
        LogManager.i(TAG, "Send data: " + Utils.getHexString(data));
    }

    /**
     * Sets a filter on the devices that are retrieved during scanning
     *
     * @param filter ArrayList of BeaconUids (hex)
     */
    public void setScanBeaconFilter(ArrayList<String> filter) {
        LogManager.i(TAG, "Set a filter for scanning.");
        if (null != deviceScanner) {
            deviceScanner.setFilter(filter);
        }
    }

    /**
     * Sets a custom filter on scanning devices
     *
     * @param key       String ScannedDevice info key
     * @param filtValue Filter String done on key from ScannedDevice.ScanInfo
     */
    public void setScanFilter(String key, ArrayList<String> filtValue) {
        LogManager.i(TAG, "Set a filter for scanning.");
        if (null != deviceScanner) {
            deviceScanner.addFilter(key, filtValue);
        }
    }

    /**
     * Scan CIDPU devices.
     */
    public void startScan() {
        if (this.deviceScanner != null) {
            this.deviceScanner.startScanning();
        }
    }

    /**
     * Stop Scan CIDPU devices.
     */
    public void stopScan() {
        if (this.deviceScanner != null) {
            // Scanning is only paused here; the scanner is stopped in finalize.
            this.deviceScanner.pauseScanning();
        }
    }

    /**
     * UnPair to device.
     *
     * @param InBlueDevice CIDPU device
     * @param commType     Communication Type
     */
    public void unpair(InBlueDevice InBlueDevice, CommunicationType commType) {
        LogManager.i(TAG, "unpair from device: " + InBlueDevice + " with com type: " + commType);
        if (null != vehicleManager) {
            vehicleManager.unpair( InBlueDevice, commType );
        }
    }
}
