package com.jallazo.inblue.sdk.vehiclemanager.access.challenge;

/**
 * Enum containing all commands available.
 */
public enum CommandType {
    /**
     * Codes need not be unique: NO_ACTION, GET_PAIRED_LIST and LOCK_WINDOW_UP all carry 0x00, so
     * decoding 0x00 can only give back the first of them.
     */
    NO_ACTION((byte) 0x00),
    LOCK((byte) 0x01),
    UNLOCK((byte) 0x02),
    LOCK_UNLOCK_TRUNK((byte) 0x03),
    POWER_WINDOW_UP((byte) 0x04),
    POWER_WINDOW_DOWN((byte) 0x05),
    PANIC((byte) 0x06),
    START_ENGINE((byte) 0x07),
    STOP_ENGINE((byte) 0x08),
    RELEASE_LONG_PRESS((byte) 0x09),
    REMOTE_PARK((byte) 0x0A),
    DEFROST_DEBUG((byte) 0x0B),
    PRE_AUTHENTICATION((byte) 0x0C),
    OPEN_CLOSE_TRUNK((byte) 0x0D),
    GET_PAIRED_LIST((byte) 0x00),
    WELCOME((byte) 0x10),
    LOCK_WINDOW_UP((byte) 0x00),
    /**
     * Java bytes are signed, so (byte) 0x80 is stored as -128 and (byte) -1 goes on the wire as
     * 0xFF.
     */
    RF_TEST((byte)0x80),
    GET_TRX_INFO((byte)-1);


    /**
     * The command code described by its {@link #getCode()}
     */
    private final byte code;

    CommandType(final byte aCode) {
        code = aCode;
    }

    /**
     * Find the CommandType associated with the specified code. If no command is found, returns null
     *
     * @param aCode the code to look up
     * @return the matching CommandType, or null
     */
    public static CommandType fromCode(final byte aCode) {
        // Scans in declaration order and returns the first match, so 0x00 always yields NO_ACTION.
        for (CommandType commandType : CommandType.values()) {
            if (commandType.getCode() == aCode)
                return commandType;
        }
        return null;
    }

    /**
     * Test if the byte code represents one of the commands contained in the enumeration.
     *
     * @param aCode the code to test
     * @return true if the code exists, false otherwise
     */
    public static boolean isKnownCode(final int aCode) {
        // The stored byte is sign-extended before the int comparison, so RF_TEST matches -128 but
        // not 128.
        for (CommandType commandType : CommandType.values()) {
            if (commandType.getCode() == aCode)
                return true;
        }
        return false;
    }

    /**
     * Find the CommandType located at the specified position. If it does not exist, returns null.
     *
     * @param aIndex the position to look up
     * @return the matching CommandType, or null
     */
    public static CommandType fromOrdinal(final byte aIndex) {
        // Matches the declaration position, not the code: index 15 gives WELCOME and index 16
        // gives LOCK_WINDOW_UP, even though WELCOME's code is 0x10. A negative or past-the-end
        // index gives null.
        for (CommandType commandType : CommandType.values()) {
            if (commandType.ordinal() == aIndex)
                return commandType;
        }
        return null;
    }

    /**
     * @return The byte code corresponding to the CommandType.
     */
    public byte getCode() {
        return code;
    }
}
