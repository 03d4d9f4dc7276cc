package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * The part of the identification data the app hands back that the SDK reads: the platform token.
 */
public class IdentificationDataPlatform {

    private String token;

    public String getToken() {
        return token;
    }
}
