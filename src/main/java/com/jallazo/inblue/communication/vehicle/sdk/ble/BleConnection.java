/*
 * Manages Bluetooth Low Energy GATT client connections to a vehicle module on Android and reports
 * their progress as RxJava streams. connect either reuses or creates a BluetoothGatt for a device
 * address and keeps it as a GattEntry in a list guarded by gattLock. The current connection is
 * whichever entry matches deviceAddress. The GATT callback drives the lifecycle: a connected state
 * starts service discovery, failures close the client and schedule delayed reconnects, and
 * notifications are published as BlePacket values. A broadcast receiver registered at construction
 * answers PIN pairing requests, tracks bond state, and retries or abandons pairing through shared
 * counters. Writes and notification subscription only find their service after discovery, so they
 * depend on GATT_DISCOVERED having been emitted first.
 */
package com.jallazo.inblue.communication.vehicle.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Handles the BLE connection to the vehicle module.
 */

public class BleConnection{
    /** Log cat tag */
    static final String LOG_TAG = "InBlueC.BleConnection";

    /** Reconnection constants
     * MAX_CONNECT_RETRIES => Used when retrying a failed GATT connection
     * MAX_WAIT_ATTEMPTS => Wait attempts limit
     * MAX_GATT_CONNECTIONS => Above this number of GATT clients, all connections are closed
     * RETRY_DELAY_MS => Used between connect attempts
     */
    private final static int MAX_CONNECT_RETRIES = 10;
    /**
     * Caps the attempts per element in writeCharacteristicBatch and the descriptor write attempts
     * in subscribeToNotifications; the batch only starts sleeping between tries once half of it
     * (25) is used.
     */
    private static final short MAX_WRITE_RETRIES = 50;
    /**
     * addGatt closes every client when the list already holds more than this many entries, so six
     * stored entries are all closed before a seventh is added.
     */
    private static final short MAX_GATT_CONNECTIONS = 5;
    /**
     * Wait of the timer in retryConnection before each reconnect, so ten retries add at least 10 ×
     * 200 = 2000 ms of delay.
     */
    private static final long RETRY_DELAY_MS = 200; // millisecond

    /** Pairing mode*/
    private static final boolean PAIRING_ENABLED = true;
    /**
     * The pairing error handlers reconnect only while pairingAttempts stays below this value, so
     * at most five reconnects follow failed bonds before GATT_PAIRED_FAILED is emitted.
     */
    private static final int MAX_PAIRING_RETRIES = 6;
    /**
     * Reset value written to manualPairingRetries whenever a pairing cycle starts or ends.
     */
    private static final int IDLE_STATE = 0;

    /** Gatt interface */
    private final static int MAX_WAIT_ATTEMPTS = 50;
    /**
     * These UUID strings are parsed with UUID.fromString on every service and characteristic
     * lookup rather than once.
     */
    private static final String SERVICE_UUID = GattUuids.SERVICE_UUID;
    private static final String WRITE_CHARACTERISTIC_UUID = GattUuids.WRITE_CHARACTERISTIC_UUID;
    private static final String READ_CHARACTERISTIC_UUID = GattUuids.READ_CHARACTERISTIC_UUID;

    /** A remote device has a closed connection  */
    private final byte REMOTE_CLOSE_STATUS = 19;
    /** Variable */
    private String pin;
    /**
     * The manager and adapter are obtained once in initialize; a null adapter makes connect,
     * disconnect, writes and subscription return early.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Target of the most recent connect; currentGatt resolves the active client through it, and
     * every reconnect or pairing retry reuses it.
     */
    private String deviceAddress;
    /**
     * Device of the latest connect or unpairDevice call; the pairing receiver handles pairing and
     * bond broadcasts only for this device.
     */
    private BluetoothDevice remoteDevice;
    private BleConnection peer;

    /** Publish for bluetooth events */
    private PublishSubject<BleEvent> gattEvents;
    /**
     * characteristicEvents carries each notification payload, and mtuEvents carries each MTU
     * reported by onMtuChanged.
     */
    private PublishSubject<BlePacket> characteristicEvents;
    private PublishSubject<Integer> mtuEvents;

    /** List containing all current Bluetooth connections GATT (Generic Attribute Profile) */
    private Context context;
    /**
     * Monitor for gattEntries, which is reached from GATT callbacks, from the main-thread runnable
     * posted by connect, and from callers of the public methods.
     */
    private final Object gattLock = new Object();
    /**
     * Holds at most one entry per address in normal use; entries are added by connect and removed
     * only in closeGattByAddress.
     */
    private ArrayList<GattEntry> gattEntries;

    /**
     * onCharacteristicChanged appends every notification value here as well as publishing it.
     */
    private Deque<byte[]> receivedData;
    private int pendingWriteCount = 0;

    /**
     * pairingInProgress decides whether BOND_NONE means a failed pairing or an unpairing; pinSent
     * records that a PIN pairing request for remoteDevice was seen.
     */
    private boolean pairingInProgress = false;
    private boolean pinSent = false;
    private int manualPairingRetries = 0;
    /**
     * Counts failed bonds in one pairing cycle; it is reset on BOND_BONDED, on give-up and by
     * connectWithPin.
     */
    private int pairingAttempts = 0;

