/*
 * Immutable snapshot of vehicle status values (lock, ignition, engine, door and panel flags,
 * levels, tire pressures, distances, position) that can cross process boundaries as an Android
 * Parcelable. Instances come either from Builder, whose setters fill a mutable copy of every field
 * before build() copies them into a new object, or from CREATOR, which reads them back in the
 * exact order writeToParcel wrote them. The built object only exposes getters, so changing a value
 * means building a new instance.
 */
package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class InsyncData implements Parcelable {
    /**
     * Required by the Parcelable contract. createFromParcel delegates to the protected Parcel
     * constructor, which holds the read order.
     */
    public static final Parcelable.Creator<InsyncData> CREATOR = new Parcelable.Creator<InsyncData>() {
        public InsyncData createFromParcel(Parcel source) {
            return new InsyncData(source);
        }

        public InsyncData[] newArray(int size) {
            return new InsyncData[size];
        }
    };
    /**
     * Declared first but travels 18th in the parcel, after the four tire pressures; declaration
     * order and parcel order are independent.
     */
    private long distanceToNextMaintenanceService;
    private boolean locked;
    private boolean ignitionOn;
    private boolean engineRunning;
    private long batteryLevel;
    private boolean serviceIndicatorSet;
    private boolean frontLeftDoorOpened;
    private boolean frontRightDoorOpened;
    private boolean rearLeftDoorOpened;
    private boolean rearRightDoorOpened;
    private boolean trunkOpened;
    private boolean hoodOpened;
    private boolean rearWindowOpened;
    private float fuelLevel;
    private float tireFrontLeftPressure;
    private float tireFrontRightPressure;
    private float tireRearLeftPressure;
    private float tireRearRightPressure;
    private long totalDistanceDriven;
    private float latitude;
    private float longitude;

    /**
     * Reads the 21 values in the same sequence writeToParcel writes them. A Parcel is positional
     * and has no field names, so any change to one method must be mirrored in the other, or every
     * later value is misread (for example a float read where a long was written).
     */
    protected InsyncData(Parcel in) {
        // Booleans travel as single bytes, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        this.locked = in.readByte() != 0;
        this.ignitionOn = in.readByte() != 0;
        this.engineRunning = in.readByte() != 0;
        // batteryLevel is a long sitting between the third and fourth flags. Reading it as a byte
        // would shift every field that follows.
        this.batteryLevel = in.readLong();
        this.serviceIndicatorSet = in.readByte() != 0;
        this.frontLeftDoorOpened = in.readByte() != 0;
        this.frontRightDoorOpened = in.readByte() != 0;
        this.rearLeftDoorOpened = in.readByte() != 0;
        this.rearRightDoorOpened = in.readByte() != 0;
        this.trunkOpened = in.readByte() != 0;
        this.hoodOpened = in.readByte() != 0;
        this.rearWindowOpened = in.readByte() != 0;
        // Five floats follow: fuel level, then the tire pressures front-left, front-right,
        // rear-left and rear-right.
        this.fuelLevel = in.readFloat();
        this.tireFrontLeftPressure = in.readFloat();
        this.tireFrontRightPressure = in.readFloat();
        this.tireRearLeftPressure = in.readFloat();
        this.tireRearRightPressure = in.readFloat();
        // The two distance longs come before the coordinates, matching writeToParcel.
        this.distanceToNextMaintenanceService = in.readLong();
        this.totalDistanceDriven = in.readLong();
        this.latitude = in.readFloat();
        this.longitude = in.readFloat();
    }

    /**
     * Copies each Builder value into this instance. All of them are primitives, so later changes
     * to the same Builder do not reach an already built object.
     */
    private InsyncData(Builder builder) {
        this.distanceToNextMaintenanceService = builder.distanceToNextMaintenanceService;
        this.locked = builder.locked;
        this.ignitionOn = builder.ignitionOn;
        this.engineRunning = builder.engineRunning;
        this.batteryLevel = builder.batteryLevel;
        this.serviceIndicatorSet = builder.serviceIndicatorSet;
        this.frontLeftDoorOpened = builder.frontLeftDoorOpened;
        this.frontRightDoorOpened = builder.frontRightDoorOpened;
        this.rearLeftDoorOpened = builder.rearLeftDoorOpened;
        this.rearRightDoorOpened = builder.rearRightDoorOpened;
        this.trunkOpened = builder.trunkOpened;
        this.hoodOpened = builder.hoodOpened;
        this.rearWindowOpened = builder.rearWindowOpened;
        this.fuelLevel = builder.fuelLevel;
        this.tireFrontLeftPressure = builder.tireFrontLeftPressure;
        this.tireFrontRightPressure = builder.tireFrontRightPressure;
        this.tireRearLeftPressure = builder.tireRearLeftPressure;
        this.tireRearRightPressure = builder.tireRearRightPressure;
        this.totalDistanceDriven = builder.totalDistanceDriven;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
    }

    /**
     * No file descriptors are written, so the contents mask is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return battery level
     */
    public long getBatteryLevel() {
        // Returns the value given to Builder.setBatteryLevel or read from a parcel, or 0 if the
        // setter was never called.
        return this.batteryLevel;
    }

    /**
     * @return distance to next maintenance service
     */
    public long getDistanceToNextMaintenanceService() {
        return this.distanceToNextMaintenanceService;
    }

    /**
     * @return fuel level
     */
    public float getFuelLevel() {
        return this.fuelLevel;
    }

    /**
     * @return latitude coordinate
     */
    public float getLatitude() {
        // Stored as a float, so a coordinate keeps only about seven significant digits; it is 0 if
        // never set.
        return this.latitude;
    }

    /**
     * @return longitude coordinate
     */
    public float getLongitude() {
        return this.longitude;
    }

    /**
     * @return front left tire pressure
     */
    public float getTireFrontLeftPressure() {
        return this.tireFrontLeftPressure;
    }

    /**
     * @return front right tire pressure
     */
    public float getTireFrontRightPressure() {
        return this.tireFrontRightPressure;
    }

    /**
     * @return rear left tire pressure
     */
    public float getTireRearLeftPressure() {
        return this.tireRearLeftPressure;
    }

    /**
     * @return rear right tire pressure
     */
    public float getTireRearRightPressure() {
        return this.tireRearRightPressure;
    }

    /**
     * @return total distance driven
     */
    public long getTotalDistanceDriven() {
        return this.totalDistanceDriven;
    }

    /**
     * @return true if engine is running, false otherwise
     */
    public boolean isEngineRunning() {
        return this.engineRunning;
    }

    /**
     * @return true if front left door is opened, false otherwise
     */
    public boolean isFrontLeftDoorOpened() {
        return this.frontLeftDoorOpened;
    }

    /**
     * @return true if front right door is opened, false otherwise
     */
    public boolean isFrontRightDoorOpened() {
        return this.frontRightDoorOpened;
    }

    /**
     * @return true if hood is opened, false otherwise
     */
    public boolean isHoodOpened() {
        return this.hoodOpened;
    }

    /**
     * @return true if ignition is ON, false otherwise
     */
    public boolean isIgnitionON() {
        // Backed by ignitionOn, which Builder.setIgnitionStatus fills.
        return this.ignitionOn;
    }

    /**
     * @return true if vehicle is locked, false otherwise
     */
    public boolean isLocked() {
        // Backed by locked, which Builder.setLockStatus fills.
        return this.locked;
    }

    /**
     * @return true if rear left door is opened, false otherwise
     */
    public boolean isRearLeftDoorOpened() {
        return this.rearLeftDoorOpened;
    }

    /**
     * @return true if rear right door is opened, false otherwise
     */
    public boolean isRearRightDoorOpened() {
        return this.rearRightDoorOpened;
    }

    /**
     * @return true if rear window is opened, false otherwise
     */
    public boolean isRearWindowOpened() {
        return this.rearWindowOpened;
    }

    /**
     * @return true if maintenance service indicator is set, false otherwise
     */
    public boolean isServiceIndicatorSet() {
        // Backed by serviceIndicatorSet, which Builder.setServiceStatus fills.
        return this.serviceIndicatorSet;
    }

    /**
     * @return true if trunk is opened, false otherwise
     */
    public boolean isTrunkOpened() {
        return this.trunkOpened;
    }

    @Override
    public String toString() {
        // The labels differ from field and getter names (lockStatus for locked, ignitionStatus for
        // ignitionOn, maintenanceServiceStatus for serviceIndicatorSet, and ...State for the door,
        // trunk, hood and window flags) and largely follow the Builder setter names, which matters
        // when searching logs.
        return "InsyncData{" +
                "distanceToNextMaintenanceService=" + distanceToNextMaintenanceService +
                ", lockStatus=" + locked +
                ", ignitionStatus=" + ignitionOn +
                ", isEngineRunning=" + engineRunning +
                ", batteryLevel=" + batteryLevel +
                ", maintenanceServiceStatus=" + serviceIndicatorSet +
                ", frontLeftDoorState=" + frontLeftDoorOpened +
                ", frontRightDoorState=" + frontRightDoorOpened +
                ", rearLeftDoorState=" + rearLeftDoorOpened +
                ", rearRightDoorState=" + rearRightDoorOpened +
                ", trunkState=" + trunkOpened +
                ", hoodState=" + hoodOpened +
                ", rearWindowState=" + rearWindowOpened +
                ", fuelLevel=" + fuelLevel +
                ", tireFrontLeftPressure=" + tireFrontLeftPressure +
                ", tireFrontRightPressure=" + tireFrontRightPressure +
                ", tireRearLeftPressure=" + tireRearLeftPressure +
                ", tireRearRightPressure=" + tireRearRightPressure +
                ", totalDistanceDriven=" + totalDistanceDriven +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

    /**
     * Writes the fixed sequence the Parcel constructor reads back: 3 flags, batteryLevel, 8 flags,
     * 5 floats, 2 longs, then 2 floats.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes byte 1 or 0; for example locked=true and ignitionOn=false write 1
        // then 0.
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.ignitionOn ? (byte) 1 : (byte) 0);
        dest.writeByte(this.engineRunning ? (byte) 1 : (byte) 0);
        dest.writeLong(this.batteryLevel);
        dest.writeByte(this.serviceIndicatorSet ? (byte) 1 : (byte) 0);
        dest.writeByte(this.frontLeftDoorOpened ? (byte) 1 : (byte) 0);
        dest.writeByte(this.frontRightDoorOpened ? (byte) 1 : (byte) 0);
        dest.writeByte(this.rearLeftDoorOpened ? (byte) 1 : (byte) 0);
        dest.writeByte(this.rearRightDoorOpened ? (byte) 1 : (byte) 0);
        dest.writeByte(this.trunkOpened ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hoodOpened ? (byte) 1 : (byte) 0);
        dest.writeByte(this.rearWindowOpened ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.fuelLevel);
        dest.writeFloat(this.tireFrontLeftPressure);
        dest.writeFloat(this.tireFrontRightPressure);
        dest.writeFloat(this.tireRearLeftPressure);
        dest.writeFloat(this.tireRearRightPressure);
        dest.writeLong(this.distanceToNextMaintenanceService);
        dest.writeLong(this.totalDistanceDriven);
        dest.writeFloat(this.latitude);
        dest.writeFloat(this.longitude);
    }

    /**
     * Mutable staging object. Any field left unset keeps its Java default (false, 0 or 0.0f), and
     * build() can be called repeatedly, each time producing a separate InsyncData from the current
     * values.
     */
    public static final class Builder {
        private boolean locked;
        private boolean ignitionOn;
        private boolean engineRunning;
        private long batteryLevel;
        private boolean serviceIndicatorSet;

        private boolean frontLeftDoorOpened;
        private boolean frontRightDoorOpened;
        private boolean rearLeftDoorOpened;
        private boolean rearRightDoorOpened;
        private boolean trunkOpened;
        private boolean hoodOpened;
        private boolean rearWindowOpened;

        private float fuelLevel;

        private float tireFrontLeftPressure;
        private float tireFrontRightPressure;
        private float tireRearLeftPressure;
        private float tireRearRightPressure;

        private long distanceToNextMaintenanceService;
        private long totalDistanceDriven;
        private float latitude;
        private float longitude;

        private DiagnosticData diagnosticData;

        /**
         * Passes this builder to the private constructor, which copies the values; the builder
         * stays usable afterwards.
         */
        public InsyncData build() {
            return new InsyncData(this);
        }

        /**
         * Every setter returns this so calls chain, for example new
         * Builder().setLockStatus(true).setFuelLevel(0.5f).build().
         */
        public Builder setBatteryLevel(long batteryLevel) {
            this.batteryLevel = batteryLevel;
            return this;
        }

        public Builder setDistanceToNextMaintenanceService(long distanceToNextMaintenanceService) {
            this.distanceToNextMaintenanceService = distanceToNextMaintenanceService;
            return this;
        }

        public Builder setEngineRunning(boolean engineRunning) {
            this.engineRunning = engineRunning;
            return this;
        }

        /**
         * The value given to a ...State setter is what the matching isXxxOpened getter returns, so
         * true means opened.
         */
        public Builder setFrontLeftDoorState(boolean frontLeftDoorState) {
            this.frontLeftDoorOpened = frontLeftDoorState;
            return this;
        }

        public Builder setFrontRightDoorState(boolean frontRightDoorState) {
            this.frontRightDoorOpened = frontRightDoorState;
            return this;
        }

        /**
         * No range check is made, so negative or NaN values pass unchanged into the built object
         * and the parcel.
         */
        public Builder setFuelLevel(float fuelLevel) {
            this.fuelLevel = fuelLevel;
            return this;
        }

        public Builder setHoodState(boolean hoodState) {
            this.hoodOpened = hoodState;
            return this;
        }

        public Builder setIgnitionStatus(boolean ignitionStatus) {
            this.ignitionOn = ignitionStatus;
            return this;
        }

        public Builder setLatitude(float latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLockStatus(boolean lockStatus) {
            this.locked = lockStatus;
            return this;
        }

        public Builder setLongitude(float longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRearLeftDoorState(boolean rearLeftDoorState) {
            this.rearLeftDoorOpened = rearLeftDoorState;
            return this;
        }

        public Builder setRearRightDoorState(boolean rearRightDoorState) {
            this.rearRightDoorOpened = rearRightDoorState;
            return this;
        }

        public Builder setRearWindowState(boolean rearWindowState) {
            this.rearWindowOpened = rearWindowState;
            return this;
        }

        public Builder setServiceStatus(boolean serviceStatus) {
            this.serviceIndicatorSet = serviceStatus;
            return this;
        }

        /**
         * Tire pressures are stored as given, with no conversion or check.
         */
        public Builder setTireFrontLeftPressure(float tireFrontLeftPressure) {
            this.tireFrontLeftPressure = tireFrontLeftPressure;
            return this;
        }

        public Builder setTireFrontRightPressure(float tireFrontRightPressure) {
            this.tireFrontRightPressure = tireFrontRightPressure;
            return this;
        }

        public Builder setTireRearLeftPressure(float tireRearLeftPressure) {
            this.tireRearLeftPressure = tireRearLeftPressure;
            return this;
        }

        public Builder setTireRearRightPressure(float tireRearRightPressure) {
            this.tireRearRightPressure = tireRearRightPressure;
            return this;
        }

        public Builder setTotalDistanceDriven(long totalDistanceDriven) {
            this.totalDistanceDriven = totalDistanceDriven;
            return this;
        }

        public Builder setTrunkState(boolean trunkState) {
            this.trunkOpened = trunkState;
            return this;
        }
    }
}
