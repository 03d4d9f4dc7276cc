package com.jallazo.inblue.sdk.serverManager.pushmanager;

/**
 * A TA deployment authorization push: the TA consent (hex) and the platform token.
 */
public class PushRegistration {

    private final String consent;
    private final String token;

    public PushRegistration(String consent, String token) {
        this.consent = consent;
        this.token = token;
    }

    public String getConsent() {
        return consent;
    }

    public String getToken() {
        return token;
    }
}
