/*
 * Names the SDK target environments, each with an integer code that fromCode maps back to a
 * constant. A constant travels in a Parcel by its ordinal, which CREATOR turns back into a
 * constant through fromOrdinal.
 */
package com.jallazo.inblue.sdk.lib.control;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * enum of environment
 */
public enum InBlueLibEnvironment implements Parcelable {
    DEVELOPMENT(0),
    VALIDATION_TEAM(1),
    STAGE(2),
    VT_NEW_FEATURES(3),
    PROD(4);
    private int code;

    private InBlueLibEnvironment(final int code) {
        this.code = code;
    }

    /**
     * Searches values() in order and returns null when no constant has the code, for example 7.
     */
    public static InBlueLibEnvironment fromCode (final int code)
    {
        for (InBlueLibEnvironment typ : InBlueLibEnvironment.values())
            if (typ.code == code)
                return typ;
        return null;
    }

    public int getCode() { return code; }

    // parcelable implementation
    public static final Parcelable.Creator<InBlueLibEnvironment> CREATOR = new Parcelable.Creator<InBlueLibEnvironment>() {
        public InBlueLibEnvironment createFromParcel(Parcel in) {
            return InBlueLibEnvironment.fromOrdinal(in.readInt());
        }

        public InBlueLibEnvironment[] newArray(int size) {
            return new InBlueLibEnvironment[size];
        }
    };

    static InBlueLibEnvironment fromOrdinal(int ordinal) {
        return ordinal>=0 && ordinal < InBlueLibEnvironment.values().length ? InBlueLibEnvironment.values()[ordinal] : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries the ordinal, not the code, so reordering the constants changes what
        // is written and read back.
        dest.writeInt(ordinal());
    }
}
