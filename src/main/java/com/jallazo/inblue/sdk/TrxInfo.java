/*
 * Holds two transceiver version byte arrays, one for the MCU and one for BLE, carries them as a
 * Parcelable and shows them as hex strings, with N/A for a null or empty array.
 */
package com.jallazo.inblue.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.utils.sdk.Utils;

public class TrxInfo implements Parcelable {

    public static final Parcelable.Creator<TrxInfo> CREATOR = new Parcelable.Creator<TrxInfo>() {
        public TrxInfo createFromParcel(Parcel source) {
            return new TrxInfo(source);
        }

        public TrxInfo[] newArray(int size) {
            return new TrxInfo[size];
        }
    };
    private final byte[] mcuVersion;
    private final byte[] bleVersion;

    public TrxInfo() {
        // The default instance holds two zero-filled 2-byte arrays, so the getters return their
        // hex form rather than N/A.
        mcuVersion = new byte[2];
        bleVersion = new byte[2];
    }

    public TrxInfo(final Parcel in) {
        mcuVersion = in.createByteArray();
        bleVersion = in.createByteArray();
    }

    /**
     * The arrays are kept by reference, not copied.
     */
    public TrxInfo(final byte[] m, final byte[] b) {
        mcuVersion = m;
        bleVersion = b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBleVersion() {
        return (bleVersion != null && bleVersion.length != 0) ? Utils.byteArrayToHexString(bleVersion) : "N/A";
    }

    public String getMCUVersion() {
        return (mcuVersion != null && mcuVersion.length != 0) ? Utils.byteArrayToHexString(mcuVersion) : "N/A";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeByteArray accepts null and createByteArray then returns null, so a null version
        // survives the round trip and still shows as N/A.
        dest.writeByteArray(mcuVersion);
        dest.writeByteArray(bleVersion);
    }
}
