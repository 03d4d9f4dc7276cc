/*
 * Enumerates Bluetooth GATT link events (connection, discovery, subscription, pairing and MTU
 * changes), each tied to a fixed byte code numbered 0 to 10 in declaration order and read back
 * through getCode.
 */
package com.jallazo.inblue.communication.vehicle.sdk.ble;

public enum BleEvent
{
    // ANDROID BLUETOOTH STATUS
    GATT_CONNECTED((byte) 0),
    GATT_DISCONNECTED((byte) 1),
    GATT_FAILED((byte) 2),
    GATT_DISCOVERED((byte) 3),
    GATT_DISCOVERY_FAILED((byte) 4),
    GATT_CHARACTERISTIC_SUBSCRIBED((byte) 5),
    GATT_CONNECTING((byte) 6),
    GATT_PAIRED_SUCCESS((byte) 7),
    GATT_PAIRED_FAILED((byte) 8),
    GATT_UNPAIRED((byte) 9),
    GATT_MTU_UPDATED((byte) 10),

    ;


    private final byte code;


    private BleEvent(final byte code)
    {
        this.code = code;
    }


    public byte getCode()
    {
        return code;
    }
}
