/*
 * Lists three bootstrap states, each holding an int value from 0 to 2 that matches its declaration
 * order.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * Bootstrap state enum
 */
public enum BootstrapState {
    BOOTSTRAP_NOT_YET_DONE(0),
    KEY_ROTATION_NEEDED(1),
    NO_NEED_FOR_BOOTSTRAP(2);

    private int value;

    BootstrapState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
