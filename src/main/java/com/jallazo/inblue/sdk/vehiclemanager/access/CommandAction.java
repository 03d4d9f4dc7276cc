/*
 * Lists the generic vehicle commands, each with a one-byte code from 0x00 to 0x12, and converts
 * them to and from those codes. encodeFor treats the generic code as an ordinal into the command
 * enum of the device's sync version and returns that enum's own byte. AccessManager sends this
 * byte as the connect payload. fromCode and isValidCode scan all constants linearly, so codes must
 * stay unique for lookups to return a single match.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.sdk.vehiclemanager.access.challenge.CommandType;
import com.jallazo.inblue.sdk.vehiclemanager.protocol.RemoteCommand;
import com.jallazo.inblue.sdk.vehiclemanager.sync.VehicleAction;

/**
 * Bundles possible actions to a vehicle.
 */

public enum CommandAction {
    /**
     * Invalid command.
     */
    NO_ACTION((byte)0x00),
    /**
     * Lock the doors.
     */
    LOCK((byte)0x01),
    /**
     * Unlock the doors
     */
    UNLOCK((byte)0x02),
    /**
     * Lock The Doors And Unlock The Trunk.
     */
    LOCK_UNLOCK_TRUNK((byte)0x03),
    /**
     * Raise the power windows.
     */
    POWER_WINDOW_UP((byte)0x04),
    /**
     * Lower the power windows.
     */
    POWER_WINDOW_DOWN((byte)0x05),
    PANIC((byte)0x06),
    START_ENGINE((byte)0x07),
    STOP_ENGINE((byte)0x08),
    RELEASE_LONG_PRESS((byte)0x09),
    REMOTE_PARK((byte)0x0A),
    DEFROST_DEBUG((byte)0x0B),
    /**
     * Don't send command, only authenticate.
     */
    PRE_AUTHENTICATION((byte)0x0C),
    OPEN_CLOSE_TRUNK((byte)0x0D),
    GET_PAIRED_LIST((byte)0x0E),
    WELCOME((byte)0x0F),
    LOCK_WINDOW_UP((byte)0x10),
    RF_TEST((byte)0x11),
    GET_TRX_INFO((byte)0x12);

    private final byte code;

    CommandAction(byte code) {
        this.code = code;
    }

    /**
     * Returns null for a byte that matches no constant, so callers must check before using the
     * result.
     */
    public static CommandAction fromCode(byte i) {
        for (CommandAction l : CommandAction.values()) {
            if (l.getCode() == i) return l;
        }
        return null;
    }

    /**
     * Starts from NO_ACTION's code, so an unknown scan version or an action with no entry in the
     * version's enum encodes as 0x00. For example, UNLOCK (0x02) on a version 0x02 device looks up
     * VehicleAction ordinal 2 and returns that entry's code. Version 0x04 has its own mapping
     * here, through CommandType.
     */
    public static byte encodeFor(InBlueDevice device, CommandAction action) {
        byte i = CommandAction.NO_ACTION.getCode();

        switch(device.getScanInfo().getVersion()) {
            case (byte)0x02:
                // Sync V2
                VehicleAction v2Action = VehicleAction.findByOrdinal(action.getCode());
                if (v2Action != null) {
                    i = v2Action.getCode();
                }
                break;
            case (byte)0x03:
            case (byte)0x83:
                // Sync V3
                RemoteCommand v3Action = RemoteCommand.fromOrdinal(action.getCode());
                if (v3Action != null) {
                    i = v3Action.getCode();
                }
                break;
            case (byte)0x04:
                // Sync V4
                CommandType v4Action = CommandType.fromOrdinal(action.getCode());
                if (v4Action != null) {
                    i = v4Action.getCode();
                }
                break;
            default:
                break;
        }

        return i;
    }

    /**
     * The int is compared to each byte code after widening, so 18 matches GET_TRX_INFO, while 256
     * or a negative value never matches.
     */
    public static boolean isValidCode(int x) {
        for (CommandAction l : CommandAction.values()) {
            if (l.getCode() == x) return true;
        }
        return false;
    }

    public byte getCode() {
        return code;
    }
}
