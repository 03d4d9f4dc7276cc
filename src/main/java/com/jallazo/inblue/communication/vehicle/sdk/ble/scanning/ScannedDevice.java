package com.jallazo.inblue.communication.vehicle.sdk.ble.scanning;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

/**
 * Scanned device info.
 *
 */
public final class ScannedDevice {

    private static final String logTag = "InBlueC.BleScanning";

    private final String cidpuId;
    private ScanInfo scanInfo;
    private final String address;
    private final int rssi;
    private final boolean bonded;


    /**
     * Only the address is kept from the device, so a null device throws here. Equality and hashing
     * rest on that address alone.
     */
    public ScannedDevice(String cidpuId, ScanInfo scanInfo, BluetoothDevice device, int rssi, boolean bonded) {
        this.cidpuId = cidpuId;
        this.scanInfo = scanInfo;
        this.address = device.getAddress();
        this.rssi = rssi;
        this.bonded = bonded;
    }

    /**
     * Check if the device is unidentified or not
     *
     * @return true if device is unidentified.
     */
    public boolean isUnidentified() {
        // A version 2 scan is never unidentified. Other versions are unidentified when the CIDPU
        // id is null or empty. Requires a non-null scanInfo.
        return scanInfo.getVersion() != 2 && TextUtils.isEmpty(cidpuId);
    }

    /**
     * @return the CIDPU id of the device.
     */
    public String getCidpuId() {
        return cidpuId;
    }

    /**
     * @return the RSSI for device scan.
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * @return the Scan info for device scan.
     */
    public ScanInfo getScanInfo() {
        return scanInfo;
    }

    /**
     * @return the device address.
     */
    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        ScannedDevice that = (ScannedDevice) o;

        // Two scans of one address are equal whatever their RSSI, CIDPU id or bond state. hashCode
        // uses the same field, so the two stay consistent.
        return address.equals(that.address);
    }

    /**
     * @return the bond status of the device.
     */
    public boolean isBonded() {
        return bonded;
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
