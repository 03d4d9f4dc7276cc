/*
 * Pairs an InBlueDevice with a key of exactly 32 bytes. The key is copied on the way in and on the
 * way out, and a shorter key is zero-padded while a longer one is truncated. toString prints only
 * the key as hex.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class DeviceBinding {

    private static final int KEY_LENGTH = 32;

    private final byte[] key;
    private final InBlueDevice device;

    public DeviceBinding(InBlueDevice device, byte[] key) {
        this.key = Arrays.copyOf(key, KEY_LENGTH);
        this.device = device;
    }

    public InBlueDevice getDevice() {
        return device;
    }

    public byte[] getKey() {
        return Arrays.copyOf(key, KEY_LENGTH);
    }

    public String toString(){
        return Utils.byteArrayToHexString(key);
    }
}
