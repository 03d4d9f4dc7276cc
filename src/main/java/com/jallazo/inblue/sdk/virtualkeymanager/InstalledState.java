package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * Enum class containing the different states of a virtual key
 */
public enum InstalledState {

    /**
     * getCode gives the "YES"/"NO" text form of each state.
     */
    INSTALLED("YES"),
    NOT_INSTALLED("NO");

    private final String code;

    InstalledState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
