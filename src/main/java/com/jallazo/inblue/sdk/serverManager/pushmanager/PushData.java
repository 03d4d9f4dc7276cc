package com.jallazo.inblue.sdk.serverManager.pushmanager;

/**
 * A TA deployment request push: the platform token that starts the deployment.
 */
public class PushData {

    private final String token;

    public PushData(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
