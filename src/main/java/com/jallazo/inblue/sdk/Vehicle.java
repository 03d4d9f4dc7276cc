package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.lib.InBlueLibError;

import java.util.ArrayList;

/**
 * Generic interface of a connected vehicle.
 * Provides:
 * - state of vehicle (locked / unlocked, doors status, etc...)
 * - miscellaneous information (lastCommandInfo, rssi values, etc...)
 *
 */
public interface Vehicle extends Parcelable {

    /**
     * Indicates if the key is fixed.
     *
     * @return true if the key is fixed, false otherwise
     */
    boolean isKeyFixed();

    /**
     * Retrieves the current Ignition status.
     *
     * @return the current Ignition status
     */
    IgnitionState getIgnitionState();

    /**
     * Gets the virtual key.
     *
     * @return the virtual key
     */
    VirtualKey getVirtualKey();

    /**
     * Gets the communication status.
     *
     * @return the communication status
     */
    CommunicationStatus getCommunicationStatus();

    /**
     * Gets the lock status.
     *
     * @return the lock status
     */
    LockStatus getLockStatus();

    /**
     * Gets the front left door lock status.
     *
     * @return the front left door lock status
     */
    LockStatus getFrontLeftDoorLock();

    /**
     * Gets the front right door lock status.
     *
     * @return the front right door lock status
     */
    LockStatus getFrontRightDoorLock();

    /**
     * Gets the rear left door lock status.
     *
     * @return the rear left door lock status
     */
    LockStatus getRearLeftDoorLock();

    /**
     * Gets the rear right door lock status.
     *
     * @return the rear right door lock status
     */
    LockStatus getRearRightDoorLock();

    /**
     * Gets the trunk lock status.
     *
     * @return the trunk lock status
     */
    LockStatus getTrunkLockStatus();

    /**
     * Gets the doors status of all car doors.
     *
     * @return the doors status
     */
    DoorsStatus getDoorsStatus();

    /**
     * Gets the front left door status.
     *
     * @return the front left door status
     */
    DoorsStatus getFrontLeftDoorStatus();

    /**
     * Gets the front right door status.
     *
     * @return the front right door status
     */
    DoorsStatus getFrontRightDoorStatus();

    /**
     * Gets the rear left door status.
     *
     * @return the rear left door status
     */
    DoorsStatus getRearLeftDoorStatus();

    /**
     * Gets the rear right door status.
     *
     * @return the rear right door status
     */
    DoorsStatus getRearRightDoorStatus();

    /**
     * Indicates the latest result of the calibration
     *
     * @return calibration status
     */
    CalibrationStatus getCalibrationStatus();

    /**
     * Indicates if the hood is opened.
     *
     * @return Opened or Closed depending on whether it is opened
     */
    DoorsStatus isHoodOpened();

    /**
     * Gets the trunk ajar status.
     *
     * @return the trunk ajar status
     */
    DoorsStatus getTrunkAjarStatus();

    /**
     * Indicates if on start position
     *
     * @return true if on start position
     */
    boolean isOnStartPosition();

    /**
     * Indicates if the phone is around the vehicle.
     *
     * @return true if around the vehicle
     */
    boolean isAround();

    /**
     * Indicates the last pairing status.
     *
     * @return pairing status
     */
    PairState getPairState();

    /**
     * Gets the pre-authenticated error status.
     *
     * @return the pre-authenticated error status
     */
    InBlueLibError getPreAuthenticatedErrorStatus();

    /**
     * Gets the RSSI value of the first antenna.
     *
     * @return the RSSI value of the first antenna
     */
    @Deprecated
    float getRssiAntennaOne();

    /**
     * Gets the RSSI value of the second antenna.
     *
     * @return the RSSI value of the second antenna
     */

    @Deprecated
    float getRssiAntennaTwo();

    /**
     * Gets informations about the last command response.
     *
     * @return the last command info
     */
    CommandInfo getLastCommandInfo();

    /**
     * Gest the InSync data.
     *
     * @return the InSync data
     */
    InsyncData getInsyncData();

