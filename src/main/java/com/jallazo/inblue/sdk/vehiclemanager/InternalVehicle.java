/*
 * Holds the app-side state of one vehicle, identified by its key metadata. It mirrors the status
 * flags carried in that vehicle's scan packets and reports changes to listeners through four
 * RxJava PublishSubjects. Scan results arrive through updateFromScan, which compares each decoded
 * flag with its stored field and overwrites the field on a difference. It emits once on the status
 * subject when anything changed or when more than a second has passed since the last periodic
 * emit; updateConnectionStatus and several setters emit as well. Several getters return fallback
 * values until a scan has supplied a device. The state moves between components as a Parcelable,
 * with writeToParcel and the Parcel constructor handling the same fields in the same order, and
 * completeSubjects ends all four streams.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.VirtualKey;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.virtualkeymanager.RawResult;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * InternalVehicle class implements Vehicle interface
 */
public final class InternalVehicle implements Vehicle {

    /**
     * This class's tag used for logging debug infos.
     */
    private static final String TAG = "InBlue.VehicleManager";

    /*************************************************************************************************/
    /************************************** CREATOR ***************************************************/
    /*************************************************************************************************/
    /**
     * Needed to make InternalVehicle parcelable.
     */
    public static final Parcelable.Creator<InternalVehicle> CREATOR = new Parcelable.Creator<InternalVehicle>() {
        // Helper behind createFromParcel; it delegates to the Parcel constructor, which reads the
        // fields in the order writeToParcel wrote them.
        public InternalVehicle readFromParcel(Parcel in) {
            return new InternalVehicle(in);
        }

        // Helper behind newArray; returns an array of the requested size whose slots are all null.
        public InternalVehicle[] newVehicleArray(int size) {
            return new InternalVehicle[size];
        }

        // Entry point the Android Parcelable machinery calls when rebuilding a vehicle; it goes
        // through readFromParcel.
        @Override
        public InternalVehicle createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        // Called by the platform when it needs a typed array; delegates to newVehicleArray.
        @Override
        public InternalVehicle[] newArray(int size) {
            return newVehicleArray(size);
        }
    };
    /************* VEHICLE PARAMS *************/
    /**
     * Key metadata of the vehicle
     */
    private KeyMetaData keyMetaData;
    /**
     * Insync data
     */
    private InsyncData insyncData;
    /**
     * Timestamp of the last periodic status notification
     */
    private long lastScanTime;
    /**
     * Vehicle Lock status
     */
    private LockStatus lockStatus = LockStatus.UNKNOWN;
    /**
     * Vehicle communication status
     */
    private CommunicationStatus communicationStatus = CommunicationStatus.UNAVAILABLE;
    /**
     * Has pin code been request for current authentication session?
     */
    private boolean pinCodeRequested = false;
    /**
     * Vehicle calibration status
     */
    private CalibrationStatus calibrationStatus = CalibrationStatus.UNKNOWN;
    /**
     * Vehicle Start at user position status
     */
    private boolean onStartPosition = false;
    /**
     * Vehicle around user ?
     */
    private boolean around = false;
    /**
     * Doors status
     */
    private DoorsStatus doorsStatus = DoorsStatus.UNKNOWN;
    /**
     * IgnitionState
     */
    private IgnitionState ignitionState = IgnitionState.UNKNOWN;
    /**
     * Trunk ajar status
     */
    private DoorsStatus trunkAjarStatus = DoorsStatus.UNKNOWN;
    /**
     * Trunk lock status
     */
    private LockStatus trunkLockStatus = LockStatus.UNKNOWN;
    /**
     * Fixed key ?
     */
    private boolean keyFixed = false;
    /**
     * Front Left door status
     */
    private DoorsStatus frontLeftDoorStatus = DoorsStatus.UNKNOWN;
    /**
     * Front Right door status
     */
    private DoorsStatus frontRightDoorStatus = DoorsStatus.UNKNOWN;
    /**
     * Rear Left door status
     */
    private DoorsStatus rearLeftDoorStatus = DoorsStatus.UNKNOWN;
    /**
     * Rear Right door status
     */
    private DoorsStatus rearRightDoorStatus = DoorsStatus.UNKNOWN;
    /**
     * Front Left door lock
     */
    private LockStatus frontLeftDoorLock = LockStatus.UNKNOWN;
    /**
     * Front Right door lock
     */
    private LockStatus frontRightDoorLock = LockStatus.UNKNOWN;
    /**
     * Rear Left door lock
     */
    private LockStatus rearLeftDoorLock = LockStatus.UNKNOWN;
    /**
     * {@link LockStatus Rear Right door lock}
     */
    private LockStatus rearRightDoorLock = LockStatus.UNKNOWN;
    /**
     * Engine status
     */
    private EngineStatus engineStatus = EngineStatus.UNKNOWN;


    /**
     *Hood Status
     */
    private DoorsStatus hoodStatus = DoorsStatus.UNKNOWN;
    /**
     * Custom status 1 enabled ?
     */
    private boolean customStatus1Enabled = false;
    /**
     * Custom status 2 enabled ?
     */
    private boolean customStatus2Enabled = false;
    /**
     * Custom status 3 enabled ?
     */
    private boolean customStatus3Enabled = false;

    /**
     * Trx synchronization state
     */
    private TrxSynchronizationState trxSynchronizationState;
    /**
     * Bonding state derived from the device in updateFromScan: PAIRED while the device reports
     * bonded, NOT_PAIRED otherwise. It stays UNKNOWN after key-metadata construction until the
     * first scan.
     */
    private PairState pairState;
    /**
     * Info on the most recent command. Each call to setLastCommandInfo fires the command subject,
     * even when the same object is set again.
     */
    private CommandInfo lastCommandInfo;
    /**
     * Whether welcome has been sent
     */
    private boolean welcomeSent = false;
    /**
     * Set through setWelcomeDone; setWelcomeSent(false) also forces it back to false.
     */
    private boolean welcomeDone = false;

