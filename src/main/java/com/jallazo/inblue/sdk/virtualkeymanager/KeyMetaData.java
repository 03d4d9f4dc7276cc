/*
 * Holds a virtual key's metadata: a Cidpu, three dates and a permission bit mask. It is built
 * either from raw bytes, where each date is a four-byte big-endian count of seconds, or from a
 * Parcel. writeToParcel and the Parcel constructor must use the same field order. The date getters
 * return clones, so callers can't change the stored dates.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.VirtualKey;

import java.lang.reflect.Array;
import java.util.Date;

/**
 * KeyMetaData is a simpleDataType containing data regarding a virtual key.
 */
public class KeyMetaData implements Parcelable, VirtualKey {

    /**
     * Each flag is one bit of the flags byte. For example, 0xA0 grants both start and driver-door
     * unlock.
     */
    public static final byte START_FLAG = (byte) 0x80;
    public static final byte TRUNK_FLAG = (byte) 0x40;
    public static final byte DRIVER_DOOR_FLAG = (byte) 0x20;
    public static final byte OTHER_DOORS_FLAG = (byte) 0x10;
    public static final byte REMOTE_DIAGNOSTIC_FLAG = (byte) 0x08;

    private Cidpu cidpu;
    private Date tsr;
    private Date startDate;
    private Date endDate;
    private Byte flags;

    /**
     * The reads must follow writeToParcel's order: cidpu string, tsr, start, end, flags.
     */
    protected KeyMetaData(Parcel in) {
        cidpu = Cidpu.fromString(in.readString());
        tsr = (Date) in.readSerializable();
        startDate = (Date) in.readSerializable();
        endDate = (Date) in.readSerializable();
        flags = (Byte) in.readSerializable();
    }

    public KeyMetaData(byte[] cidpuData, byte[] tsrData, byte[] startData, byte[] endData, byte flags) {
        cidpu = new Cidpu(cidpuData);
        tsr = parseDate(tsrData);
        startDate = parseDate(startData);
        endDate = parseDate(endData);
        this.flags = flags;
    }

    private Date parseDate(byte[] tsrData) {
        final long MS_IN_SEC = 1000;
        // Array.getInt sign-extends each byte, and & 0xFF makes it unsigned again. Bytes 00 00 01
        // 00 give 256 seconds. Only indexes 0..3 are read, so the input needs at least 4 bytes.
        long tsrValue = ((Array.getInt(tsrData, 0) & 0xFFL) * 0x1000000) +
                ((Array.getInt(tsrData, 1) & 0xFFL) * 0x10000) +
                ((Array.getInt(tsrData, 2) & 0xFFL) * 0x100) +
                ((Array.getInt(tsrData, 3) & 0xFFL));

        // Converts seconds to milliseconds, so 256 seconds become a Date 256000 ms after the
        // epoch.
        return new Date(tsrValue * MS_IN_SEC);
    }

    @Override
    public String getCidpu() {
        return cidpu.toString();
    }

    @Override
    public Date getEndDate() {
        return (Date) endDate.clone();
    }

    @Override
    public Date getStartDate() {
        return (Date) startDate.clone();
    }

    @Override
    public Date getTsr() {
        return (Date) tsr.clone();
    }

    @Override
    public boolean isAuthorizedForRemoteDiagnostic() {
        return ((flags & REMOTE_DIAGNOSTIC_FLAG) == REMOTE_DIAGNOSTIC_FLAG);
    }

    @Override
    public boolean isAuthorizedToStart() {
        // Both operands are sign-extended to int. For flags 0xA0, -96 & -128 gives -128, which
        // equals START_FLAG, so the test holds.
        return ((flags & START_FLAG) == START_FLAG);
    }

    @Override
    public boolean isAuthorizedToUnlockDriverDoor() {
        return ((flags & DRIVER_DOOR_FLAG) == DRIVER_DOOR_FLAG);
    }

    @Override
    public boolean isAuthorizedToUnlockOtherDoors() {
        return ((flags & OTHER_DOORS_FLAG) == OTHER_DOORS_FLAG);
    }

    @Override
    public boolean isAuthorizedToUnlockTrunk() {
        return ((flags & TRUNK_FLAG) == TRUNK_FLAG);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cidpu.toString());
        dest.writeSerializable(tsr);
        dest.writeSerializable(startDate);
        dest.writeSerializable(endDate);
        dest.writeSerializable(this.flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<KeyMetaData> CREATOR = new Creator<KeyMetaData>() {
        @Override
        public KeyMetaData createFromParcel(Parcel in) {
            return new KeyMetaData(in);
        }

        @Override
        public KeyMetaData[] newArray(int size) {
            return new KeyMetaData[size];
        }
    };

    public Byte getFlags() {
        return flags;
    }
}