    /**
     * Incremented for each scheduled reconnect and reset to zero on every successful connection.
     */
    private int connectRetries = 0;
    /**
     * Set by connect and never cleared in this class; until it is set, the pairing receiver
     * ignores every broadcast.
     */
    private boolean connectRequested = false;
    /**
     * Main-looper handler used only to schedule and cancel disconnectTask.
     */
    private Handler mainHandler;


    //-------------------------------------------------------------------
    // GATT CLIENT CALLBACKS
    //-------------------------------------------------------------------
    /** Implements callback when BLE events occur */
    private final BluetoothGattCallback gattCallback =  new BluetoothGattCallback(){

        // Callbacks are matched to a GattEntry by device address; a callback for an address no
        // longer in the list, for example one already closed, is ignored entirely.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            String intentAction;
            LogManager.d(LOG_TAG,"onConnectionStateChange, Status ="+ status + " , NewState = " +newState);
            GattEntry gattEntry = findGattEntry(gatt.getDevice().getAddress());

            if (gattEntry != null)
            {
                switch(status) {
                    // A remote close emits GATT_DISCONNECTED and closes the client without
                    // scheduling a reconnect, unlike the default branch.
                    case REMOTE_CLOSE_STATUS:
                        // The remote device has closed connection
                        intentAction = "Remote device has closed connection";
                        LogManager.i(LOG_TAG, intentAction);
                        gattEvents.onNext(BleEvent.GATT_DISCONNECTED);
                        closeGatt(gattEntry.getAddress());// close the connection
                        break ;

                    // Status 0 is the success status, so only here is newState taken at face
                    // value.
                    case 0:

                        if (newState == BluetoothProfile.STATE_CONNECTED)
                        {
                            LogManager.i(LOG_TAG, "BTLE CONNECTED : " + Integer.toString(status));
                            gattEvents.onNext(BleEvent.GATT_CONNECTED);
                            // A successful connection restores the full budget of ten retries for
                            // later failures.
                            connectRetries = 0;
                            try
                            {
                                // Discovery is skipped when this entry has already discovered
                                // services, which happens when connect reused an existing client;
                                // GATT_DISCOVERED is then emitted directly so listeners still
                                // advance.
                                if(!gattEntry.isServicesDiscovered())
                                {
                                    // Discovery runs on the client for deviceAddress, and its
                                    // result arrives in onServicesDiscovered.
                                    boolean success = currentGatt().discoverServices();
                                    LogManager.i(LOG_TAG, "Attempting to start service discovery:" +
                                            success);
                                }
                                else
                                {
                                    LogManager.i(LOG_TAG, "ACTION_GATT_SERVICES_DISCOVERED already done before");
                                    gattEvents.onNext(BleEvent.GATT_DISCOVERED);

                                }
                            }

                            catch(Exception e)
                            {
                                LogManager.w(LOG_TAG, "An exception occurred while trying to start the services discovery");
                            }
                        }

                        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                        {
                            LogManager.i(LOG_TAG, "BTLE DISCONNECTED : " + Integer.toString(status));
                            gattEvents.onNext(BleEvent.GATT_DISCONNECTED);

                            // Closing removes the entry, so the next connect builds a fresh client
                            // instead of reusing this one.
                            closeGatt(gattEntry.getAddress());
                        }
                        else
                        {
                            intentAction = "onConnectionStateChange : = " + Integer.toString(status);
                            LogManager.w(LOG_TAG, intentAction);
                        }
                        break;

                    // Any other status is treated as a failed connect or disconnect.
                    default:
                        // GATT connection failed or error occurred
                        LogManager.e(LOG_TAG, "GATT connection/disconnection failed, "+
                                "newState = "+newState +" ,status = "+ status);

                        // Close GATT to prevent connection slot leak
                        closeGatt(gattEntry.getAddress());

                        // The entry was removed just before, so the retried connect goes through
                        // connectGatt instead of reconnecting the failed client.
                        retryConnection();

                        break;
                }
            }
        }