    /**
     * Gets the diagnostic data.
     *
     * @return the diagnostic data
     */
    DiagnosticData getDiagnosticData();

    /**
     * Gets the trx information.
     *
     * @return the trx information
     */
    TrxInfo getTrxInfo();

    /**
     * Gets the trx synchronization state.
     *
     * @return the trx synchronization state
     */
    TrxSynchronizationState getTrxSynchronizationState();

    /**
     * Gets the engine status.
     *
     * @return the engine status
     */
    EngineStatus getEngineStatus();

    /**
     * Gets custom status 1.
     *
     * @return true if activated, false otherwise
     */
    boolean isCustomStatus1Enabled();

    /**
     * Gets custom status 2.
     *
     * @return true if activated, false otherwise
     */
    boolean isCustomStatus2Enabled();

    /**
     * Gets custom status 3.
     *
     * @return true if activated, false otherwise
     */
    boolean isCustomStatus3Enabled();

    /**
     * Gets the communication protocol version.
     *
     * @return the communication protocol version
     */
    String getCommunicationProtocolVersion();

    /**
     * Indicates if <code>WELCOME</code> Command has been done.
     *
     * @return true if the welcome has been done, false otherwise
     */
    boolean isWelcomeDone();

    /**
     * Indicates if the pin is requested.
     *
     * @return true if the pin is requested, false otherwise
     */
    boolean isPinCodeRequested();

    /**
     * Gets CIDPU.
     *
     * @return the CIDPU
     */
    String getCidpu();

    /**
     * Gets the mode.
     *
     * @return the mode
     */
    public String getMode();

    /**
     * Gets the paired list to an {@link ArrayList}
     *
     * @return the paired list
     */
    ArrayList<byte[]> getSpPairedList();

    /**
     * Ordinal-indexed like the other enums here. PAIRED=0, NOT_PAIRED=1, UNKNOWN=2, so new
     * constants go at the end or stored indexes change meaning.
     */
    enum PairState {
        PAIRED,
        NOT_PAIRED,
        UNKNOWN;

        /**
         * Maps an index back to its constant. Any index outside 0..length-1, including negative
         * ones, yields null rather than UNKNOWN, so callers must handle null.
         */
        public static PairState get(int index) {
            if (index >= 0 && index < PairState.values().length) {
                return PairState.values()[index];
            }

            return null;
        }
    }

    /**
     * States of the communication done in this way:
     * <ul>
     * <li> <code>NOT_IN_RANGE</code> : the vehicle is not detectable</li>
     * <li> <code>IN_RANGE</code> : the vehicle is in range</li>
     * <li> <code>CONNECTING</code> : the vehicle is connecting</li>
     * <li> <code>CONNECTED</code> : the vehicle is connected</li>
     * <li> <code>DISCONNECTING</code> : the vehicle is disconnecting</li>
     * </ul>
     */
    enum CommunicationStatus {
        /**
         * The vehicle is not detectable.
         */
        NOT_IN_RANGE,
        /**
         * The vehicle is detectable.
         */
        IN_RANGE,
        /**
         * The vehicle is connecting.
         */
        CONNECTING,
        /**
         * The vehicle is connected.
         */
        CONNECTED,

        DISCONNECTING,

        UNAVAILABLE;

        /**
         * Valid indexes run from 0 (NOT_IN_RANGE) to 5 (UNAVAILABLE). Anything else returns null.
         */
        public static CommunicationStatus get(int index) {
            if (index >= 0 && index < CommunicationStatus.values().length) {
                return CommunicationStatus.values()[index];
            }

            return null;
        }
    }

    /**
     * States of the lock/unlock vehicle commands:
     * <ul>
     * <li> <code>LOCKED</code> : every door is locked</li>
     * <li> <code>UNLOCKED</code> : every door is unlocked</li>
     * <li> <code>UNKNOWN</code> : default state</li>
     * </ul>
     */

