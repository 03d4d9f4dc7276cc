/*
 * Opens a TEE device through the native call and returns true, throwing when the native status is
 * nonzero so the caller sees a failed task.
 */
package com.welrotec.tee.trustonic.device;

public class OpenDeviceTask implements DeviceCommand {

    private int deviceId;

    @Override
    public Object call() throws Exception {
        return open();
    }

    @Override
    public void setDeviceId(int id) {
        this.deviceId = id;
    }

    public Boolean open() throws Exception {
        if (TeeDeviceJNI.openDevice(deviceId) != 0x00000000) {
            throw new Exception("Problem opening TEE Device ["+deviceId+"]");
        }
        return true;
    }
}
