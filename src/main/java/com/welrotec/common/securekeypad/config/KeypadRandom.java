package com.welrotec.common.securekeypad.config;

/**
 * Process-wide record of keypad layout randomization: KeypadView switches it on when the model
 * asks for a random layout, and resets it each time it draws a new one.
 */
public final class KeypadRandom {

    private static boolean enabled;
    private static int layouts;

    private KeypadRandom() {
    }

    public static synchronized void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Starts a new random layout: counts it while randomization is on.
     */
    public static synchronized void reset() {
        if (enabled) {
            layouts++;
        }
    }
}