    /**
     * List of byte arrays supplied by setSpPairedList and handed out as the same reference by
     * getSpPairedList; null until set.
     */
    private ArrayList<byte[]> spPairedList = null;
    /**
     * Cleared by setInRange when the vehicle leaves range, and read by setOnStartPosition to
     * decide whether to mark the welcome as sent. It is not written to the parcel, so it starts
     * false after unparceling.
     */
    private boolean spPairingEnabled = false;

    /**
     * Scan mode of the vehicle
     */
    private ScanMode scanMode;

    /**
     * RSSI of the antenna 1
     */
    private float rssiAntennaOne;
    /**
     * RSSI of the antenna 2
     */
    private float rssiAntennaTwo;

    /**
     * Communication protocol version
     */
    private String communicationProtocolVersion;

    /**
     * Trx info
     */
    private TrxInfo trxInfo;

    /**
     * Data needed for diagnostics
     */
    private DiagnosticData diagnosticData;

    /**
     * Device object returned by the com lib
     */
    private InBlueDevice device;

    /**
     * Pre authenticate error
     */
    private InBlueLibError preAuthenticatedErrorStatus;

    /**
     * Notify status change to relevant vehicle's controllers
     */
    private PublishSubject<Boolean> statusSubject;

    /**
     * Notify scan change to relevant vehicle's controllers
     */
    private PublishSubject<Boolean> scanSubject;

    /**
     * Notify pin code requested change to relevant vehicle's controllers
     */
    private PublishSubject<Boolean> pinSubject;

    /**
     * Notify last command info change to relevant vehicle's controllers
     */
    private PublishSubject<Boolean> commandSubject;

    /**
     * Synchronization result from the server, used to build the sync packets for the TRX
     */
    private RawResult syncResult;


    /**
     * Constructor destined to be used while unparceling vehicle object.
     *
     * @param in parcel.
     */
    public InternalVehicle(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them. Adding or moving a
        // field means changing both methods; otherwise every later value is read from the wrong
        // slot.
        keyMetaData = in.readParcelable(KeyMetaData.class.getClassLoader());
        insyncData = in.readParcelable(InsyncData.class.getClassLoader());
        // Enums travel as their ordinal() value, and each enum's get(int) turns that number back
        // into a constant.
        lockStatus = LockStatus.get(in.readInt());
        communicationStatus = CommunicationStatus.get(in.readInt());
        // Booleans are stored as a single byte, 1 for true and 0 for false, so any non-zero byte
        // reads back as true.
        pinCodeRequested = in.readByte() != 0;
        calibrationStatus = CalibrationStatus.get(in.readInt());
        onStartPosition = in.readByte() != 0;
        around = in.readByte() != 0;
        // Restores the timestamp that updateFromScan uses for its once-per-second forced status
        // emit.
        lastScanTime = in.readLong();
        doorsStatus = DoorsStatus.get(in.readInt());
        ignitionState = IgnitionState.get(in.readInt());
        trunkAjarStatus = DoorsStatus.get(in.readInt());
        trunkLockStatus = LockStatus.get(in.readInt());
        keyFixed = in.readByte() != 0;
        frontLeftDoorStatus = DoorsStatus.get(in.readInt());
        frontRightDoorStatus = DoorsStatus.get(in.readInt());
        rearLeftDoorStatus = DoorsStatus.get(in.readInt());
        rearRightDoorStatus = DoorsStatus.get(in.readInt());
        frontLeftDoorLock = LockStatus.get(in.readInt());
        frontRightDoorLock = LockStatus.get(in.readInt());
        rearLeftDoorLock = LockStatus.get(in.readInt());
        rearRightDoorLock = LockStatus.get(in.readInt());
        engineStatus = EngineStatus.get(in.readInt());
        customStatus1Enabled = in.readByte() != 0;
        customStatus2Enabled = in.readByte() != 0;
        customStatus3Enabled = in.readByte() != 0;
        trxSynchronizationState = TrxSynchronizationState.get(in.readInt());
        pairState = PairState.get(in.readInt());
        // Parcelable fields are read with their own class loader so the platform can instantiate
        // the concrete class; a null written by writeParcelable comes back as null.
        lastCommandInfo = in.readParcelable(CommandInfo.class.getClassLoader());
        welcomeSent = in.readByte() != 0;
        welcomeDone = in.readByte() != 0;
        // Pairs with dest.writeList in writeToParcel and rebuilds the list of byte arrays.
        spPairedList = in.readArrayList(byte[].class.getClassLoader());
        rssiAntennaOne = in.readFloat();
        rssiAntennaTwo = in.readFloat();
        communicationProtocolVersion = in.readString();
        trxInfo = in.readParcelable(TrxInfo.class.getClassLoader());
        diagnosticData = in.readParcelable(DiagnosticData.class.getClassLoader());
        preAuthenticatedErrorStatus = in.readParcelable(InBlueLibError.class.getClassLoader());
        // Hood status comes last in both the read order and the write order.
        hoodStatus = DoorsStatus.get(in.readInt());
    }

