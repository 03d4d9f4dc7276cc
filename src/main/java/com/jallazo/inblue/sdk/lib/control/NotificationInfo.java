package com.jallazo.inblue.sdk.lib.control;

/**
 * notification info with push provider and token value
 */
public class NotificationInfo {

    private String system;
    private String token;

    /**
     * Both values are stored as given, with no null check.
     */
    public NotificationInfo(String system, String token) {
        this.system = system;
        this.token = token;
    }

    public String getSystem() {
        return system;
    }

    public String getToken() {
        return token;
    }
}
