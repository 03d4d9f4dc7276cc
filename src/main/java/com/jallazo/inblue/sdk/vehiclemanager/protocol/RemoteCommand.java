package com.jallazo.inblue.sdk.vehiclemanager.protocol;

/**
 * Remote command byte representation
 */
public enum RemoteCommand {

    /**
     * No command
     */
    NO_ACTION((byte) 0x00),
    /**
     * Lock command
     */
    LOCK((byte) 0x01),
    /**
     * Unlock command
     */
    UNLOCK((byte) 0x02),
    /**
     * Lock and unlock Trunk
     */
    LOCK_UNLOCK_TRUNK((byte) 0x03),
    /**
     * Power window up
     */
    POWER_WINDOW_UP((byte) 0x04),
    /**
     * Power window down
     */
    POWER_WINDOW_DOWN((byte) 0x05),
    /**
     * Panic command
     */
    PANIC((byte) 0x06),
    /**
     * Start engine
     */
    START_ENGINE((byte) 0x07),
    /**
     * Stop engine
     */
    STOP_ENGINE((byte) 0x08),
    /**
     * Release long press
     */
    RELEASE_LONG_PRESS((byte) 0x09),
    /**
     * Remote-Park
     */
    REMOTE_PARK((byte) 0x0A),
    /**
     * Defrost debug command
     */
    DEFROST_DEBUG((byte) 0x0B),
    /**
     * Pre-authentication
     */
    PRE_AUTHENTICATION((byte) 0x0C),
    /**
     * Open Close trunk
     */
    OPEN_CLOSE_TRUNK((byte) 0x00),
    /**
     * Get Paired Vehicules list
     */
    GET_PAIRED_LIST((byte) 0x0D),
    /**
     * Welcome function
     */
    WELCOME((byte) 0x10),
    /**
     * Lock and window up
     */
    LOCK_WINDOW_UP((byte) 0x0E),
    /**
     * RF Tests
     */
    RF_TEST((byte) 0x80),

    /**
     * Get TRX information
     */
    GET_TRX_INFO((byte) 0x00);
    

    private final byte code;

    private RemoteCommand(byte code) {
        this.code = code;
    }

    /**
     * Codes are not unique: 0x00 is shared by NO_ACTION, OPEN_CLOSE_TRUNK and GET_TRX_INFO, so the
     * first declared match wins and 0x00 always yields NO_ACTION. An unknown code gives null.
     */
    public static RemoteCommand fromCode(byte code) {
        for (RemoteCommand remoteCommand : RemoteCommand.values()) {
            if (remoteCommand.getCode() == code) {
                return remoteCommand;
            }
        }
        return null;
    }

    /**
     * The byte code is sign-extended before comparing, so RF_TEST matches -128 but not 128.
     */
    public static boolean isValidCode(int code) {
        for (RemoteCommand cmd : RemoteCommand.values()) {
            if (cmd.getCode() == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches declaration position, not code. Positions equal codes only up to PRE_AUTHENTICATION
     * (12). For example, 13 gives OPEN_CLOSE_TRUNK, whose code is 0x00. Reordering constants
     * changes results.
     */
    public static RemoteCommand fromOrdinal(byte value) {
        for (RemoteCommand remoteCommand : RemoteCommand.values()) {
            if (remoteCommand.ordinal() == value) {
                return remoteCommand;
            }
        }
        return null;
    }

    public byte getCode() {
        return code;
    }
}