    enum LockStatus {
        /**
         * Every doors are locked.
         */
        LOCKED,
        /**
         * Every doors are unlocked.
         */
        UNLOCKED,
        /**
         * Default state while no information is retrieved.
         */
        UNKNOWN;

        /**
         * 0=LOCKED, 1=UNLOCKED, 2=UNKNOWN. An out-of-range index gives null, not UNKNOWN.
         */
        public static LockStatus get(int index) {
            if (index >= 0 && index < LockStatus.values().length) {
                return LockStatus.values()[index];
            }

            return null;
        }
    }

    /**
     * Open / closed state of a door
     *
     * @see LockStatus
     */
    enum DoorsStatus {
        OPEN,
        CLOSED,
        UNKNOWN;

        /**
         * 0=OPEN, 1=CLOSED, 2=UNKNOWN. Out-of-range gives null.
         */
        public static DoorsStatus get(int index) {
            if (index >= 0 && index < DoorsStatus.values().length) {
                return DoorsStatus.values()[index];
            }

            return null;
        }
    }

    /**
     * Calibration status values
     */
    enum CalibrationStatus {
        NOT_DONE,
        DONE,
        IN_PROGRESS,
        NOT_POSSIBLE,
        UNKNOWN;

        /**
         * Index 0..4 in declaration order. Any other value gives null.
         */
        public static CalibrationStatus get(int index) {
            if (index >= 0 && index < CalibrationStatus.values().length) {
                return CalibrationStatus.values()[index];
            }

            return null;
        }
    }

    /**
     * Ignition information
     */
    enum IgnitionState {
        IGN_ON,
        IGN_OFF,
        UNKNOWN;

        /**
         * 0=IGN_ON, 1=IGN_OFF, 2=UNKNOWN. Out-of-range gives null.
         */
        public static IgnitionState get(int index) {
            if (index >= 0 && index < IgnitionState.values().length) {
                return IgnitionState.values()[index];
            }

            return null;
        }
    }

    /**
     * Trx synchronisation state
     */

    enum TrxSynchronizationState {
        NOT_SYNCHRONIZING,
        TRX_ASK_FOR_SYNCHRONIZATION,
        SEARCHING_NETWORK,
        NETWORK_FOUND,
        SYNCHRONIZATION_STARTED,
        RETRIEVING_DATAS_FROM_SERVER,
        RETRIEVING_DATAS_FROM_SERVER_DONE,
        SENDING_DATAS_TO_TRX,
        SYNCHRONIZATION_DONE,
        SYNCHRONIZATION_INTERRUPTED;

        /**
         * The ten states are indexed 0..9 in the order listed. Reordering them changes what every
         * stored index decodes to.
         */
        public static TrxSynchronizationState get(int index) {
            if (index >= 0 && index < TrxSynchronizationState.values().length) {
                return TrxSynchronizationState.values()[index];
            }

            return null;
        }
    }

    /**
     * Engine status of the vehicle
     */

    enum EngineStatus implements Parcelable {
        /**
         * Each constant carries two numbers, the ordinal used by get() and parcels, and the byte
         * code used by fromByte()/toByte(). They differ for UNKNOWN, whose ordinal is 3 and whose
         * code is 0xFF.
         */
        STOPPED((byte) 0x00),
        CRANKING((byte) 0x01),
        RUNNING((byte) 0x02),
        UNKNOWN((byte) 0xFF);

        // Parcelled as the ordinal
        public static final Parcelable.Creator<EngineStatus> CREATOR = new Parcelable.Creator<EngineStatus>() {
            @Override
            public EngineStatus createFromParcel(Parcel parcel) {
                // Reads back the ordinal written by writeToParcel. An unrecognised int yields
                // null, and the round trip holds only while the declaration order is unchanged.
                return EngineStatus.get(parcel.readInt());
            }

            @Override
            public EngineStatus[] newArray(int size) {
                return new EngineStatus[size];
            }
        };

