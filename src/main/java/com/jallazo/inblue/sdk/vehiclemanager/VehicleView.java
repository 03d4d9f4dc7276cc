/*
 * Holds a snapshot of one vehicle's status and exposes it through the Vehicle getters. The
 * snapshot is either copied field by field from an InternalVehicle or rebuilt from an Android
 * Parcel. writeToParcel and readFromParcel form a pair: a Parcel is read back by position, so both
 * must list the same fields in the same order with matching types. Enums travel as ordinal ints,
 * restored through each enum's get(int), and booleans travel as single bytes. equals compares most
 * status fields but not all, while hashCode uses only mode and cidpu, which equal views always
 * share.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.VirtualKey;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyMetaData;

import java.util.ArrayList;

/**
 * Human Readable Vehicle View of the {@link InternalVehicle}
 */
public final class VehicleView implements Vehicle {

    /**
     * Starts false, and the eight door fields below start as UNKNOWN. Every other enum field stays
     * null until a constructor or readFromParcel assigns it.
     */
    private boolean keyFixed = false;
    private CommunicationStatus communicationStatus;
    private String mode;
    private String cidpu;
    /**
     * Held as KeyMetaData so it can be written as a Parcelable. The model constructor casts the
     * model's key to this type.
     */
    private KeyMetaData virtualKey;
    /**
     * Signal readings from the two antennas. They are carried through the parcel but ignored by
     * equals and hashCode.
     */
    private float rssiAntennaOne;
    private float rssiAntennaTwo;
    private InsyncData insyncData;
    private boolean pinCodeRequested;
    private LockStatus lockStatus;
    private DoorsStatus doorsStatus;
    private IgnitionState ignitionState;
    private DoorsStatus trunkAjarStatus;
    private LockStatus trunkLockStatus;
    private DoorsStatus frontLeftDoorStatus = DoorsStatus.UNKNOWN;
    private DoorsStatus frontRightDoorStatus = DoorsStatus.UNKNOWN;
    private DoorsStatus rearLeftDoorStatus = DoorsStatus.UNKNOWN;
    private DoorsStatus rearRightDoorStatus = DoorsStatus.UNKNOWN;
    private LockStatus frontLeftDoorLock = LockStatus.UNKNOWN;
    private LockStatus frontRightDoorLock = LockStatus.UNKNOWN;
    private LockStatus rearLeftDoorLock = LockStatus.UNKNOWN;
    private LockStatus rearRightDoorLock = LockStatus.UNKNOWN;
    private CalibrationStatus calibrationStatus;
    private boolean onStartPosition;
    private boolean around;
    private boolean customStatus1Enabled;
    private boolean customStatus2Enabled;
    private boolean customStatus3Enabled;
    private PairState pairState;
    private CommandInfo lastCommandInfo;
    /**
     * Each entry is a raw byte array. The list is written with writeList and read back with
     * readArrayList using the byte[] class loader.
     */
    private ArrayList<byte[]> spPairedList;
    private TrxSynchronizationState trxSynchronizationState;
    private String communicationProtocolVersion;
    /**
     * Compared by reference in equals, so two views are equal only if they hold the same TrxInfo
     * object or both hold null.
     */
    private TrxInfo trxInfo;
    private DiagnosticData diagnosticData;
    private boolean welcomeDone;
    private InBlueLibError preAuthenticatedErrorStatus;
    /**
     * A DoorsStatus value even though its getter uses the is prefix. It is sent through the parcel
     * as an ordinal like the other enums.
     */
    private DoorsStatus hoodOpened;
    private EngineStatus engineStatus;
    /**
     * Instantiates a new Vehicle view.
     */
    public VehicleView() {

    }

