package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Request body for PlatformApi.synchronizeEcus: the app installation id and the TA's SSync
 * answer to the TRX synchronization request, as hex.
 */
public class PlatformSyncRequestData {

    private final String appInstallationId;
    private final String ssync;

    public PlatformSyncRequestData(String appInstallationId, String ssync) {
        this.appInstallationId = appInstallationId;
        this.ssync = ssync;
    }
}
