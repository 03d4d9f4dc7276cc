/*
 * Builds a device fingerprint by joining the telephony device ID with the ANDROID_ID setting and
 * returning the bytes of that string. One lazily created instance captures the application context
 * from StorageContext, so StorageContext.configure must have run before the first getInstance
 * call, or construction throws IllegalStateException.
 */
package com.welrotec.impl.source;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welrotec.api.StorageContext;
import com.welrotec.api.source.FingerprintSource;

public final class DeviceFingerprintSource implements FingerprintSource {
    private static DeviceFingerprintSource instance;

    private Context context;

    private DeviceFingerprintSource() {
	this.context = StorageContext.getInstance().getContext();
    }

    public static synchronized DeviceFingerprintSource getInstance() {
	if (instance == null) {
	    instance = new DeviceFingerprintSource();
	}
	return instance;
    }

    private byte[] fingerprintBytes() {
	// get both the IMEI and the secure id of the device
	byte[] devBytes = (collectDeviceIds()).getBytes();
	byte[] fpBytes = new byte[devBytes.length];

	System.arraycopy(devBytes, 0, fpBytes, 0, devBytes.length);

	return fpBytes;
    }

    private String collectDeviceIds() {
	TelephonyManager telephonyManager;
	String devIds = null;
	String imeiId = null, secureId = null;
	telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

	try {
	    // Any exception from reading the device ID is swallowed and treated as no ID.
	    imeiId = telephonyManager.getDeviceId();
	} catch (Exception e) {
	}
	if (imeiId == null) {
	    imeiId = "";
	}

	secureId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

	// With no device ID the result is ANDROID_ID alone; if that setting is also null, string
	// concatenation appends the text "null".
	devIds = imeiId + secureId;

	return devIds;
    }

    @Override
    public byte[] getFingerprint() {
	return fingerprintBytes();
    }
}
