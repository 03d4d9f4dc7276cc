/*
 * Detector that always reports the software TEE type and always claims support, without checking
 * the device.
 */
package com.welrotec.tie.tee.admin.softtee;

import com.welrotec.tie.tee.admin.TeeDetector;
import com.calnelio.tee.agentlibrary.Utils;

public class SoftTeeProvider implements TeeDetector {

    @Override
    public Utils.TEE_TYPE getTeeType() {
        return Utils.TEE_TYPE.WELROTEC_SOFTTEE;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
