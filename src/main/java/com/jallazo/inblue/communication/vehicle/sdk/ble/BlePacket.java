package com.jallazo.inblue.communication.vehicle.sdk.ble;

/**
 * Android BLE packet value wrapper.
 */
public class BlePacket
{
    /**
     * Stored and returned as the same array, so changes made by the caller show through getData().
     */
    byte[] data;


    /**
     * Basic constructor with given byte array.
     *
     * @param data new BLE packet data value
     */
    public BlePacket(byte[] data)
    {
        this.data = data;
    }


    /**
     * Packet data accessor to BLE packet data.
     *
     * @return BLE packet data value
     */
    public byte[] getData()
    {
        return data;
    }
}
