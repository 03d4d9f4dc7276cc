package com.welrotec.tie.tee.admin;

import com.welrotec.tee.trustonic.device.DeviceManager;
import com.welrotec.tee.trustonic.helper.model.BasicTrustonicTAInfo;
import com.welrotec.tie.tee.admin.trustonic.TrustonicTaInfoLoader;
import com.calnelio.tee.agentlibrary.Utils.TEE_TYPE;

/**
 * API class to use after the installation phase
 *
 */
public enum TeeOperationalService {

    /**
     * Enum singleton holding no state of its own.
     */
    INSTANCE;

    /**
     * Load TA information from TA image
     *
     * @param ta the TA specific object, used to load TA information form binary image
     */
    public void loadTaInfo(Object ta) {
        // Only BasicTrustonicTAInfo is handled. Any other object, including null, is ignored
        // without error.
        applyTaInfo(ta);
    }

    /**
     * Load TA information from an AXF image
     *
     * @param axf the AXF image
     * @param ta the TA specific object, used to load TA information form binary image
     */
    public void loadTaInfoFromAxf(byte[] axf, Object ta) {
        applyTaInfoFromAxf(axf, ta);

    }

    /**
     * Opens the TEE device when the current TEE type is Trustonic.
     */
    public void openTeeDevice() {
        openDevice();
    }

    private void openDevice() {

        // Does nothing for other TEE types, or before initService has set a type.
        if (TEE_TYPE.TRUSTONIC_TEE == TeeState.INSTANCE.getTeeType()) {
            DeviceManager.INSTANCE.openTeeDevice();
        }
    }

    public void closeTeeDevice() {
        closeDevice();
    }

    private void closeDevice() {
        if (TEE_TYPE.TRUSTONIC_TEE == TeeState.INSTANCE.getTeeType()) {

            DeviceManager.INSTANCE.closeTeeDevice();

        }

    }

    /**
     * instanceof is false for null, so a null argument falls through silently.
     */
    private void applyTaInfo(Object ta) {
        if (ta instanceof BasicTrustonicTAInfo) {
            BasicTrustonicTAInfo trustonicTA = (BasicTrustonicTAInfo) ta;
            TrustonicTaInfoLoader.getInstance().loadTa(trustonicTA);
        }
    }

    private void applyTaInfoFromAxf(byte[] axf, Object ta) {
        if (ta instanceof BasicTrustonicTAInfo) {
            BasicTrustonicTAInfo trustonicTA = (BasicTrustonicTAInfo) ta;
            TrustonicTaInfoLoader.getInstance().loadAxf(axf, trustonicTA);
        }
    }

}