        /** Following a reconnection failure */
        private void retryConnection() {

            LogManager.i(LOG_TAG, "Retry BleGatt Connection handled");
            // Trace: the first failure schedules retry 1. Once connectRetries has reached 10 and
            // that tenth retry also fails, GATT_FAILED is emitted and no further connect is
            // scheduled.
            if (connectRetries < MAX_CONNECT_RETRIES) {
                connectRetries++;
                LogManager.i(LOG_TAG, "Retry BleGatt Connection for the :" + connectRetries + " time");

                // The timer runs on the io scheduler and delivers onNext on the main thread, where
                // connect then posts its connectGatt work.
                Observable.timer(RETRY_DELAY_MS, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onError(Throwable e) {
                                LogManager.e(LOG_TAG, "Retry Ble Gatt Connection exception :" + e.getMessage());

                            }

                            @Override
                            public void onComplete() {
                                LogManager.i(LOG_TAG, "Retry Ble Gatt Connection: on complete");

                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                                LogManager.i(LOG_TAG, "Retry Ble Gatt Connection : onSubscribe");

                            }

                            @Override
                            public void onNext(Long count) {
                                LogManager.i(LOG_TAG, "Retry Ble Gatt Connection : onNext");
                                connect(deviceAddress);

                            }
                        });
            } else {
                // Emit appropriate event
                gattEvents.onNext(BleEvent.GATT_FAILED);

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery results for addresses without an entry are dropped, as in
            // onConnectionStateChange.
            GattEntry gattEntry = findGattEntry(gatt.getDevice().getAddress());

            if (gattEntry != null)
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    // The flag stays on the entry across disconnects handled through
                    // existingGatt.connect(), which lets onConnectionStateChange skip a second
                    // discovery.
                    gattEntry.setServicesDiscovered(true);
                    LogManager.i(LOG_TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                    gattEvents.onNext(BleEvent.GATT_DISCOVERED);
                }
                else
                {
                    LogManager.w(LOG_TAG, "BLE Discovery FAILED");
                    gattEvents.onNext(BleEvent.GATT_DISCOVERY_FAILED);
                    // Disconnecting leads to a STATE_DISCONNECTED callback, which closes and
                    // removes the entry.
                    currentGatt().disconnect();

                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Read results are only logged; a missing characteristic or value is treated as fatal
            // and ends the connection.
            if (characteristic == null) {
                LogManager.e(LOG_TAG, "onCharacteristicRead(): null characteristic, status: " + status);
                disconnect();
                return;
            }

            if (characteristic.getValue() == null) {
                LogManager.e(LOG_TAG, "onCharacteristicRead(): null value, status: " + status);
                disconnect();
                return;
            }

            LogManager.i(LOG_TAG, "onCharacteristicRead(): " + Utils.getHexString(characteristic.getValue()) + ", status=" + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Each notification is published to subscribers before it is queued in receivedData.
            LogManager.i(LOG_TAG, "onCharacteristicChanged(): " + Utils.getHexString(characteristic.getValue()));
            characteristicEvents.onNext(new BlePacket(characteristic.getValue()));
            receivedData.add(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status)
        {
            // The write result is only logged; writeCharacteristicBatch relies on the boolean
            // returned by BluetoothGatt.writeCharacteristic, not on this callback.
            LogManager.i(LOG_TAG,"onCharacteristicWrite(): status=" + status + " " + BleConnection.toHexString(characteristic.getValue()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            LogManager.i(LOG_TAG,"onDescriptorWrite(): " + status);
            // Only a successful descriptor write signals the subscription; a failed write produces
            // no event.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                gattEvents.onNext(BleEvent.GATT_CHARACTERISTIC_SUBSCRIBED);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            LogManager.i(LOG_TAG,"onMtuChanged(): " + mtu + ", status: " + status);
            // The MTU is published whatever the status, and GATT_MTU_UPDATED follows it.
            mtuEvents.onNext(mtu);
            gattEvents.onNext(BleEvent.GATT_MTU_UPDATED);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            LogManager.i(LOG_TAG,"onReliableWriteCompleted(): " + status);
        }

    };

    //-----------------------------------------------------------------
    private final Runnable disconnectTask = new Runnable() {
        // postDisconnect schedules this instance and cancelDisconnect removes it; both must use
        // the same object for removeCallbacks to match.
        @Override
        public void run() {
            disconnect();
        }
    };

    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // All broadcasts are ignored until connect has been called at least once.
            if (connectRequested) {
                String action = intent.getAction();
                BluetoothDevice eventDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                LogManager.i(LOG_TAG,"mBroadcast Receiver: " + action + " from " + eventDevice.getAddress());

                // Pairing and bond events are acted on only for remoteDevice, while the ACL checks
                // below apply to any device.
                if(intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        .equals(remoteDevice)){
                    if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                        int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
                        // pinSent is set even without a stored pin, so the manual pairing path
                        // also knows the PIN request reached this device.
                        if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                            pinSent = true;
                            if(pin!=null){
                                LogManager.d(LOG_TAG, "setPin");
                                // The stored PIN is converted by getPinBytes and the ordered
                                // broadcast is aborted, so lower-priority receivers do not get
                                // this pairing request.
                                remoteDevice.setPin(getPinBytes(pin));
                                abortBroadcast();
                            }
                        }
                    }
                    else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                        // Bonding event happened
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                        switch (bondState) {
                            case BluetoothDevice.BOND_NONE:
                                LogManager.i(LOG_TAG, "Bonding State: NONE");
                                // BOND_NONE is either an unpairing or a failed pairing attempt,
                                // and handleBondNone decides which.
                                handleBondNone();
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                LogManager.i(LOG_TAG, "Bond State: BONDING");
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                LogManager.i(LOG_TAG, "Bonding State: BONDED");
                                // Bonding ends the pairing cycle and clears both retry counters.
                                gattEvents.onNext(BleEvent.GATT_PAIRED_SUCCESS);
                                pairingInProgress = false;
                                manualPairingRetries = 0;
                                pairingAttempts = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // An ACL link to an address without an entry is only logged.
                if ((action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))) {

                    // Connected : nominal case
                    GattEntry gattEntry = findGattEntry(eventDevice
                            .getAddress());
                    if (gattEntry == null) {
                        // Unexpected connection
                        LogManager.w(LOG_TAG, "Unexpected connection");
                    }
                }

                if ((action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))) {
                    LogManager.w(LOG_TAG, "Unexpected disconnection");
                    GattEntry gattEntry = findGattEntry(eventDevice
                            .getAddress());
                    // When an entry exists, its own onConnectionStateChange reports the
                    // disconnection, so GATT_DISCONNECTED is emitted here only for devices without
                    // an entry.
                    if (gattEntry == null) {
                        // Unexpected disconnection
                        gattEvents.onNext(BleEvent.GATT_DISCONNECTED);
                    }
                }

            }

        }
    };

