/*
 * Two storage kinds, each with a byte code. The int literals select the int constructor, which
 * narrows the value to byte.
 */
package com.welrotec.tie.tee.admin.constant;

public enum StorageType
{   
    SECURE_STORAGE(0),
    TEE_STORAGE(1);

    private byte value = 0;

    StorageType(byte rcv)
    {
        this.value = rcv;
    }

    StorageType(int rcv)
    {
        this.value = (byte)rcv;
    }

    public byte getValue()
    {
        return value;
    }
}