    /**
     * Simple constructor.
     *
     * @param keyMetaData key metadata including cidpu
     */
    InternalVehicle(final KeyMetaData keyMetaData) {
        // Used when a vehicle is created from its key metadata. It creates the four subjects that
        // the notify paths and the observable getters rely on.
        this.keyMetaData = keyMetaData;
        statusSubject = PublishSubject.create();
        scanSubject = PublishSubject.create();
        pinSubject = PublishSubject.create();
        commandSubject = PublishSubject.create();
        // Starts with a scan mode built from a zero byte through the protocol-v2 builder, so the
        // scanMode.equals check in updateFromScan has a non-null value to compare against before
        // the first scan.
        this.scanMode = new ScanMode.BuilderProtocolV2().build((byte) 0);
        // Seeds the clock for the periodic emit in updateFromScan, so the time-based notify first
        // fires on a scan arriving more than one second after construction.
        this.lastScanTime = System.nanoTime();
        this.trxSynchronizationState = TrxSynchronizationState.NOT_SYNCHRONIZING;
        this.pairState = PairState.UNKNOWN;
        this.trxInfo = new TrxInfo();
        welcomeDone = false;
        // No pre-authentication error is recorded until setPreAuthenticatedErrorStatus is called.
        preAuthenticatedErrorStatus = InBlueLibError.NO_ERROR;
    }

    /**
     * Allow to convert String engine status into EngineStatus object
     *
     * @param engineStatus {@link com.jallazo.inblue.communication.vehicle.sdk.ScanInfo.EngineStatus}
     * @return corresponding {@link EngineStatus}
     */
    private EngineStatus convertEngineStatus(ScanInfo.EngineStatus engineStatus) {
        // A scan without engine data maps to UNKNOWN instead of calling toByte on null; otherwise
        // EngineStatus.fromByte translates the raw byte.
        if (engineStatus == null) {
            return EngineStatus.UNKNOWN;
        }

        return EngineStatus.fromByte(engineStatus.toByte());
    }

    /**
     * Set RSSI of the antenna 1
     *
     * @param rssiAntennaOne float value
     */
    private void setRssiAntennaOne(float rssiAntennaOne) {
        this.rssiAntennaOne = rssiAntennaOne;
    }

    /**
     * Set RSSI of the antenna 2
     *
     * @param rssiAntennaTwo float value
     */
    private void setRssiAntennaTwo(float rssiAntennaTwo) {
        this.rssiAntennaTwo = rssiAntennaTwo;
    }

    /**
     * Allow to determine if device is in range (or not), depending on its status
     *
     * @param status device status {@link InBlueDevice.Status}
     * @return True if device is in range, false otherwise
     */
    private boolean isDeviceInRange(InBlueDevice.Status status) {
        // Every status other than NOT_IN_RANGE and UNAVAILABLE counts as in range, including
        // IN_CONNECTION.
        return status != InBlueDevice.Status.NOT_IN_RANGE && status != InBlueDevice.Status.UNAVAILABLE;
    }

    /**
     * Allow to convert device's connection status in com lib to internal communication status {@link CommunicationStatus}
     *
     * @param connectionStatus {@link InBlueComLib.ConnectionStatus}
     * @return corresponding {@link CommunicationStatus}
     */
    private CommunicationStatus convertConnectionStatus(InBlueComLib.ConnectionStatus connectionStatus) {

        // Maps com-lib link states onto the coarser CommunicationStatus. CONNECTING, CONNECTED and
        // AUTHENTICATING all become CONNECTING, only AUTHENTICATED becomes CONNECTED, DISCONNECTED
        // becomes IN_RANGE, and any other value becomes UNAVAILABLE. A null argument throws
        // NullPointerException from the switch.
        switch (connectionStatus) {
            case CONNECTING:
                return CommunicationStatus.CONNECTING;
            case CONNECTED:
                return CommunicationStatus.CONNECTING;
            case DISCONNECTED:
                return CommunicationStatus.IN_RANGE;
            case AUTHENTICATING:
                return CommunicationStatus.CONNECTING;
            case AUTHENTICATED:
                return CommunicationStatus.CONNECTED;
            default:
                return CommunicationStatus.UNAVAILABLE;
        }
    }

    /**
     * Allow to handle device status
     *
     * @param status device status {@link InBlueDevice.Status}
     */
    private void handleDeviceStatus(InBlueDevice.Status status) {
        // While the device is IN_CONNECTION the range flag is left alone, so the value set by
        // updateConnectionStatus is not replaced with IN_RANGE during that status. Every other
        // status goes through setInRange.
        if (!status.equals(InBlueDevice.Status.IN_CONNECTION)) {
            setInRange(isDeviceInRange(status));
        }
    }

    /**
     * Allow to convert a boolean to {@link DoorsStatus}
     *
     * @param status boolean value
     * @return corresponding {@link DoorsStatus}
     */
    private DoorsStatus toDoorsStatus(boolean status) {
        // true maps to OPEN and false maps to CLOSED.
        return status ? DoorsStatus.OPEN : DoorsStatus.CLOSED;
    }

    /**
     * Allow to convert a boolean to {@link LockStatus}
     *
     * @param status boolean value
     * @return corresponding {@link LockStatus}
     */
    private LockStatus toLockStatus(boolean status) {
        // true maps to LOCKED and false maps to UNLOCKED.
        return status ? LockStatus.LOCKED : LockStatus.UNLOCKED;
    }

    /*************************************************************************************************/
    /******************************************* Setters *********************************************/
    /*************************************************************************************************/

    /**
     * Allow to set whether the vehicle is in range.
     *
     * @param isInRange TRUE if vehicle is in range
     */
    private void setInRange(boolean isInRange) {
        LogManager.d(TAG, "setInRange(), inRange ? " + isInRange);
        // Leaving range clears SP pairing and the start-position flag. setOnStartPosition emits a
        // status event of its own, so going out of range can produce two emits in a row.
        if (!isInRange) {
            setSpPairingEnabled(false);
            setOnStartPosition(false);
        }
        final CommunicationStatus prevStatus = communicationStatus;
        final CommunicationStatus newStatus = toCommunicationStatus(isInRange);
        // Emits only when the mapped value differs from the stored one. For example, NOT_IN_RANGE
        // to IN_RANGE emits, while IN_RANGE to IN_RANGE does not.
        if (!prevStatus.equals(newStatus)) {
            this.communicationStatus = newStatus;
            statusSubject.onNext(true);
        }
    }

