/*
 * Stand-in for the Root PA service's SUID out-parameter (com.c.b.e.c, outside code that can't be had): the service
 * fills in the device's SUID.
 */
package com.c.b.e.c;

public class SuidHolder {

    private byte[] suid;

    public byte[] getSuid() {
        return suid;
    }

    public void setSuid(byte[] suid) {
        this.suid = suid;
    }
}
