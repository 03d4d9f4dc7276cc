package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Token given by the platform (through a push or the identification data) for a TA deployment.
 */
public class PlatformToken {

    private final String token;

    public PlatformToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
