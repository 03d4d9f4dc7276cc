/*
 * Wraps a PIN string: isValid accepts only non-empty strings of exactly six characters, and
 * getPinBytes does not check validity.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import android.text.TextUtils;

public class PinCode {

    public static final int PIN_LENGTH = 6;

    private final String pin;

    public PinCode(String pin) {
        this.pin = pin;
    }

    public byte[] getPinBytes() {
        // Encodes with the platform default charset.
        return pin.getBytes();
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(pin) && (pin.length() == PIN_LENGTH);
    }

}
