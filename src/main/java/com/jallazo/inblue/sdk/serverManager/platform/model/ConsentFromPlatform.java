package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Reply of PlatformApi.getNewConsent: the new TA consent sits in its sdkData part.
 */
public class ConsentFromPlatform {

    private SdkData sdkData;

    public SdkData getSdkData() {
        return sdkData;
    }

    public static class SdkData {

        private String taConsent;

        public String getTaConsent() {
            return taConsent;
        }
    }
}
