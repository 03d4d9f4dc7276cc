/*
 * Walks a raw BLE advertising payload as a sequence of length-prefixed AD structures, keeping
 * flags, TX power, the device name and manufacturer data keyed by company ID. Parsing is done
 * entirely in the constructor, and the getters only read the stored results. Any exception during
 * the walk discards every parsed field except the raw bytes, so getManufacturerData then returns
 * null.
 */
package com.jallazo.inblue.communication.vehicle.sdk.ble.scanning;

import android.util.SparseArray;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.Arrays;

class ScanRecordParser {
    private static final String logTag = "InBlueC.ScanRecord";

    private static final int AD_TYPE_FLAGS = 0x01;
    private static final int AD_TYPE_SHORT_NAME = 0x08;
    private static final int AD_TYPE_COMPLETE_NAME = 0x09;
    private static final int AD_TYPE_TX_POWER = 0x0A;
    private static final int AD_TYPE_MANUFACTURER = 0xff;

    private SparseArray<byte[]> manufacturerData;
    private String deviceName;
    private int advertisingFlags;
    private int txPowerLevel;
    private byte[] rawBytes;

    public ScanRecordParser(byte[] rawScanRecord) {
        // For null input the constructor returns at once, so every field keeps its Java default:
        // null data, name and raw bytes, and zero flags and TX power.
        if (rawScanRecord == null) {
            return;
        }

        SparseArray<byte[]> manufacturer = new SparseArray<>();
        String devName = null;
        int adFlags = -1;
        int txPower = Integer.MIN_VALUE;

        try {
            int i = 0;

            // Each structure is one length byte covering the type byte plus the data, then the
            // type byte, then length-1 data bytes.
            while (i < rawScanRecord.length) {
                int len = rawScanRecord[i++] & 0xff;

                // A zero length byte marks the padding that ends the significant part of the
                // record.
                if (len == 0) {
                    break;
                }

                len -= 1;
                int type = rawScanRecord[i++] & 0xff;

                switch (type) {
                    case AD_TYPE_FLAGS:
                        adFlags = rawScanRecord[i] & 0xff;
                        i += len;
                        break;

                    case AD_TYPE_TX_POWER:
                        // Not masked, so TX power keeps the byte's signed value in dBm.
                        txPower = rawScanRecord[i];
                        i += len;
                        break;

                    case AD_TYPE_SHORT_NAME:
                        devName = new String(copyFromRawScanRecord(rawScanRecord, i, len));
                        i += len;
                        break;
                    // Short and complete names share one field; whichever structure appears later
                    // in the record wins.
                    case AD_TYPE_COMPLETE_NAME:
                        devName = new String(copyFromRawScanRecord(rawScanRecord, i, len));
                        i += len;
                        break;
                    case AD_TYPE_MANUFACTURER:
                        // Manufacturer-Specific data should always be in format
                        // Bytes 0,1: company ID
                        // Bytes 2 to n: specific company data
                        int id = ((rawScanRecord[i + 1] & 0xff) << 8)
                                + (rawScanRecord[i] & 0xff);
                        byte[] data = copyFromRawScanRecord(rawScanRecord, i + 2, len - 2);
                        // Repeated structures for the same company ID are concatenated in the
                        // order they appear, rather than overwritten.
                        if (manufacturer.get(id) == null) {
                            manufacturer.put(id, data);
                        }
                        else {
                            byte[] target = new byte[ manufacturer.get(id).length + data.length];
                            System.arraycopy( manufacturer.get(id), 0, target, 0,  manufacturer.get(id).length);
                            System.arraycopy(data, 0, target,  manufacturer.get(id).length, data.length);
                            manufacturer.put(id, target);
                        }
                        i += len;
                        break;
                    default:
                        // Skip
                        i += len;
                        break;
                }
            }

        } catch (Exception e) {
            // Catches out-of-range indices and the negative array size that comes from a
            // manufacturer structure shorter than its two ID bytes.
            LogManager.e(logTag, "unable to parse scan record: " + Arrays.toString(rawScanRecord));
            // As the record is invalid, ignore all the parsed results for this packet
            // and return an empty record with raw scanRecord bytes in results
            this.manufacturerData = null;
            this.deviceName = null;
            this.advertisingFlags = -1;
            this.txPowerLevel = Integer.MIN_VALUE;
            this.rawBytes = rawScanRecord;
            return;
        }

        this.manufacturerData = manufacturer;
        this.deviceName = devName;
        this.advertisingFlags = adFlags;
        this.txPowerLevel = txPower;
        this.rawBytes = rawScanRecord;
    }

    private static byte[] copyFromRawScanRecord(byte[] rawScanRecord, int fromIndex, int length) {
        byte[] result = new byte[length];
        System.arraycopy(rawScanRecord, fromIndex, result, 0, length);
        return result;
    }

    public int getAdvertisingFlags() {
        return advertisingFlags;
    }

    public byte[] getManufacturerData(int manufacturerId) {
        // Null when the record failed to parse or was null; otherwise null only when the company
        // ID was absent.
        if (this.manufacturerData == null) {
            return null;
        }
        return this.manufacturerData.get(manufacturerId);
    }

    public SparseArray<byte[]> getManufacturerDataMap() {
        return this.manufacturerData;
    }

    public int getTxPowerLevel() {
        return txPowerLevel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte[] getRawBytes() {
        return this.rawBytes;
    }
}