        /**
         * Decodes by ordinal, not by code. get(3) is UNKNOWN, while get(255) and get(-1) are null.
         */
        public static EngineStatus get(int index) {
            if (index >= 0 && index < EngineStatus.values().length) {
                return EngineStatus.values()[index];
            }

            return null;
        }

        /**
         * Decodes the wire code. Every value other than 0, 1 or 2 maps to UNKNOWN, so (byte) 0xFF,
         * which is -1, round-trips through toByte() to UNKNOWN.
         */
        public static EngineStatus fromByte(byte value) {
            switch (value) {
                case 0:
                    return STOPPED;
                case 1:
                    return CRANKING;
                case 2:
                    return RUNNING;
                default:
                    return UNKNOWN;
            }
        }

        private byte code;

        EngineStatus(byte code) {
            this.code = code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public byte toByte() {
            return code;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Writes the ordinal, not the byte code, so a parcelled UNKNOWN is the int 3, not
            // 0xFF.
            parcel.writeInt(ordinal());
        }
    }

    /**
     * Vehicle model enum
     *
     */
    enum InBlueLibVehicleModel {
        NL_3A,
        NL_3B,
        NL_5;

        /**
         * Index 0..2 in declaration order. Any other value gives null.
         */
        public static InBlueLibVehicleModel get(int index) {
            if (index >= 0 && index < InBlueLibVehicleModel.values().length) {
                return InBlueLibVehicleModel.values()[index];
            }
            return null;
        }
    }


    /**
     * Timing of the last command: whether it was answered, the response time, and the start and
     * end timestamps.
     */
    class CommandInfo implements Parcelable {
        public static final Parcelable.Creator<CommandInfo> CREATOR = new Parcelable.Creator<CommandInfo>() {
            @Override
            public CommandInfo createFromParcel(Parcel parcel) {
                return new CommandInfo(parcel);
            }

            @Override
            public CommandInfo[] newArray(int size) {
                return new CommandInfo[size];
            }
        };

        private boolean responded = false;
        /**
         * Both constructors overwrite these initial values, so -1.0f survives only if a caller
         * passes it.
         */
        private float responseTime = -1.0f;
        private long timestampStart;
        private long timestampEnd;

        /**
         * Field read order must mirror writeToParcel exactly (int, float, long, long), or every
         * later field is misread.
         */
        protected CommandInfo(Parcel parcel) {
            this.responded = parcel.readInt() != 0;
            this.responseTime = parcel.readFloat();
            this.timestampStart = parcel.readLong();
            this.timestampEnd = parcel.readLong();
        }

        public CommandInfo(boolean responded, float responseTime, long timestampStart, long timestampEnd) {
            this.responded = responded;
            this.responseTime = responseTime;
            this.timestampStart = timestampStart;
            this.timestampEnd = timestampEnd;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public long getTimestampEnd() {
            return timestampEnd;
        }

        public long getTimestampStart() {
            return timestampStart;
        }

        public float getResponseTime() {
            return responseTime;
        }

        public boolean isResponded() {
            return responded;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // Uses an exact class match, so an instance of a subclass never equals a plain
            // CommandInfo.
            if (o == null || o.getClass() != getClass()) {
                return false;
            }

            CommandInfo that = (CommandInfo) o;
            // Equal only when all four fields match. Floats are compared with !=, so a NaN
            // responseTime never matches another instance.
            return !(
                    this.responded != that.isResponded() ||
                            this.responseTime != that.getResponseTime() ||
                            this.timestampStart != that.getTimestampStart() ||
                            this.timestampEnd != that.getTimestampEnd()
            );
        }

        @Override
        public String toString() {
            return "responded= " + this.responded +
                    ", responseTime= " + this.responseTime +
                    ", start= " + this.timestampStart +
                    ", end= " + this.timestampEnd;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The boolean travels as an int, 1 or 0. The constructor treats any non-zero value as
            // true.
            parcel.writeInt(responded ? 1 : 0);
            parcel.writeFloat(responseTime);
            parcel.writeLong(timestampStart);
            parcel.writeLong(timestampEnd);
        }
    }
}
