/*
 * Holds a raw code byte and a decoded PIN error type.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

public class PinResult {
    private final byte code;
    private final PinErrorType error;

    public enum PinErrorType {
        NO_ERRROR(0),
        WRONG_PIN(1),
        PIN_BLOCKED(2),
        OTHER_ERROR(3),
        PIN_NOT_SET(4);
        private int value;

        PinErrorType(int value) {
            this.value = value;
        }
    }

    PinResult(byte code, byte errorCode) {
        super();
        this.code = code;

        PinErrorType errorType;
        try {
            // The error byte is used as an ordinal index, not matched against value. For example,
            // 2 gives PIN_BLOCKED, while 7 or any negative byte throws and falls back to
            // OTHER_ERROR.
            errorType = PinErrorType.values()[errorCode];
        } catch (Exception e) {
            errorType = PinErrorType.OTHER_ERROR;
        }
        this.error = errorType;
    }

    public byte getCode() {
        return code;
    }

    public PinErrorType getError() {
        return error;
    }
}
