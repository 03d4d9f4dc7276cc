/*
 * Implements TeeDetector for one fixed TEE type and reports support by asking the DeviceManager
 * singleton whether that TEE is present.
 */
package com.welrotec.tie.tee.admin.trustonic;

import com.welrotec.tee.trustonic.device.DeviceManager;
import com.welrotec.tie.tee.admin.TeeDetector;
import com.calnelio.tee.agentlibrary.Utils;

public class TrustonicDeviceChecker implements TeeDetector {


    @Override
    public Utils.TEE_TYPE getTeeType() {
        return Utils.TEE_TYPE.TRUSTONIC_TEE;
    }

    @Override
    public boolean isSupported() {
        boolean tlPresent;
        tlPresent= DeviceManager.INSTANCE.isTrustonicTeePresent();
        return tlPresent;
    }
}