    /**
     * Instantiates a new Vehicle view.
     *
     * @param model the model
     */
    public VehicleView(InternalVehicle model) {
        // Copies every field from the model by plain assignment, so object-valued fields refer to
        // whatever the model's getters return.
        communicationStatus = model.getCommunicationStatus();
        lockStatus = model.getLockStatus();
        calibrationStatus = model.getCalibrationStatus();
        mode = model.getMode();
        cidpu = model.getCidpu();
        // The cast requires the model's key to be a KeyMetaData or null. Any other VirtualKey
        // implementation throws ClassCastException here.
        virtualKey = (KeyMetaData) model.getVirtualKey();
        rssiAntennaOne= model.getRssiAntennaOne();
        rssiAntennaTwo= model.getRssiAntennaTwo();
        insyncData = model.getInsyncData();
        pinCodeRequested = model.isPinCodeRequested();
        onStartPosition = model.isOnStartPosition();
        around = model.isAround();
        doorsStatus = model.getDoorsStatus();
        ignitionState = model.getIgnitionState();
        trunkAjarStatus = model.getTrunkAjarStatus();
        trunkLockStatus = model.getTrunkLockStatus();
        keyFixed = model.isKeyFixed();
        frontLeftDoorStatus = model.getFrontLeftDoorStatus();
        frontRightDoorStatus = model.getFrontRightDoorStatus();
        rearLeftDoorStatus = model.getRearLeftDoorStatus();
        rearRightDoorStatus = model.getRearRightDoorStatus();
        frontLeftDoorLock = model.getFrontLeftDoorLock();
        frontRightDoorLock = model.getFrontRightDoorLock();
        rearLeftDoorLock = model.getRearLeftDoorLock();
        rearRightDoorLock = model.getRearRightDoorLock();
        customStatus1Enabled = model.isCustomStatus1Enabled();
        customStatus2Enabled = model.isCustomStatus2Enabled();
        customStatus3Enabled = model.isCustomStatus3Enabled();
        pairState = model.getPairState();
        lastCommandInfo = model.getLastCommandInfo();
        spPairedList = model.getSpPairedList();
        trxSynchronizationState = model.getTrxSynchronizationState();
        communicationProtocolVersion = model.getCommunicationProtocolVersion();
        trxInfo = model.getTrxInfo();
        diagnosticData = model.getDiagnosticData();
        welcomeDone = model.isWelcomeDone();
        preAuthenticatedErrorStatus = model.getPreAuthenticatedErrorStatus();
        hoodOpened = model.isHoodOpened();
        engineStatus = model.getEngineStatus();
    }

