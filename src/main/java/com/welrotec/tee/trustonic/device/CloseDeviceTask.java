/*
 * Closes a TEE device through the native call and returns true, throwing when the native status is
 * nonzero so the caller sees a failed task.
 */
package com.welrotec.tee.trustonic.device;

public class CloseDeviceTask implements DeviceCommand {

    private int deviceId;

    @Override
    public Object call() throws Exception {
        return close();
    }

    @Override
    public void setDeviceId(int id) {
        this.deviceId = id;
    }

    /**
     * Any nonzero native status becomes an exception that names the device id.
     */
    public Boolean close() throws Exception {
        if (TeeDeviceJNI.closeDevice(deviceId) != 0x00000000) {
            throw new Exception("Problem closing TEE Device ["+deviceId+"]");
        }
        return true;
    }
}
