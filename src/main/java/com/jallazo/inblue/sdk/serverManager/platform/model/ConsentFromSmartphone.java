package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Reply of PlatformApi.provideGtoData: the TA consent (hex) and the token of the deployment. The
 * consent is null when the platform grants none.
 */
public class ConsentFromSmartphone {

    private String taConsent;
    private String token;

    public String getTaConsent() {
        return taConsent;
    }

    public String getToken() {
        return token;
    }
}
