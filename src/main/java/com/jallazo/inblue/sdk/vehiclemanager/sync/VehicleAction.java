package com.jallazo.inblue.sdk.vehiclemanager.sync;

/**
 * Action possible on the vehicle
 */
public enum VehicleAction {
    /**
     * Declaration order matters: findByCode returns the first match, and findByOrdinal depends on
     * position.
     */
    NO_ACTION((byte) 0),
    LOCK((byte) 1),
    UNLOCK((byte) 2),
    LOCK_UNLOCK_TRUNK((byte) 3),
    POWER_WINDOW_UP((byte) 4),
    POWER_WINDOW_DOWN((byte) 5),
    PANIC((byte) 6),
    START_ENGINE((byte) 7),
    STOP_ENGINE((byte) 8),
    RELEASE_LONG_PRESS((byte) 9),
    REMOTE_PARK((byte) 10),                   /**< Action for remote parking */
    DEFROST_DEBUG((byte) 11),                 /**< For DEBUG: Action to start the defrost */
    PRE_AUTHENTICATION((byte) 12),
    OPEN_CLOSE_TRUNK((byte) 13),              /**< Request to open or close the trunk */
    GET_PAIRED_LIST((byte) 0),                /**< PLACE_HOLDER */
    WELCOME((byte) 0),                        /**< PLACE_HOLDER */
    LOCK_WINDOW_UP((byte) 0),                 /**< PLACE_HOLDER */
    /**
     * As a byte this is -128, not 128.
     */
    RF_TEST((byte) 0x80),                     /**< RF TEST */
    GET_TRX_INFO((byte) 0);                   /**< PLACE_HOLDER */

    private final byte code;

    VehicleAction(byte code) {
        this.code = code;
    }

    /**
     * Check if a VehicleAction exist given a certain code. The code of the VehicleAction is
     * one byte long
     * @param code VehicleAction's code
     * @return VehicleAction related to the code. If nothing exist for this code, returns null
     */
    public static VehicleAction findByCode(byte code) {
        // Several constants share code 0, and the loop stops at the first match. So code 0 always
        // yields NO_ACTION, never GET_PAIRED_LIST, WELCOME, LOCK_WINDOW_UP or GET_TRX_INFO.
        for (VehicleAction v : values()) {
            if (v.getCode() == code) {
                return v;
            }
        }
        return null;
    }

    /**
     * Check if the given code is related to a VehicleAction.
     * @param code VehicleAction's code
     * @return true if the code is related to a VehicleAction. False elsewhere
     */
    public static boolean hasCode(int code) {
        // Each byte code is widened to int with its sign kept. So hasCode(-128) is true for
        // RF_TEST but hasCode(128) is false.
        for (VehicleAction v : values()) {
            if (v.getCode() == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by position, not by code: 14 gives GET_PAIRED_LIST and 17 gives RF_TEST. Negative
     * inputs and inputs above 18 return null.
     */
    public static VehicleAction findByOrdinal(byte code) {
        for (VehicleAction v : values()) {
            if (v.ordinal() == code) {
                return v;
            }
        }
        return null;
    }

    public byte getCode() {
        return code;
    }
}