    /**
     * Constructor
     */
    public BleConnection(Context c) {
        // The object is built even if Bluetooth is unavailable; in that case initialize leaves
        // bluetoothAdapter null, and the adapter checks turn most operations into no-ops.
        this.context = c;
        receivedData = new ArrayDeque<>();
        gattEntries = new ArrayList<>();
        mainHandler = new Handler(context.getMainLooper());
        initialize();
    }

    /**
     * Pairs one BluetoothGatt client with the address it was opened for, plus whether service
     * discovery succeeded on it.
     */
    private class GattEntry {
        private BluetoothGatt gatt;
        private String address;
        private boolean servicesDiscovered;

        public GattEntry(BluetoothGatt gatt, String address) {
            this.gatt = gatt;
            this.address = address;
            // A new client always starts undiscovered, so its first successful connection triggers
            // discoverServices.
            servicesDiscovered = false;
        }

        public BluetoothGatt getGatt() {
            return gatt;
        }

        public void setServicesDiscovered(boolean servicesDiscovered){
            this.servicesDiscovered = servicesDiscovered;
        }

        public String getAddress() {
            return address;
        }

        public boolean isServicesDiscovered() {
            return servicesDiscovered;
        }
    }

    /**
     * Request characterictic from GATT
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value read arrives asynchronously in onCharacteristicRead.
        if (bluetoothAdapter == null || currentGatt() == null) {
            LogManager.w(LOG_TAG,
                    "BluetoothAdapter not initialized 2");
            return;
        }
        currentGatt().readCharacteristic(characteristic);
    }

    private boolean resetClientInterface(int clientIf, String deviceAddress) {
        BluetoothGatt localGatt = findGatt(deviceAddress);

        if (localGatt != null) {
            try {
                Field clientIfField = localGatt.getClass().getDeclaredField(
                        "mClientIf");
                clientIfField.setAccessible(true);
                clientIfField.set(localGatt, Integer.valueOf(clientIf));
                localGatt.disconnect();
                return false;
            } catch (Exception e) {
                LogManager.e(LOG_TAG,
                        "An exception occurred while refreshing device: "
                                + e);
            }
        } else {
            LogManager.e(
                    LOG_TAG,
                    "An exception occurred while refreshing device: localBluetoothGatt is null");
        }

        return false;
    }

    /**
     * Write all characterictics
     */
    private void writeCharacteristicBatch(byte[][] dataArray) {
        int currentIndex = 0;
        // Blocks the calling thread until every element has been accepted or one element fails;
        // elements are sent strictly in array order.
        pendingWriteCount = dataArray.length;

        for (currentIndex = 0; currentIndex < dataArray.length; ++currentIndex) {
            boolean written = false;
            short attempts = 0;

            do {
                // Trace: tries 1 to 26 run back to back, and tries 27 to 50 are each preceded by a
                // 50 ms sleep, so a stuck element waits at most 24 × 50 = 1200 ms before it fails.
                if (attempts > MAX_WRITE_RETRIES / 2) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        LogManager.e(LOG_TAG, "error writeCharacteristicBatch: " + e.getMessage(), e);
                    }
                }

                ++attempts;
                written = writeCharacteristic(dataArray[currentIndex]);
            } while (!written && attempts < MAX_WRITE_RETRIES);

