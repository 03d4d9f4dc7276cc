/*
 * TA states, each with a byte code equal to its ordinal. PrefsTeeDeviceInfo relies on that when it
 * indexes values() by a stored code.
 */
package com.welrotec.tie.tee.admin.constant;

public enum TA_STATUS
{
    // main states
    TA_UNKNOWN(0),
    TA_NOT_ENABLE(1),
    TA_ENABLE_PROV_NOT_DONE(2),
    TA_ENABLE_PROV_FAILED(3),
    TA_ENABLE_PROV_SUCCESSFUL(4);

    private byte value = 0;

    TA_STATUS(byte rcv)
    {
        this.value = rcv;
    }

    TA_STATUS(int rcv)
    {
        this.value = (byte)rcv;
    }

    public byte getValue()
    {
        return value;
    }
}