    /**
     * Instantiates a new Vehicle view from a parcel.
     */
    private VehicleView(Parcel in) {
        // Used only by CREATOR. All field restoration happens in readFromParcel.
        readFromParcel(in);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The Parcel carries no field
     * names, so adding, removing or reordering a line on one side only shifts every later value.
     * Example: the first readInt becomes communicationStatus and the second becomes lockStatus,
     * mirroring the first two writeInt calls. Being public, it can also refill an existing view in
     * place.
     */
    public void readFromParcel(Parcel in) {
        // get(int) turns the ordinal written by writeToParcel back into the enum constant.
        communicationStatus = CommunicationStatus.get(in.readInt());
        lockStatus = LockStatus.get(in.readInt());
        calibrationStatus = CalibrationStatus.get(in.readInt());
        mode = in.readString();
        cidpu = in.readString();
        // Each nested Parcelable is read with its own class's loader so the Parcel can instantiate
        // the stored type.
        virtualKey = in.readParcelable(KeyMetaData.class.getClassLoader());
        rssiAntennaOne = in.readFloat();
        rssiAntennaTwo = in.readFloat();
        insyncData = in.readParcelable(InsyncData.class.getClassLoader());
        // Booleans were written as one byte, 1 for true and 0 for false. Any non-zero byte reads
        // as true.
        pinCodeRequested = in.readByte() != 0;
        onStartPosition = in.readByte() != 0;
        around = in.readByte() != 0;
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
        customStatus1Enabled = in.readByte() != 0;
        customStatus2Enabled = in.readByte() != 0;
        customStatus3Enabled = in.readByte() != 0;
        pairState = PairState.get(in.readInt());
        lastCommandInfo = in.readParcelable(CommandInfo.class.getClassLoader());
        // Mirrors writeList in writeToParcel, at the same position in the sequence.
        spPairedList = in.readArrayList(byte[].class.getClassLoader());
        trxSynchronizationState = TrxSynchronizationState.get(in.readInt());
        communicationProtocolVersion = in.readString();
        trxInfo = in.readParcelable(TrxInfo.class.getClassLoader());
        diagnosticData = in.readParcelable(DiagnosticData.class.getClassLoader());
        welcomeDone = in.readByte() != 0;
        preAuthenticatedErrorStatus = in.readParcelable(InBlueLibError.class.getClassLoader());
        hoodOpened = DoorsStatus.get(in.readInt());
        engineStatus= EngineStatus.get(in.readInt());
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // The class is final, so this exact-class test behaves like instanceof apart from
        // rejecting null.
        if (other == null || other.getClass() != this.getClass()) {
            return false;
        }
        VehicleView otherVehicle = (VehicleView) other;
        // Strings are compared with TextUtils.equals, which treats two nulls as equal. Enums and
        // booleans are compared by identity or value, and trxInfo by reference. virtualKey, both
        // RSSI values, insyncData, lastCommandInfo, spPairedList, diagnosticData and
        // preAuthenticatedErrorStatus are not compared, so views that differ only in those are
        // equal.
        boolean differs = !TextUtils.equals(mode, otherVehicle.mode) ||
                !TextUtils.equals(cidpu, otherVehicle.cidpu) ||
                (calibrationStatus != otherVehicle.calibrationStatus) ||
                (lockStatus != otherVehicle.lockStatus) ||
                (communicationStatus != otherVehicle.communicationStatus) ||
                (pinCodeRequested != otherVehicle.pinCodeRequested) ||
                (ignitionState != otherVehicle.getIgnitionState()) ||
                (doorsStatus != otherVehicle.getDoorsStatus()) ||
                (trunkAjarStatus != otherVehicle.getTrunkAjarStatus()) ||
                (trunkLockStatus != otherVehicle.getTrunkLockStatus()) ||
                (keyFixed != otherVehicle.isKeyFixed()) ||
                (frontLeftDoorStatus  != otherVehicle.getFrontLeftDoorStatus()) ||
                (frontRightDoorStatus  != otherVehicle.getFrontRightDoorStatus()) ||
                (rearLeftDoorStatus  != otherVehicle.getRearLeftDoorStatus()) ||
                (rearRightDoorStatus  != otherVehicle.getRearRightDoorStatus()) ||
                (frontLeftDoorLock != otherVehicle.getFrontLeftDoorLock()) ||
                (frontRightDoorLock != otherVehicle.getFrontRightDoorLock()) ||
                (rearLeftDoorLock != otherVehicle.getRearLeftDoorLock()) ||
                (rearRightDoorLock != otherVehicle.getRearRightDoorLock()) ||
                (onStartPosition != otherVehicle.onStartPosition) ||
                (around != otherVehicle.around) ||
                (customStatus1Enabled != otherVehicle.customStatus1Enabled) ||
                (customStatus2Enabled != otherVehicle.customStatus2Enabled) ||
                (customStatus3Enabled != otherVehicle.customStatus3Enabled) ||
                (pairState != otherVehicle.getPairState()) ||
                (trxSynchronizationState != otherVehicle.getTrxSynchronizationState()) ||
                !TextUtils.equals(communicationProtocolVersion, otherVehicle.getCommunicationProtocolVersion()) ||
                (trxInfo != otherVehicle.getTrxInfo()) ||
                (welcomeDone != otherVehicle.isWelcomeDone()) ||
                (hoodOpened != otherVehicle.isHoodOpened()) ||
                (engineStatus != otherVehicle.getEngineStatus());
        return !differs;
    }

    @Override
    public int hashCode() {
        // Built only from mode and cidpu, both of which equals requires to match, so equal views
        // hash alike. Example: with a null mode the first step gives 0, and the result is 31 times
        // 0 plus cidpu's hash, which is just cidpu's hash.
        int result = mode != null ? mode.hashCode() : 0;
        result = 31 * result + (cidpu != null ? cidpu.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Every enum field must be non-null here, because ordinal() is called on each one and
        // throws NullPointerException on null. Ordinals tie the format to each enum's declaration
        // order, so reordering an enum's constants changes what readFromParcel restores.
        out.writeInt(communicationStatus.ordinal());
        out.writeInt(lockStatus.ordinal());
        out.writeInt(calibrationStatus.ordinal());
        out.writeString(mode);
        out.writeString(cidpu);
        out.writeParcelable(virtualKey, flags);
        out.writeFloat(rssiAntennaOne);
        out.writeFloat(rssiAntennaTwo);
        out.writeParcelable(insyncData, flags);
        out.writeByte((byte) (pinCodeRequested ? 1 : 0));
        out.writeByte((byte) (onStartPosition ? 1 : 0));
        out.writeByte((byte) (around ? 1 : 0));
        out.writeInt(doorsStatus.ordinal());
        out.writeInt(ignitionState.ordinal());
        out.writeInt(trunkAjarStatus.ordinal());
        out.writeInt(trunkLockStatus.ordinal());
        // Same 1 and 0 encoding as the ternary casts above, written as hex literals.
        out.writeByte(keyFixed ? (byte) 0x01 : (byte) 0x00);
        out.writeInt(frontLeftDoorStatus.ordinal());
        out.writeInt(frontRightDoorStatus.ordinal());
        out.writeInt(rearLeftDoorStatus.ordinal());
        out.writeInt(rearRightDoorStatus.ordinal());
        out.writeInt(frontLeftDoorLock.ordinal());
        out.writeInt(frontRightDoorLock.ordinal());
        out.writeInt(rearLeftDoorLock.ordinal());
        out.writeInt(rearRightDoorLock.ordinal());
        out.writeByte((byte) (customStatus1Enabled ? 1 : 0));
        out.writeByte((byte) (customStatus2Enabled ? 1 : 0));
        out.writeByte((byte) (customStatus3Enabled ? 1 : 0));
        out.writeInt(pairState.ordinal());
        out.writeParcelable(lastCommandInfo, flags);
        // Paired with readArrayList in readFromParcel, which expects the list at this exact
        // position.
        out.writeList(spPairedList);
        out.writeInt(trxSynchronizationState.ordinal());
        out.writeString(communicationProtocolVersion);
        out.writeParcelable(trxInfo, flags);
        out.writeParcelable(diagnosticData, flags);
        out.writeByte( welcomeDone ? (byte) 0x01 : (byte) 0x00);
        out.writeParcelable(preAuthenticatedErrorStatus, flags);
        out.writeInt(hoodOpened.ordinal());
        out.writeInt(engineStatus.ordinal());
    }

    /**
     * Android's Parcelable mechanism looks up this static field by name to rebuild views.
     * createFromParcel delegates to the private constructor, and newArray only allocates an array
     * of nulls.
     */
    public static final Parcelable.Creator<VehicleView> CREATOR = new Parcelable.Creator<VehicleView>() {
        @Override
        public VehicleView createFromParcel(Parcel in) {
            return new VehicleView(in);
        }

        @Override
        public VehicleView[] newArray(int size) {
            return new VehicleView[size];
        }
    };

    @Override
    public CalibrationStatus getCalibrationStatus() {
        return calibrationStatus;
    }

    @Override
    public String getCidpu() {
        return cidpu;
    }

    @Override
    public String getCommunicationProtocolVersion() {
        return communicationProtocolVersion;
    }

    @Override
    public CommunicationStatus getCommunicationStatus() {
        return communicationStatus;
    }

    @Override
    public DiagnosticData getDiagnosticData() {
        return this.diagnosticData;
    }

    @Override
    public DoorsStatus getDoorsStatus() {
        return doorsStatus;
    }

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
        return lockStatus;
    }

    @Override
    public String getMode() {
        return mode;
    }

    @Override
    public PairState getPairState() {
        return this.pairState;
    }

    @Override
    public InBlueLibError getPreAuthenticatedErrorStatus() {
        return this.preAuthenticatedErrorStatus;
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

    @Override
    public float getRssiAntennaOne() {
        return rssiAntennaOne;
    }

    @Override
    public float getRssiAntennaTwo() {
        return rssiAntennaTwo;
    }

    /**
     * Returns the stored list itself. Changes a caller makes show up in this view and in the next
     * writeToParcel.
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

    /**
     * Returned as stored. equals compares this same reference.
     */
    @Override
    public TrxInfo getTrxInfo() {
        return this.trxInfo;
    }

    @Override
    public TrxSynchronizationState getTrxSynchronizationState() {
        return this.trxSynchronizationState;
    }

    /**
     * Returns the KeyMetaData held in the field under its VirtualKey interface type.
     */
    @Override
    public VirtualKey getVirtualKey() {
        return virtualKey;
    }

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
     * Returns a DoorsStatus rather than a boolean. It can be null on a view built with the
     * no-argument constructor.
     */
    @Override
    public DoorsStatus isHoodOpened() {
        return hoodOpened;
    }

    @Override
    public boolean isKeyFixed() {
        return keyFixed;
    }

    @Override
    public boolean isOnStartPosition() {
        return onStartPosition;
    }

    @Override
    public boolean isPinCodeRequested() {
        // Taken from the model or the parcel at snapshot time, and compared in equals.
        return pinCodeRequested;
    }

    @Override
    public boolean isWelcomeDone() {
        // Restored from the byte that follows diagnosticData in the parcel, and compared in
        // equals.
        return welcomeDone;
    }
}
