/*
 * Describes one device seen during scanning: its cidpu, MAC address, signal strength, scan info,
 * bonding flag and status, filled from a ScannedDevice or through setters. equals and hashCode key
 * on the cidpu when it is non-empty and fall back to the MAC address otherwise. InBlueComLib uses
 * this equality to match a repeated scan result to the monitor it already keeps for that device.
 */
package com.jallazo.inblue.communication.vehicle.sdk;

import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.ble.scanning.ScannedDevice;

/**
 * Object describing device, which information are retrieved during scanning.
 */
public final class InBlueDevice {

    private static final String TAG = "InBlueC.Device";

    /**
     * Status of device in the scanning mode
     */
    public enum Status {
        /**
         * Device status is not in range.
         */
        NOT_IN_RANGE,
        /**
         * Device status is in range.
         */
        IN_RANGE,
        /**
         * Devise is in connection mode.
         */
        IN_CONNECTION,
        /**
         * Device is unavailable.
         */
        UNAVAILABLE;

        /**
         * Maps an ordinal to a Status, giving null outside the range; for example get(1) is
         * IN_RANGE and get(4) is null.
         */
        public static Status get(int i) {
            if ((i >= 0) && (i < Status.values().length)) {
                return Status.values()[i];
            }
            return null;
        }
    }

    private boolean bonded = false;
    /**
     * Both identifiers default to empty strings. A device built with the no-argument constructor
     * therefore equals only itself through the obj == this check, and it hashes to 0.
     */
    private String cidpu = "";
    private String macAddress = "";
    private Status status = Status.UNAVAILABLE;
    private ScanInfo scanInfo;
    /**
     * Received signal strength.
     */
    private int rssi;

    /**
     * Constructor for InBlueDevice.
     */
    public InBlueDevice() {
    }

    public InBlueDevice(ScannedDevice scannedDevice) {

        this.cidpu = scannedDevice.getCidpuId();
        this.macAddress = scannedDevice.getAddress();
        this.rssi = scannedDevice.getRssi();
        this.scanInfo = scannedDevice.getScanInfo();
        this.bonded = scannedDevice.isBonded();
        // Status always starts as UNAVAILABLE whatever the scan data says; only setStatus changes
        // it.
        this.status = Status.UNAVAILABLE;
    }

    @Override
    public boolean equals(Object obj) {
        boolean b = false;
        if (obj == this) {
            return true;
        }
        if ((obj != null) && (obj.getClass() == this.getClass())) {
            InBlueDevice device = (InBlueDevice) obj;

            // A non-empty cidpu decides alone, so devices with cidpu "A" are equal even when their
            // MACs differ. The MAC is compared only when this device's cidpu is empty.
            if (!TextUtils.isEmpty(this.cidpu) && TextUtils.equals(this.cidpu, device.getCidpu())) {
                b = true;
            } else if (!TextUtils.isEmpty(this.macAddress) && TextUtils.isEmpty(this.cidpu) &&
                    TextUtils.equals(this.macAddress, device.getMacAddress())) {
                b = true;
            }
        }
        return b;
    }

    @Override
    public int hashCode() {
        // Follows the same order as equals: the cidpu hash if one is set, else the MAC hash, else
        // 0.
        if (!TextUtils.isEmpty(this.cidpu)) {
            return this.cidpu.hashCode();
        }
        return TextUtils.isEmpty(this.macAddress) ? 0 : this.macAddress.hashCode();
    }

    public String getCidpu() {
        return cidpu;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return this.rssi;
    }

    public ScanInfo getScanInfo() {
        return scanInfo;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isBonded() {
        return bonded;
    }

    public void setCidpu(String cidpu) {
        this.cidpu = cidpu;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // status.name() is called directly, so this method needs status to be non-null. That
        // matters because InBlueComLib logs devices through string concatenation, which calls
        // toString.
        return "[ cidpu = " + this.cidpu
                + " ,macAddress = " + this.macAddress
                + " ,status = " + this.status.name()
                + " ,bonded = " + this.bonded
                + " ,rssi = " + this.rssi
                + " ,manufacturerData = " + this.scanInfo + " ]";
    }
}
