/*
 * TEE states with byte codes 0 to 4 matching their ordinals. They mirror TA_STATUS code for code,
 * so one stored int decodes as either enum.
 */
package com.welrotec.tie.tee.admin.constant;

public enum TEE_STATUS
{   
    // main states
    TEE_UNKNOWN(0),
    TEE_NOT_ENABLE(1),
    TEE_ENABLE_PROV_NOT_DONE(2),
    TEE_ENABLE_PROV_FAILED(3),
    TEE_ENABLE_PROV_SUCCESSFUL(4); 

    private byte value = 0;

    TEE_STATUS(byte rcv)
    {
        this.value = rcv;
    }

    TEE_STATUS(int rcv)
    {
        this.value = (byte)rcv;
    }

    public byte getValue()
    {
        return value;
    }
}