    /**
     * Allow to convert an in-range flag to {@link CommunicationStatus}
     *
     * @param isInRange boolean value
     * @return IN_RANGE or NOT_IN_RANGE
     */
    private CommunicationStatus toCommunicationStatus(boolean isInRange) {
        return isInRange ? CommunicationStatus.IN_RANGE : CommunicationStatus.NOT_IN_RANGE;
    }

    /**
     * Returns null until the first scan has set device, even though the key-metadata constructor
     * initialises scanMode.
     */
    public ScanMode getScanMode() {
        return device == null ? null : scanMode;
    }

    /**
     * Called with com-lib connection events. It emits on the status subject only when the mapped
     * value changes, so a com-lib move from CONNECTING to CONNECTED emits nothing because both map
     * to CONNECTING.
     */
    public void updateConnectionStatus(InBlueComLib.ConnectionStatus status) {
        final CommunicationStatus prevStatus = communicationStatus;
        final CommunicationStatus newStatus = convertConnectionStatus(status);
        if (!prevStatus.equals(newStatus)) {
            this.communicationStatus = newStatus;
            statusSubject.onNext(true);
        }
    }

    /**
     * Main update path, called with each scan result for this vehicle. The result becomes the
     * current device and the reporting antenna's RSSI is stored. Each decoded flag is compared
     * with its field, and a difference updates the field and marks a notify. One emit on the
     * status subject covers all changes from a scan, and directScan additionally emits on the scan
     * subject whether or not anything changed.
     */
    public void updateFromScan(InBlueDevice scanResult, boolean directScan) {
        boolean shouldNotifyStatus = false;
        // Assigning the device first makes the device-guarded getters return live values; this is
        // the only place device is assigned.
        device = scanResult;
        // Only the antenna named in the packet is updated. Any antenna id other than ANTENNA_1 is
        // stored as antenna two, and the other antenna keeps its last reading.
        if (device.getScanInfo().getAntennaId().equals(ScanInfo.AntennaId.ANTENNA_1)) {
            setRssiAntennaOne(device.getRssi());
        } else {
            setRssiAntennaTwo(device.getRssi());
        }


        // Communication Protocol Version
        if (!String.valueOf(device.getScanInfo().getVersion()).equals(communicationProtocolVersion)) {
            setCommunicationProtocolVersion(String.valueOf(device.getScanInfo().getVersion()));
            Log.i(TAG, "CommunicationProtocolVersion: " + communicationProtocolVersion);
            shouldNotifyStatus = true;
        }

        // Lock status
        if (lockStatus != LockStatus.LOCKED && device.getScanInfo().isLocked()) {
            lockStatus = LockStatus.LOCKED;
            LogManager.d(TAG, "IVehicle [" + keyMetaData.getCidpu() + "] is now LOCK");
            shouldNotifyStatus = true;
        } else if (lockStatus != LockStatus.UNLOCKED && !device.getScanInfo().isLocked()) {
            lockStatus = LockStatus.UNLOCKED;
            LogManager.d(TAG, "IVehicle [" + keyMetaData.getCidpu() + "] is now UNLOCK");
            shouldNotifyStatus = true;
        }

        // Doors status
        DoorsStatus newDoorsStatus;
        // Any open door makes the whole vehicle OPEN; all doors closed gives CLOSED.
        newDoorsStatus = toDoorsStatus(device.getScanInfo().isAnyDoorOpened());
        if (!newDoorsStatus.equals(doorsStatus)) {
            doorsStatus = newDoorsStatus;
            LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "] is now " + doorsStatus.name());
            shouldNotifyStatus = true;
        }
        // Same two-branch pattern as the lock status: UNKNOWN resolves on the first scan, and
        // after that only a flipped ignition flag changes it.
        if (!ignitionState.equals(IgnitionState.IGN_ON) && device.getScanInfo().isIgnitionON()) {
            ignitionState = IgnitionState.IGN_ON;
            LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "] is started");
            shouldNotifyStatus = true;
        } else if (!ignitionState.equals(IgnitionState.IGN_OFF) && !device.getScanInfo().isIgnitionON()) {
            ignitionState = IgnitionState.IGN_OFF;
            LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "] is OFF");
            shouldNotifyStatus = true;
        }

        // Trunk lock status
        if (trunkLockStatus != LockStatus.LOCKED && device.getScanInfo().isTrunkLocked()) {
            trunkLockStatus = LockStatus.LOCKED;
            LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Trunk is now LOCK");
            shouldNotifyStatus = true;
        } else if (trunkLockStatus != LockStatus.UNLOCKED && !device.getScanInfo().isTrunkLocked()) {
            trunkLockStatus = LockStatus.UNLOCKED;
            LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Trunk is now UNLOCK");
            shouldNotifyStatus = true;
        }

        // Trunk ajar status
        DoorsStatus trunkAjar = toDoorsStatus(device.getScanInfo().isTrunkOpened());
        if (!trunkAjar.equals(trunkAjarStatus)) {
            trunkAjarStatus = trunkAjar;
            LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Trunk is now " + trunkAjarStatus.name());
            shouldNotifyStatus = true;
        }

        // Hood status
        DoorsStatus hoodOpened = toDoorsStatus(device.getScanInfo().isHoodAjar());
        if (!hoodOpened.equals(hoodStatus)) {
            hoodStatus = hoodOpened;
            LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Hood is now " + hoodStatus.name());
            shouldNotifyStatus = true;
        }

        // This customer info block is optional in the scan; when it is absent, keyFixed keeps its
        // last value.
        if (device.getScanInfo().getCustomerInfo().getMIBInfo() != null) {
            if (keyFixed != device.getScanInfo().getCustomerInfo().getMIBInfo().isKeyFixed()) {
                keyFixed = device.getScanInfo().getCustomerInfo().getMIBInfo().isKeyFixed();
                shouldNotifyStatus = true;
            }
        }

        // Per-door open and lock flags exist only in this customer info block. Scans without it
        // leave all eight per-door fields unchanged, so they stay UNKNOWN for a vehicle that never
        // sends it.
        if (device.getScanInfo().getCustomerInfo().getGeelyInfo() != null) {
            // Doors status
            DoorsStatus frontLeftDoor = toDoorsStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontLeftDoorOpened());
            if (!frontLeftDoor.equals(frontLeftDoorStatus)) {
                frontLeftDoorStatus = frontLeftDoor;
                LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Front Left door is now " + frontLeftDoorStatus.name());
                shouldNotifyStatus = true;
            }
            DoorsStatus frontRightDoor = toDoorsStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontRightDoorOpened());
            if (!frontRightDoor.equals(frontRightDoorStatus)) {
                frontRightDoorStatus = frontRightDoor;
                LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Front Right door is now " + frontRightDoorStatus.name());
                shouldNotifyStatus = true;
            }
            DoorsStatus rearLeftDoor = toDoorsStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isRearLeftDoorOpened());
            if (!rearLeftDoor.equals(rearLeftDoorStatus)) {
                rearLeftDoorStatus = rearLeftDoor;
                LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Rear Left door is now " + rearLeftDoorStatus.name());
                shouldNotifyStatus = true;
            }
            DoorsStatus rearRightDoor = toDoorsStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isRearRightDoorOpened());
            if (!rearRightDoor.equals(rearRightDoorStatus)) {
                rearRightDoorStatus = rearRightDoor;
                LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Rear Right door is now " + rearRightDoorStatus.name());
                shouldNotifyStatus = true;
            }
            // Lock status
            LockStatus frontLeftDoorLockStatus = toLockStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontLeftDoorLocked());
            // Per-door locks use toLockStatus, where true means LOCKED, and each change is logged
            // and marks a notify.
            if (!frontLeftDoorLockStatus.equals(this.frontLeftDoorLock)) {
                frontLeftDoorLock = frontLeftDoorLockStatus;
                LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Front Left door is now " + frontLeftDoorLock.name());
                shouldNotifyStatus = true;
            }
            LockStatus frontRightDoorLockStatus = toLockStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isFrontRightDoorLocked());
            if (!frontRightDoorLockStatus.equals(this.frontRightDoorLock)) {
                frontRightDoorLock = frontRightDoorLockStatus;
                LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Front Right door is now " + frontRightDoorLock.name());
                shouldNotifyStatus = true;
            }
            LockStatus rearLeftDoorLockStatus = toLockStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isRearLeftDoorLocked());
            if (!rearLeftDoorLockStatus.equals(this.rearLeftDoorLock)) {
                rearLeftDoorLock = rearLeftDoorLockStatus;
                LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Rear Left door is now " + rearLeftDoorLock.name());
                shouldNotifyStatus = true;
            }
            LockStatus rearRightDoorLockStatus = toLockStatus(device.getScanInfo().getCustomerInfo().getGeelyInfo().isRearRightDoorLocked());
            if (!rearRightDoorLockStatus.equals(this.rearRightDoorLock)) {
                rearRightDoorLock = rearRightDoorLockStatus;
                LogManager.d(TAG, "Vehicle [" + keyMetaData.getCidpu() + "]'s Rear Right door is now " + rearRightDoorLock.name());
                shouldNotifyStatus = true;
            }
        }
        // Customs status
        if ((customStatus1Enabled != device.getScanInfo().isCustomStatus1Enabled())) {
            customStatus1Enabled = device.getScanInfo().isCustomStatus1Enabled();
            shouldNotifyStatus = true;
        }
        if (customStatus2Enabled != device.getScanInfo().isCustomStatus2Enabled()) {
            customStatus2Enabled = device.getScanInfo().isCustomStatus2Enabled();
            shouldNotifyStatus = true;
        }
        if (customStatus3Enabled != device.getScanInfo().isCustomStatus3Enabled()) {
            customStatus3Enabled = device.getScanInfo().isCustomStatus3Enabled();
            shouldNotifyStatus = true;
        }

        // Engine Status
        final EngineStatus newStatus = convertEngineStatus(device.getScanInfo().getEngineStatus());
        // convertEngineStatus turns a missing engine status into UNKNOWN, so a scan without one,
        // following a known status, counts as a change.
        if (!newStatus.equals(engineStatus)) {
            engineStatus = newStatus;
            shouldNotifyStatus = true;
        }

        // Scan Mode
        if (!scanMode.equals(device.getScanInfo().getMode())) {
            scanMode = device.getScanInfo().getMode();
            shouldNotifyStatus = true;
        }

        // Pair State
        if (device.isBonded() && !pairState.equals(PairState.PAIRED)) {
            pairState = PairState.PAIRED;
            shouldNotifyStatus = true;
        } else if (!device.isBonded() && !pairState.equals(PairState.NOT_PAIRED)) {
            pairState = PairState.NOT_PAIRED;
            shouldNotifyStatus = true;
        }

        // Runs after the field updates. Any range change it causes emits on its own through
        // setInRange, before the combined status emit below.
        handleDeviceStatus(scanResult.getStatus());

        // Converts the nanoTime difference to milliseconds. For example, 1,500,000,000 ns gives
        // 1500 ms, which forces a notify and restarts the window, while 800 ms with no field
        // change emits nothing.
        long elapsedTimeMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastScanTime);
        if (elapsedTimeMillis > 1000) { // Notify status at least once per second
            lastScanTime = System.nanoTime();
            shouldNotifyStatus = true;
        }
        if (shouldNotifyStatus) {
            statusSubject.onNext(true);
        }
        // The scan subject emits for every direct scan, independent of whether any status changed.
        if (directScan) {
            scanSubject.onNext(true);
        }
    }

    /**
     * Sets the diagnostic data.
     *
     * @param diagnosticData diagnosticData object
     */
    public void setDiagnosticData(DiagnosticData diagnosticData) {
        this.diagnosticData = diagnosticData;
    }

    /**
     * Sets the insync data.
     *
     * @param insyncData insyncData object
     */
    public void setInsyncData(InsyncData insyncData) {
        this.insyncData = insyncData;
    }

    /**
     * Replaces the Trx info without emitting on any subject.
     */
    public void setTrxInfo(TrxInfo trxInfo) {
        this.trxInfo = trxInfo;
    }

    /**
     * Method setCalibrationStatus
     *
     * @param status CalibrationStatus
     */
    public void setCalibrationStatus(CalibrationStatus status) {
        // Emits only when the calibration status actually changes; status must be non-null because
        // equals is called on it.
        CalibrationStatus prevStatus = this.calibrationStatus;
        if (!status.equals(prevStatus)) {
            this.calibrationStatus = status;
            statusSubject.onNext(true);
        }
    }

    /**
     * Sets the last command info and notifies command observers.
     *
     * @param commandInfo commandInfo object
     */
    public void setLastCommandInfo(CommandInfo commandInfo) {
        // Unlike the comparing setters, this emits on every call without checking the previous
        // info.
        this.lastCommandInfo = commandInfo;
        commandSubject.onNext(true);
    }

    /**
     * Method setTrxSynchronizationState
     *
     * @param status TrxSynchronizationState
     */
    public void setTrxSynchronizationState(TrxSynchronizationState status) {
        // Stored without notifying any subject.
        this.trxSynchronizationState = status;
    }

    /**
     * Allow to set object's status
     *
     * @param preAuthenticatedErrorStatus value
     */
    public void setPreAuthenticatedErrorStatus(final InBlueLibError preAuthenticatedErrorStatus) {
        this.preAuthenticatedErrorStatus = preAuthenticatedErrorStatus;
    }

    /**
     * Allow to set the key metadata
     *
     * @param keyMetaData The key metadata
     */
    public void setKeyMetaData(final KeyMetaData keyMetaData) {
        // equals, hashCode and getCidpu all read the cidpu from this object, so replacing it
        // changes the vehicle's identity. A vehicle held in a hash-based collection should not
        // have it replaced while stored there.
        this.keyMetaData = keyMetaData;
    }

    /**
     * Allow to set the server's synchronization result for the vehicle
     *
     * @param syncResult synchronization result from the server
     */
    public void setSyncResult(RawResult syncResult) {
        this.syncResult = syncResult;
    }

    /**
     * Also called by updateFromScan when the scanned version text differs; it does not emit by
     * itself.
     */
    public void setCommunicationProtocolVersion(final String communicationProtocolVersion) {
        this.communicationProtocolVersion = communicationProtocolVersion;
    }

    /**
     * Method setSpPairedList
     *
     * @param spPairedDevices ArrayList(byte[])
     */
    public void setSpPairedList(final ArrayList<byte[]> spPairedDevices) {
        // Keeps the given list reference; later changes to that list are visible through
        // getSpPairedList.
        spPairedList = spPairedDevices;
    }

    /**
     * Method setSpPairingEnabled
     *
     * @param enabled boolean
     */
    public void setSpPairingEnabled(final boolean enabled) {
        spPairingEnabled = enabled;
    }

    /**
     * Method setPinCodeRequested
     *
     * @param enabled boolean
     */
    public void setPinCodeRequested(final boolean enabled) {
        // Always emits a status event. The pin subject emits only when a pin code becomes
        // requested, so clearing the flag shows up only on the status stream.
        pinCodeRequested = enabled;
        statusSubject.onNext(true);
        if (enabled) {
            pinSubject.onNext(true);
        }
    }

    /**
     * Method isSpPairingEnabled
     *
     * @return boolean
     */
    public boolean isSpPairingEnabled() {
        return spPairingEnabled;
    }

    public Observable<Boolean> getStatusObservable() {
        return statusSubject;
    }

    /**
     * Allow to set start position
     *
     * @param onStartPosition TRUE/FALSE, User is on start position?
     */
    public void setOnStartPosition(final boolean onStartPosition) {
        // Emits a status event on every call. When SP pairing is enabled and the user reaches the
        // start position, welcomeSent is set to true directly, bypassing setWelcomeSent and its
        // log line; passing false never clears welcomeSent here.
        this.onStartPosition = onStartPosition;
        statusSubject.onNext(true);
        if (spPairingEnabled && onStartPosition) {
            welcomeSent = true;
        }
    }

    public Observable<Boolean> getScanObservable() {
        return scanSubject;
    }

    /**
     * Emits a status event on every call, even when the value does not change.
     */
    public void setAround(final boolean around) {
        this.around = around;
        statusSubject.onNext(true);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so the contents flag is 0.
        return 0;
    }

    /**
     * Gets vehicle observable in order to subscribe to.
     *
     * @return observable
     */
    public Observable<Boolean> getPinObservable() {
        return pinSubject;
    }

    /**
     * Sets whether welcome has been sent; clearing it also clears welcome done.
     *
     * @param welcomeSent true if sent, false otherwise
     */
    public void setWelcomeSent(final boolean welcomeSent) {
        LogManager.i(TAG, "isWelcomeSent = " + Boolean.toString(welcomeSent));
        this.welcomeSent = welcomeSent;
        // Clearing the sent flag also clears welcomeDone, so welcomeDone cannot stay true without
        // a sent welcome; setting it true leaves welcomeDone as it is.
        if (!welcomeSent) {
            setWelcomeDone(false);
        }
    }

    /*************************************************************************************************/
    /**************************************** Core methods ********************************************/
    /*************************************************************************************************/

    @Override
    public boolean equals(final Object o) {
        // Identity is the cidpu: two vehicles are equal when this key metadata's cidpu matches the
        // cidpu of the other vehicle's virtual key, which is that vehicle's key metadata.
        if (o == null) {
            return false;
        }
        final InternalVehicle internalVehicle = (InternalVehicle) o;
        return keyMetaData.getCidpu().equals(internalVehicle.getVirtualKey().getCidpu());
    }

    public Observable<Boolean> getCommandObservable() {
        return commandSubject;
    }

    /**
     * Method setWelcomeDone
     *
     * @param welcomeDone boolean
     */
    public void setWelcomeDone(final boolean welcomeDone) {
        LogManager.i(TAG, "isWelcomeDone = " + Boolean.toString(welcomeDone));
        this.welcomeDone = welcomeDone;
    }

    /**
     * Complete all the subjects corresponding to this vehicle
     */
    public void completeSubjects() {
        // Ends all four streams; after this, onNext calls from late scans or setters are ignored
        // by the completed subjects.
        statusSubject.onComplete();
        scanSubject.onComplete();
        pinSubject.onComplete();
        commandSubject.onComplete();
    }

    /*************************************************************************************************/
    /***************************************** Getters ***********************************************/
    /*************************************************************************************************/

    @Override
    public CalibrationStatus getCalibrationStatus() {
        return calibrationStatus;
    }

    @Override
    public String getCidpu() {

        // Prefers the cidpu from the key metadata. An empty one falls back to a label built from
        // the scanned device's MAC address, or to a fixed label when no scan has arrived yet.
        final String cidpuKeyMetaData = keyMetaData.getCidpu();

        if (!cidpuKeyMetaData.equals("")) {
            return cidpuKeyMetaData;
        }

        if(device != null) {
            // Return a dummy cidpu
            return "Unknown: " + device.getMacAddress();
        }

        return "Unknown";
    }

    @Override
    public String getCommunicationProtocolVersion() {
        return communicationProtocolVersion;
    }


    @Override
    public CommunicationStatus getCommunicationStatus() {
        // Until a scan sets device, this reports NOT_IN_RANGE regardless of the stored status,
        // including a status restored from a parcel.
        return device == null ? CommunicationStatus.NOT_IN_RANGE : communicationStatus;
    }

    @Override
    public DiagnosticData getDiagnosticData() {
        return diagnosticData;
    }

    @Override
    public DoorsStatus getDoorsStatus() {
        return doorsStatus;
    }

    /**
     * To get the engine status
     *
     * @return Engine Status
     */
    @Override
    public EngineStatus getEngineStatus() {
        return engineStatus;
    }

    @Override
    public LockStatus getFrontLeftDoorLock() {
        return frontLeftDoorLock;
    }

    @Override
    public DoorsStatus getFrontLeftDoorStatus() {
        return frontLeftDoorStatus;
    }

    @Override
    public LockStatus getFrontRightDoorLock() {
        return frontRightDoorLock;
    }

    @Override
    public DoorsStatus getFrontRightDoorStatus() {
        return frontRightDoorStatus;
    }

    @Override
    public IgnitionState getIgnitionState() {
        return ignitionState;
    }

    @Override
    public InsyncData getInsyncData() {
        return insyncData;
    }

    @Override
    public CommandInfo getLastCommandInfo() {
        return lastCommandInfo;
    }

    @Override
    public LockStatus getLockStatus() {
        // The stored lock status is reported as UNKNOWN until the first scan supplies a device.
        return device == null ? LockStatus.UNKNOWN : lockStatus;
    }

    @Override
    public String getMode() {
        // Text form of the current scan mode, or a fixed label before any scan.
        return device == null ? "Unknown" : scanMode.toString();
    }

    @Override
    public PairState getPairState() {
        return pairState;
    }

    /**
     * Get pre authenticated error
     *
     * @return pre authenticated error status
     */
    @Override
    public InBlueLibError getPreAuthenticatedErrorStatus() {
        return preAuthenticatedErrorStatus;
    }

    @Override
    public LockStatus getRearLeftDoorLock() {
        return rearLeftDoorLock;
    }

    @Override
    public DoorsStatus getRearLeftDoorStatus() {
        return rearLeftDoorStatus;
    }

    @Override
    public LockStatus getRearRightDoorLock() {
        return rearRightDoorLock;
    }

    @Override
    public DoorsStatus getRearRightDoorStatus() {
        return rearRightDoorStatus;
    }

    /**
     * Allow to get the RSSI of the antenna 1
     *
     * @return rssi value
     */
    @Override
    public float getRssiAntennaOne() {
        // -1.0 stands for no reading before the first scan. After that, the last value stored for
        // this antenna is returned, which keeps its old value while only the other antenna
        // reports.
        return device == null ? -1.0F : rssiAntennaOne;
    }

    /**
     * Allow to get the RSSI of the antenna 2
     *
     * @return rssi value
     */
    @Override
    public float getRssiAntennaTwo() {
        return device == null ? -1.0F : rssiAntennaTwo;
    }

    /**
     * Method getSpPairedList
     *
     * @return byte[]
     */
    @Override
    public ArrayList<byte[]> getSpPairedList() {
        return spPairedList;
    }

    @Override
    public DoorsStatus getTrunkAjarStatus() {
        return trunkAjarStatus;
    }

    @Override
    public LockStatus getTrunkLockStatus() {
        return trunkLockStatus;
    }

    @Override
    public TrxInfo getTrxInfo() {
        return this.trxInfo;
    }

    @Override
    public TrxSynchronizationState getTrxSynchronizationState() {
        return trxSynchronizationState;
    }

    @Override
    public VirtualKey getVirtualKey() {
        // The key metadata object itself is returned as the VirtualKey; equals relies on this.
        return keyMetaData;
    }

    /**
     * Gets the server's synchronization result for the vehicle
     *
     * @return synchronization result
     */
    public RawResult getSyncResult() {
        return syncResult;
    }

    @Override
    public int hashCode() {
        // Hashes the bytes decoded from the cidpu hex string, so vehicles that are equal by cidpu
        // get equal hash codes.
        return Arrays.hashCode(Utils.hexStringToByteArray(keyMetaData.getCidpu()));
    }

    /**
     * Whether welcome has been sent
     *
     * @return boolean
     */
    public boolean isWelcomeSent() {
        return welcomeSent;
    }

    /**
     * Uses to determine if vehicle is around user or not
     *
     * @return TRUE/FALSE
     */
    @Override
    public boolean isAround() {
        return around;
    }

    @Override
    public boolean isCustomStatus1Enabled() {
        return customStatus1Enabled;
    }

    @Override
    public boolean isCustomStatus2Enabled() {
        return customStatus2Enabled;
    }

    @Override
    public boolean isCustomStatus3Enabled() {
        return customStatus3Enabled;
    }

    /**
     * Returns the hood's DoorsStatus rather than a boolean, despite the is-prefix.
     */
    @Override
    public DoorsStatus isHoodOpened() {
        return hoodStatus;
    }

    @Override
    public boolean isKeyFixed() {
        return keyFixed;
    }

    /**
     * Uses to determine if vehicle is on start position or not
     *
     * @return TRUE/FALSE
     */
    @Override
    public boolean isOnStartPosition() {
        return onStartPosition;
    }

    /**
     * Uses to determine if pin code has already been requested for current secure
     * session or not.
     *
     * @return TRUE/FALSE
     */
    @Override
    public boolean isPinCodeRequested() {
        return pinCodeRequested;
    }

    /**
     * Whether welcome is done
     *
     * @return boolean
     */
    @Override
    public boolean isWelcomeDone() {
        return welcomeDone;
    }

    /**
     * Null until updateFromScan has run on this instance.
     */
    public InBlueDevice getDevice() {
        return device;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Write order must match the Parcel constructor field for field. device, scanMode,
        // syncResult, spPairingEnabled and the subjects are not written. Each enum field must be
        // non-null here because ordinal() is called on it.
        dest.writeParcelable(keyMetaData, flags);
        dest.writeParcelable(insyncData, flags);
        dest.writeInt(lockStatus.ordinal());
        dest.writeInt(communicationStatus.ordinal());
        dest.writeByte((byte) (pinCodeRequested ? 1 : 0));
        dest.writeInt(calibrationStatus.ordinal());
        dest.writeByte((byte) (onStartPosition ? 1 : 0));
        dest.writeByte((byte) (around ? 1 : 0));
        dest.writeLong(lastScanTime);
        dest.writeInt(doorsStatus.ordinal());
        dest.writeInt(ignitionState.ordinal());
        dest.writeInt(trunkAjarStatus.ordinal());
        dest.writeInt(trunkLockStatus.ordinal());
        dest.writeByte((byte) (keyFixed ? 1 : 0));
        dest.writeInt(frontLeftDoorStatus.ordinal());
        dest.writeInt(frontRightDoorStatus.ordinal());
        dest.writeInt(rearLeftDoorStatus.ordinal());
        dest.writeInt(rearRightDoorStatus.ordinal());
        dest.writeInt(frontLeftDoorLock.ordinal());
        dest.writeInt(frontRightDoorLock.ordinal());
        dest.writeInt(rearLeftDoorLock.ordinal());
        dest.writeInt(rearRightDoorLock.ordinal());
        dest.writeInt(engineStatus.ordinal());
        dest.writeByte((byte) (customStatus1Enabled ? 1 : 0));
        dest.writeByte((byte) (customStatus2Enabled ? 1 : 0));
        dest.writeByte((byte) (customStatus3Enabled ? 1 : 0));
        dest.writeInt(trxSynchronizationState.ordinal());
        dest.writeInt(pairState.ordinal());
        dest.writeParcelable(lastCommandInfo, flags);
        dest.writeByte((byte) (welcomeSent ? 1 : 0));
        dest.writeByte((byte) (welcomeDone ? 1 : 0));
        // writeList pairs with readArrayList in the Parcel constructor.
        dest.writeList(spPairedList);
        dest.writeFloat(rssiAntennaOne);
        dest.writeFloat(rssiAntennaTwo);
        dest.writeString(communicationProtocolVersion);
        dest.writeParcelable(trxInfo, flags);
        dest.writeParcelable(diagnosticData, flags);
        dest.writeParcelable(preAuthenticatedErrorStatus, flags);
        dest.writeInt(hoodStatus.ordinal());
    }
}
