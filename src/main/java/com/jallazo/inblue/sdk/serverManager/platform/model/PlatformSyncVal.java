package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Reply of PlatformApi.synchronizeEcus: the synchronization value for the TRX, as hex.
 */
public class PlatformSyncVal {

    private String syncVal;

    public String getSyncVal() {
        return syncVal;
    }
}
