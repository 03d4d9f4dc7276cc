package com.jallazo.inblue.sdk.serverManager.pushmanager;

/**
 * A key available push: the platform token it carries.
 */
public class KeyAvailableData {

    private final String token;

    public KeyAvailableData(String token) {
        this.token = token;
    }
}
