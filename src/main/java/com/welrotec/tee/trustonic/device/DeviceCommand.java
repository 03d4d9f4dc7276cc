/*
 * A callable device task that receives its device id before it runs.
 */
package com.welrotec.tee.trustonic.device;

import java.util.concurrent.Callable;

public interface DeviceCommand<T> extends Callable<Boolean>
{
    public void setDeviceId(int id);
}