            // One element that fails all 50 tries disconnects the link, and the remaining elements
            // are not sent.
            if (!written) {
                LogManager.e(LOG_TAG,
                        "Error writing data");
                disconnect();
                return;
            }
        }
    }

    /**
     * Write characteristic to GATT
     * @param value
     * @return true, if success
     */
    private boolean writeCharacteristic(byte[] value) {
        // Returning false lets the batch loop try again; this happens with no current client,
        // before discovery has found the service or write characteristic, or with a null value.
        if (bluetoothAdapter == null || currentGatt() == null) {
            LogManager.w( LOG_TAG,
                    "writeCharacteristic(): BluetoothAdapter not initialized");
            return false;
        }

        BluetoothGattService mGattService = currentGatt()
                .getService(UUID.fromString(SERVICE_UUID));
        if (mGattService == null) {
            LogManager
                    .e(LOG_TAG, "writeCharacteristic(): Service not found");
            return false;
        }

        BluetoothGattCharacteristic mGattCharacteristic = mGattService
                .getCharacteristic(UUID.fromString(WRITE_CHARACTERISTIC_UUID));
        if (mGattCharacteristic == null) {
            LogManager.e(LOG_TAG,
                    "writeCharacteristic(): characteristic not found");
            return false;
        }

        if (value == null) {
            LogManager.e(LOG_TAG, "writeCharacteristic(): Null value");
            return false;
        }

        LogManager.d(LOG_TAG,"writeCharacteristic(" + WRITE_CHARACTERISTIC_UUID + "): " + toHexString(value));

        // The value is placed on the shared characteristic object before the write request, so
        // each call overwrites what the previous one set.
        mGattCharacteristic.setValue(value);
        // The result reports only whether the stack accepted the request, not whether the remote
        // device acknowledged it.
        boolean ok = currentGatt().writeCharacteristic(mGattCharacteristic);

        return ok;
    }

    /**
     * Print in hexadecimal format
     * @return string
     */
    private static String toHexString(byte[] bytes) {
        // Each byte becomes two uppercase hex digits plus a space; for example {0x0A, (byte) 0xFF}
        // gives "0A FF ".
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for(byte b : bytes)
            builder.append(String.format("%02X ", b));
        return builder.toString();
    }

    private void closeGatt(String address) {

        // Every close path, whether from callbacks or from connect, ends up in closeGattByAddress.
        closeGattByAddress(address);
    }

    /**
     * Close GATT client based on device address
     * GATT client is closed explicitly, regardless of the connection state.
     */
    private void closeGattByAddress(String address) {
        // The lock is held across close and removal so findGatt callers never see a closed client
        // still listed.
        synchronized (gattLock) {
            if (gattEntries.size() > 0) {
                for (int i = 0; i < gattEntries.size(); i++) {
                    if (gattEntries.get(i).getAddress().equals(address)) {
                        BluetoothGatt mBluetoothGatt = gattEntries.get(i).getGatt();
                        if (mBluetoothGatt == null) {
                            return;
                        }
                        // After close the client cannot be reused, which is why the entry is
                        // removed immediately.
                        mBluetoothGatt.close();
                        gattEntries.remove(i);
                    }
                }
            }
        }
    }

    private BluetoothGatt findGatt(String address)
    {
        // Does not lock by itself; connect and currentGatt call it inside gattLock. It returns the
        // first entry whose address matches.
        if (gattEntries.size() > 0)
        {
            for(int i = 0; i < gattEntries.size(); ++i)
            {
                if (gattEntries.get(i).getAddress().equals(address))
                    return gattEntries.get(i).getGatt();
            }
        }

        return null;
    }

    private GattEntry findGattEntry(String address)
    {
        // Returns the entry itself, rather than its client, so callbacks can read and set the
        // discovery flag.
        synchronized (gattLock)
        {
            if (gattEntries.size() > 0)
            {
                for(int i = 0; i < gattEntries.size(); ++i)
                {
                    if (gattEntries.get(i).getAddress().equals(address))
                        return gattEntries.get(i);
                }
            }

            return null;
        }
    }

    public boolean connect(String address) {

        LogManager.i(LOG_TAG, "connectToDevice");
        // Set before the adapter check, so the pairing receiver starts handling broadcasts even
        // when this call fails.
        connectRequested = true;
        if (bluetoothAdapter == null || address == null) {
            LogManager.w(LOG_TAG,
                    "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device. Try to reconnect.
        BluetoothGatt existingGatt;
        synchronized (gattLock) {
            existingGatt = findGatt(address);
        }
        // Reuse path: an existing client for the same address is reconnected instead of opening a
        // new client slot.
        if (existingGatt != null) {
            LogManager.d(LOG_TAG,
                    "Trying to use an existing BluetoothGatt for connection.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // request high connection priority
                LogManager.d(LOG_TAG,
                        "Android version >= 5.0 --> request HIGH priority (connection interval 7,5ms)");
                // High priority is requested on API 21 and later, where requestConnectionPriority
                // exists.
                existingGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
            deviceAddress = address;
            // connect() only reports that the reconnect was started; the outcome arrives through
            // onConnectionStateChange.
            if (existingGatt.connect()) {
                gattEvents.onNext(BleEvent.GATT_CONNECTING);
                LogManager.d(LOG_TAG, "Reconnection successful.");
                return true;
            } else {
                LogManager.e(LOG_TAG, "Reconnection error.");
                // After a failed reconnect the stale client is closed and execution falls through
                // to create a new one.
                closeGattByAddress(address); // previous instance is no longer usable
            }
        }

        remoteDevice = bluetoothAdapter.getRemoteDevice(address);

        // connectGatt is posted to the main looper, so connect returns true before the client
        // exists; a failure to create it is reported later as GATT_FAILED.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (gattLock) {
                    BluetoothGatt newGatt;
                    // On API 23 and later the LE transport is forced; autoConnect is false in both
                    // branches, so the stack attempts a direct connection.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        newGatt = remoteDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        newGatt = remoteDevice.connectGatt(context, false, gattCallback);
                    }
                    LogManager.i(LOG_TAG, "Connect Gatt is done ");
                    // We want to directly connect to the device, so we are setting the autoConnect parameter to false
                    if (newGatt == null) {
                        LogManager.e(LOG_TAG, "Null BluetoothGatt client!");
                        gattEvents.onNext(BleEvent.GATT_FAILED);
                        return;
                    }
                    // addGatt may close every stored client first if too many are already listed.
                    addGatt(new GattEntry(newGatt, address));
                    gattEvents.onNext(BleEvent.GATT_CONNECTING);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // request higher connection priority
                        LogManager.d(LOG_TAG, "Android version >= 5.0 --> request HIGH priority (connection interval 7,5ms)");
                        newGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                }
            }
        });

        // Once this address is set and the entry is added, currentGatt resolves to the new client.
        deviceAddress = address;
        return true;
    }

    public String getAdapterName() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.getName();
        } else
            return null;
    }

    /**
     * Resets the pairing state and connects to the device using the given pin code.
     *
     * @param address   device address
     * @param pinCode   pin code used for pairing
     * @return true if the connection request was issued
     */
    public boolean connectWithPin(String address, String pinCode) {
        // The PIN stays stored for later plain connect calls, so handlePairingError keeps treating
        // later bond failures as auto pairing.
        connectRequested = true;
        pin = pinCode;
        pinSent = false;
        manualPairingRetries = IDLE_STATE;
        pairingAttempts = 0;
        // With pairingInProgress true, a BOND_NONE broadcast counts as a failed pairing attempt
        // instead of an unpairing.
        pairingInProgress = PAIRING_ENABLED;
        return connect(address);
    }

    public void disconnect() {
        LogManager.i(LOG_TAG, "BluetoothLeService.disconnect()");

        // Without a current client there is nothing to disconnect, so only the cause is logged.
        if (bluetoothAdapter == null || currentGatt() == null) {
            LogManager.w(LOG_TAG,
                    "BluetoothAdapter not initialized 1");
            if (bluetoothAdapter == null) {
                LogManager.w(LOG_TAG, "mBluetoothAdapter is null");
            }
            if (currentGatt() == null) {
                LogManager.w(LOG_TAG, "BluetoothGatt is null");
            }

            return;
        }

        // Only requests the disconnect; close and removal happen when onConnectionStateChange
        // later reports the new state.
        currentGatt().disconnect();
    }

    public void writeBatch(byte[][] value) {

        // Runs synchronously on the caller's thread, including the retry sleeps.
        writeCharacteristicBatch(value);

    }

    public void postDisconnect(int delay) {
        if (mainHandler != null && disconnectTask != null) {
            // delay is in milliseconds; each call queues another disconnect, and cancelDisconnect
            // removes every pending one.
            mainHandler.postDelayed(disconnectTask, delay);
        } else {
            return;
        }
    }

    public void cancelDisconnect() {
        // Handler.removeCallbacks drops all pending posts of disconnectTask, not just the latest.
        if ((mainHandler) != null && (disconnectTask) != null)
            mainHandler.removeCallbacks(disconnectTask);
        else return;
    }

    public void subscribeToNotifications(boolean enable) {
        LogManager.d(LOG_TAG, "subscribeToReadCharacteristic()");
        // Requires a current client whose services are already discovered; otherwise the service
        // lookup below fails.
        if (bluetoothAdapter == null || currentGatt() == null) {
            LogManager.w(LOG_TAG,
                    "BluetoothAdapter not initialized 2");
            return;
        }

        // Write the ENABLE_NOTIFICATIONS to the characteristic
        BluetoothGattService mGattService = currentGatt()
                .getService(UUID.fromString(SERVICE_UUID));
        if (mGattService == null) {
            LogManager.e(LOG_TAG, "Service not found");
            return;
        }

        BluetoothGattCharacteristic characteristic = mGattService
                .getCharacteristic(UUID.fromString(READ_CHARACTERISTIC_UUID));
        if (characteristic == null) {
            LogManager.e(LOG_TAG, "characteristic not found");
            return;
        }

        // Enables local delivery to onCharacteristicChanged; the descriptor write that follows
        // configures the remote side.
        currentGatt().setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(UUID.fromString(GattUuids.DESCRIPTOR_UUID));
        if (descriptor == null) {
            LogManager.e(LOG_TAG, "descriptor not found");
            return;
        }

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean ok = false;
        short count = 0;

        // Up to 50 back-to-back attempts with no delay; completion is signalled later by
        // onDescriptorWrite emitting GATT_CHARACTERISTIC_SUBSCRIBED.
        do {
            ++count;
            ok = currentGatt().writeDescriptor(descriptor);
            if (!ok) {
                LogManager.w(LOG_TAG, "Error writing descriptor");
            }
        } while (!ok && count < MAX_WRITE_RETRIES);

        if (!ok) {
            // A subscription that cannot be written is treated as fatal and ends the link.
            LogManager.e(LOG_TAG,"Error subscribing to read characteristic");
            disconnect();
            return;
        }
    }

    public void addGatt(GattEntry newGatt) {
        // Trace: with six entries stored, size 6 > 5, so all six are closed and the list then
        // holds only the new entry.
        if (gattEntries.size() > MAX_GATT_CONNECTIONS)
            closeAllConnections();

        synchronized (gattLock)
        {
            gattEntries.add(newGatt);
        }
    }

    public void closeAllConnections() {
        LogManager.i(LOG_TAG, "closeAllCurrentConnection");

        int i = 0;
        // The index is clamped to the current size because each close removes an entry; with three
        // entries i starts at 2, the list shrinks to 2, the next i is min(2, 2) − 1 = 1, then 0,
        // then the loop stops.
        for (i = gattEntries.size() - 1; i >= 0; i = Math.min(i, gattEntries.size()) - 1) {
            LogManager.i(LOG_TAG,
                    "BluetoothLeService.close(): close index " + Integer.toString(i));
            closeGattByAddress(gattEntries.get(i).getAddress());
        }
    }

    public void requestMtu(int mtu)
    {
        LogManager.i(LOG_TAG, "requestMtu: " + mtu);
        // Without a current client the request is dropped silently; otherwise the result arrives
        // through onMtuChanged and mtuEvents.
        if (currentGatt() != null)
        {
            currentGatt().requestMtu(mtu);
        }
    }

    public void unpairDevice(String macAddress) {

        if (bluetoothAdapter == null || macAddress == null) {
            LogManager.w(LOG_TAG,
                    "BluetoothAdapter not initialized or unspecified address.");
        } else {
            // remoteDevice is replaced here, so the BOND_NONE broadcast that follows removeBond is
            // handled for this device.
            remoteDevice = bluetoothAdapter.getRemoteDevice(macAddress);

            if (remoteDevice != null) {
                try {
                    // removeBond is called through reflection; any failure is only logged. The
                    // outcome reaches gattEvents as GATT_UNPAIRED only when connect has already
                    // been called and no pairing is in progress.
                    Method m = remoteDevice.getClass()
                            .getMethod("removeBond", (Class[]) null);
                    boolean result = (Boolean) m.invoke((BluetoothDevice) remoteDevice,
                            (Object[]) null);
                    LogManager.d(LOG_TAG, "unpairDevice: " + macAddress
                            + " result: " + result);
                } catch (Exception e) {
                    LogManager.e(LOG_TAG, "error unpairDevice: " + e.getMessage(), e);
                }
            }
        }
    }

    public Observable<BleEvent> getGattEvents() {
        // PublishSubject replays nothing, so subscribers see only events emitted after they
        // subscribe.
        return gattEvents ;
    }

    public Observable<BlePacket> getCharacteristicEvents() {
        return characteristicEvents ;
    }

    public Observable<Integer> getMtuEvents() {
        return mtuEvents ;
    }

    /**
     * Get the pin bytes from a given pinCode string
     *
     * @param pinCode
     * @return pinCode bytes
     */
    private byte[] getPinBytes(String pinCode) {
        // Stays empty when the reflective call fails, so setPin then receives an empty array.
        byte[] pinCodeBytes = new byte[0];

        try {
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            // convertPinToBytes is static, so the target passed to invoke is ignored.
            Method convertMethod = BluetoothDevice.class.getMethod(
                    "convertPinToBytes", paramTypes);

            Object[] args = new Object[1];
            args[0] = pinCode;

            pinCodeBytes = (byte[]) convertMethod.invoke(BluetoothDevice.class, args);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogManager.e(LOG_TAG, e.getMessage(),
                    e);
        }

        LogManager.d(LOG_TAG, "getPinCode() result length: "
                + pinCodeBytes.length);
        return pinCodeBytes;
    }

    private void readDefaultCharacteristic() {
        if (bluetoothAdapter == null || currentGatt() == null) {

            return;
        }
        BluetoothGattService mGattService = currentGatt()
                .getService(UUID.fromString(SERVICE_UUID));
        if (mGattService == null) {
            LogManager.e(LOG_TAG, "Service not found");
            return;
        }

        BluetoothGattCharacteristic mGattCharacteristic = mGattService
                .getCharacteristic(UUID.fromString(READ_CHARACTERISTIC_UUID));
        if (mGattCharacteristic == null) {
            LogManager.e(LOG_TAG, "characteristic not found");
            return;
        }

        readCharacteristic(mGattCharacteristic);
    }

    private boolean refreshGattCache(String deviceAddress) {
        try {
            BluetoothGatt gatt = findGatt(deviceAddress);
            Method refreshMethod = gatt.getClass()
                    .getMethod("refresh");
            if (refreshMethod != null) {
                boolean refreshed = ((Boolean) refreshMethod.invoke(
                        gatt, new Object[0])).booleanValue();
                if (refreshed) {
                    LogManager.d(LOG_TAG,
                            "Bluetooth refresh cache");
                }
                return refreshed;
            }
        } catch (Exception e) {
            LogManager.e(LOG_TAG,
                    "An exception occurred while refreshing device");
        }

        return false;
    }

    /**
     * Initializes a reference to the local BlueTooth adapter.
     *
     * @return Return true if the initialization is successful
     */
    private boolean initialize() {
        // The subjects are created before any Bluetooth check, so the getters return non-null
        // streams even when initialization fails.
        gattEvents = PublishSubject.create();
        characteristicEvents = PublishSubject.create();
        mtuEvents = PublishSubject.create();
        // Get BLuetoothTM  manager
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.context
                    .getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                LogManager.e(LOG_TAG,
                        "Unable to initialize BluetoothManager.");
                // An early false leaves the pairing receiver unregistered as well.
                return false;
            }
        }

        // Retrieve BLuetooth adapter
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogManager.e(LOG_TAG,
                    "Unable to obtain a BluetoothAdapter.");
            return false;
        }


        LogManager.i(LOG_TAG, "PAIRING register");
        // Handle Pairing broadcast receiver
        IntentFilter pairingFilter = new IntentFilter(
                BluetoothDevice.ACTION_PAIRING_REQUEST);
        pairingFilter
                .addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        pairingFilter
                .addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        pairingFilter
                .addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
         context.registerReceiver(pairingReceiver, pairingFilter);
        return true;
    }

    private void handleBondNone() {

        LogManager.d(LOG_TAG, "handleBondNone()");
        // BOND_NONE during an active pairing is a failed pairing attempt, not an unpairing.
        if(!pairingInProgress){
            gattEvents.onNext(BleEvent.GATT_UNPAIRED);
            pairingInProgress = false;
            manualPairingRetries = IDLE_STATE;
            pairingAttempts = 0;
        } else {
            // During a pairing cycle BOND_NONE is routed to the retry logic.
            handlePairingError();
        }
    }

    private void handlePairingError(){

        LogManager.d(LOG_TAG, "handlePairingError()");

        // Different behavior based on the pairing mode (auto or manual)
        if(pin != null){
            // Auto pairing
            handlePairingAutoError();
        }else{
            // Manual pairing
            handleManualPairingError();
        }
    }

    private void handlePairingAutoError(){

        LogManager.d(LOG_TAG, "handlePairingAutoError()");
        // Count the number of pairing attempts
        pairingAttempts++;

        // Retry while the pin code has not been sent
        if(!pinSent && (pairingAttempts < MAX_PAIRING_RETRIES)){

            LogManager.d(LOG_TAG, "PinCode not sent : retry auto pairing process counter = " + pairingAttempts);
            // Reconnects to the last target, and the bond is attempted again through the new
            // connection.
            connect(deviceAddress);

        }else{
            // Give up the pairing process
            giveUpPairing();
        }
    }

    private void handleManualPairingError(){

        LogManager.d(LOG_TAG, "handleManualPairingError()");
        // pinCode has not been sent => retry connection until MAX_PAIRING_RETRIES.
        pairingAttempts++;
        // Uses the same counting as auto pairing while no PIN request has been seen.
        if(!pinSent && (pairingAttempts < MAX_PAIRING_RETRIES)){

            LogManager.d(LOG_TAG, "PinCode not sent : retry manual pairing process counter = " + pairingAttempts);
            connect(deviceAddress);

        }else if(pinSent && manualPairingRetries < 0){

            // pinCode has been sent => start a new connection cycle
            manualPairingRetries++;

            LogManager.d(LOG_TAG, "PinCode has been sent : retry manual pairing process counter = " + manualPairingRetries);

            // Clearing pinSent and pairingAttempts starts a fresh count for the next cycle, and
            // the 3 s timer below then calls connect.
            pinSent = false;
            pairingAttempts = 0;

            // Wait for 3 seconds before start a new connection cycle
            Observable.timer(3, TimeUnit.SECONDS).subscribe(new Observer<Long>() {
                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onSubscribe(Disposable d) {

                    LogManager.d(LOG_TAG, "timeoutObserver onSubscribe");
                }

                @Override
                public void onNext(Long aLong) {
                    LogManager.i(LOG_TAG, "Executing the connection...");
                    connect(deviceAddress);

                }
            });

        }else{
            // Give up the pairing process
            giveUpPairing();
        }
    }

    private void giveUpPairing(){

        LogManager.d(LOG_TAG, "Giving up pairing...");
        // Reports failure and closes the cycle; pinSent is left as it is until the next
        // connectWithPin resets it.
        gattEvents.onNext(BleEvent.GATT_PAIRED_FAILED);
        pairingInProgress = false;
        manualPairingRetries = IDLE_STATE;
        pairingAttempts = 0;
    }

    private BluetoothGatt currentGatt() {
        // Returns null until connect has set deviceAddress and the matching entry exists, and
        // again after that entry has been closed.
        synchronized (gattLock) {
            return findGatt(deviceAddress);
        }
    }


}
