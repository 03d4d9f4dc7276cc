/*
 * Loads the native connector library once and exposes its open and close calls.
 */
package com.welrotec.tee.trustonic.device;

public class TeeDeviceJNI {
    static {
        System.loadLibrary("trustonic-device-connector");
    }

    protected static native int openDevice(int deviceId);
    protected static native int closeDevice(int deviceId);
}
