package com.jallazo.inblue.sdk.vehiclemanager.packet;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Creates the Status Packet with information from its Builder
 */
public class StatusPacket extends Packet {

    /**
     * Frame layout: byte 3 holds lock status and fuel level, byte 4 ignition and battery level,
     * byte 5 the service indicator and the door, trunk, hood and rear window states, and bytes 6
     * and 7 hold the tyre pressure nibbles. Bytes 8..9 are the distance to the next maintenance
     * service, 10..12 the total distance driven, 12..15 the time since reset, 16..17 the CC
     * software version and 18..19 the RL78 software version. The reset and command counts reuse
     * bytes 6..11.
     */
    private static final int SUCCESSFUL_COMMANDS_LENGTH = 2;
    private static final int FAILED_COMMANDS_OFFSET = 10;
    private static final int FAILED_COMMANDS_LENGTH = 2;
    private static final int TIME_SINCE_RESET_OFFSET = 12;
    private static final int TIME_SINCE_RESET_LENGTH = 4;
    private static final int SW_VERSION_CC_OFFSET = 16;
    private static final int SW_VERSION_CC_LENGTH = 2;
    private static final int SW_VERSION_RL78_OFFSET = 18;
    private static final int SW_VERSION_RL78_LENGTH = 2;
    private static final int SLOT_0 = 0;
    private static final int SLOT_1 = 1;
    private static final int SLOT_2 = 2;
    private static final int SLOT_3 = 3;
    private static final int SLOT_4 = 4;
    private static final int SLOT_5 = 5;
    private static final int SLOT_6 = 6;
    private static final int SLOT_7 = 7;
    private static final double SCALE_FACTOR = 0.2;
    private static final double OFFSET_FACTOR = 0.6;
    private static final int VALUE_INDEX_3 = 3;

    private static final int VALUE_INDEX_4 = 4;
    private static final int VALUE_INDEX_5 = 5;
    private static final int VALUE_INDEX_6 = 6;
    private static final int VALUE_INDEX_7 = 7;
    private static final int VALUE_INDEX_8 = 8;
    private static final int VALUE_INDEX_9 = 9;
    private static final int VALUE_INDEX_10 = 10;
    private static final int VALUE_INDEX_11 = 11;
    private static final int VALUE_INDEX_12 = 12;
    private static final int PAYLOAD_START = 6;
    private static final int VALUE_INDEX_14 = 14;
    private static final int TRX_RESET_OFFSET = 6;
    private static final int TRX_RESET_LENGTH = 1;
    private static final int CC_RESET_OFFSET = 7;
    private static final int CC_RESET_LENGTH = 1;
    private static final int SUCCESSFUL_COMMANDS_OFFSET = 8;

    private StatusPacket(StatusPacketBuilder builder) {
        data = builder.data;
    }

    /**
     * Masks to 0..255 so a negative byte such as 0xFF reads as 255, not -1.
     */
    private static float toUnsigned(byte byteToVerify) {
        return byteToVerify & 0xFF;
    }

    /**
     * Parse a byte array to a Status Packet
     *
     * @param bytes the byte array to parse
     * @return a Status Packet
     */
    public static StatusPacket parse(byte[] bytes) {
        StatusPacketBuilder builder = new StatusPacket.StatusPacketBuilder();
        builder.setRawData(bytes);
        return builder.buildStatus();
    }

    /**
     * This method is used to get the CC software version.
     *
     * @return StatusPacket CC software version
     */
    public int getSwVersionCc() {
        // Reads bytes 16..17, and getSwVersionRl78 reads bytes 18..19. The decoding is done by
        // Utils.
        return (int) Utils.getIntFromByteArray(
                Arrays.copyOfRange(data, SW_VERSION_CC_OFFSET, SW_VERSION_CC_OFFSET + SW_VERSION_CC_LENGTH));
    }

    /**
     * This method is used to get the RL78 software version.
     *
     * @return StatusPacket RL78 software version
     */
    public int getSwVersionRl78() {
        return (int) Utils.getIntFromByteArray(
                Arrays.copyOfRange(data, SW_VERSION_RL78_OFFSET, SW_VERSION_RL78_OFFSET + SW_VERSION_RL78_LENGTH));
    }
    /**
     * This method is used to get the lock status.
     *
     * @return true if the vehicle is locked else false
     */
    public boolean isLocked() {
        // Bit 7 of byte 3 is the lock flag, and the lower 7 bits are the fuel level.
        return (data[VALUE_INDEX_3] & 0x80) != 0;
    }

    /**
     * This method is used to get the fuel level.
     *
     * @return StatusPacket fuel level value
     */
    public float getFuelLevel() {
        // Fuel level range is 0..127, because bit 7 is masked off.
        return toUnsigned((byte) (data[VALUE_INDEX_3] & 0x7F));
    }

    /**
     * This method is used to get the ignition status.
     *
     * @return StatusPacket ignition status
     */
    public boolean isIgnitionOn() {
        return (byte) (data[VALUE_INDEX_4] & 0x80) != 0;
    }

    /**
     * This method is used to get the battery level.
     *
     * @return StatusPacket battery level value
     */
    public byte getBatteryLevel() {
        // Masking off bit 7 keeps the battery level non-negative, in the range 0..127.
        return (byte) (data[VALUE_INDEX_4] & 0x7F);
    }

    /**
     * This method is used to get the service indicator.
     *
     * @return StatusPacket service indicator value
     */
    public boolean isServiceIndicatorSet() {
        // Bit 7 of byte 5 is the service indicator, and the door, trunk, hood and rear window
        // states are bits 0..6 of the same byte.
        return (data[VALUE_INDEX_5] & 0x80) != 0;
    }

    /**
     * This method is used to get the front left door state.
     *
     * @return StatusPacket front left door state value
     */
    public boolean isFrontLeftDoorOpened() {
        return (data[VALUE_INDEX_5] & 1) != 0;
    }

    /**
     * This method is used to get the front right door state.
     *
     * @return StatusPacket front right door state value
     */
    public boolean isFrontRightDoorOpened() {
        return (data[VALUE_INDEX_5] & 0x02) != 0;
    }

    /**
     * This method is used to get the rear left door state.
     *
     * @return StatusPacket rear left door state value
     */
    public boolean isRearLeftDoorOpened() {
        return (data[VALUE_INDEX_5] & 0x04) != 0;
    }

    /**
     * This method is used to get the rear right door state.
     *
     * @return StatusPacket rear right door state value
     */
    public boolean isRearRightDoorOpened() {
        return (data[VALUE_INDEX_5] & 0x08) != 0;
    }

    /**
     * This method is used to get the trunk state.
     *
     * @return StatusPacket trunk state value
     */
    public boolean isTrunkOpened() {
        return (data[VALUE_INDEX_5] & 0x10) != 0;
    }

    /**
     * This method is used to get the hood state.
     *
     * @return StatusPacket hood state value
     */
    public boolean isHoodOpened() {
        return (data[VALUE_INDEX_5] & 0x20) != 0;
    }

    /**
     * This method is used to get the rear window state.
     *
     * @return StatusPacket rear window state value
     */
    public boolean isRearWindowOpened() {
        return (data[VALUE_INDEX_5] & 0x40) != 0;
    }

    /**
     * This method is used to get the front right tyre pressure.
     *
     * @return StatusPacket front right tyre pressure value
     */
    public float getTireFrontRightPressure() {
        // Each nibble maps to 0.6..3.6 in steps of 0.2. Example: byte 6 = 0x5A gives front right =
        // 5*0.2+0.6 = 1.6 and front left = 10*0.2+0.6 = 2.6. The byte is masked to 0xFF before >>>
        // so that 0xF0 gives 15, not a sign-filled value.
        return (float) (toUnsigned((byte) ((data[VALUE_INDEX_6] & 0xFF) >>> 4)) * SCALE_FACTOR + OFFSET_FACTOR);
    }

    /**
     * This method is used to get the front left tyre pressure.
     *
     * @return StatusPacket front left tyre pressure value
     */
    public float getTireFrontLeftPressure() {
        // Front left is the low nibble of byte 6, the byte whose high nibble gives front right.
        return (float) (toUnsigned((byte) (data[VALUE_INDEX_6] & 0x0F)) * SCALE_FACTOR + OFFSET_FACTOR);
    }

    /**
     * This method is used to get the rear right tyre pressure.
     *
     * @return StatusPacket rear right tyre pressure value
     */
    public float getTireRearRightPressure() {
        // Rear right and rear left are the high and low nibbles of byte 7, scaled in the same way
        // as the front tyres.
        return (float) (toUnsigned((byte) ((data[VALUE_INDEX_7] & 0xFF) >>> 4)) * SCALE_FACTOR + OFFSET_FACTOR);
    }

    /**
     * This method is used to get the rear left tyre pressure.
     *
     * @return StatusPacket rear left tyre pressure value
     */
    public float getTireRearLeftPressure() {
        return (float) (toUnsigned((byte) (data[VALUE_INDEX_7] & 0x0F)) * SCALE_FACTOR + OFFSET_FACTOR);
    }

    /**
     * This method is used to get the distance to the next maintenance service.
     *
     * @return StatusPacket distance to the next maintenance service
     */
    public int getDistanceToNextMaintenanceService() {
        // Big-endian, with byte 8 high and byte 9 low, for 0..65535. Example: 0x01 0x02 gives 258.
        return (((data[VALUE_INDEX_8] << 8) & 0xFF00) | ((data[VALUE_INDEX_9] & 0xFF)));
    }

    /**
     * This method is used to get the total distance driven.
     *
     * @return StatusPacket total distance driven
     */
    public int getTotalDistanceDriven() {
        // 24-bit big-endian value from bytes 10..12, for 0..16777215. Byte 12 is also the first
        // byte of the time since reset.
        return (((data[VALUE_INDEX_10] << 16) & 0xFF0000) | ((data[VALUE_INDEX_11] << 8) & 0xFF00) | ((data[VALUE_INDEX_12]) & 0xFF));
    }

    /**
     * To get the payload bytes
     *
     * @return returns the array of bytes of the payload
     */

    public byte[] getPayload() {
        // Bytes 6..19 (14 bytes), covering every field after the flag bytes.
        return Arrays.copyOfRange(data, PAYLOAD_START, PACKET_LENGTH);
    }

    /**
     * This method is used to get the number of TRX resets.
     *
     * @return StatusPacket number of TRX resets
     */
    public int getNumberTrxReset() {
        // Byte 6 alone, the same byte that holds the front tyre pressures.
        return (int) Utils.getIntFromByteArray(
                Arrays.copyOfRange(data, TRX_RESET_OFFSET, TRX_RESET_OFFSET + TRX_RESET_LENGTH));
    }

    /**
     * This method is used to get the number of CC resets.
     *
     * @return StatusPacket number of CC resets
     */
    public int getNumberCcReset() {
        // Byte 7 alone, the same byte that holds the rear tyre pressures.
        return (int) Utils.getIntFromByteArray(
                Arrays.copyOfRange(data, CC_RESET_OFFSET, CC_RESET_OFFSET + CC_RESET_LENGTH));
    }

    /**
     * This method is used to get the number of successful commands.
     *
     * @return StatusPacket number of successful commands
     */
    public int getNumberSuccessfulCommands() {
        // Bytes 8..9, the same bytes as the maintenance distance, but decoded by Utils rather than
        // by the shifts above.
        return (int) Utils.getIntFromByteArray(
                Arrays.copyOfRange(data, SUCCESSFUL_COMMANDS_OFFSET, SUCCESSFUL_COMMANDS_OFFSET + SUCCESSFUL_COMMANDS_LENGTH));
    }

    /**
     * This method is used to get the number of failed commands.
     *
     * @return StatusPacket number of failed commands
     */
    public int getNumberFailedCommands() {
        // Bytes 10..11, which overlap the total distance driven.
        return (int) Utils.getIntFromByteArray(
                Arrays.copyOfRange(data, FAILED_COMMANDS_OFFSET, FAILED_COMMANDS_OFFSET + FAILED_COMMANDS_LENGTH));
    }

    /**
     * This method is used to get the time since reset.
     *
     * @return StatusPacket time since reset
     */
    public long getTimeSinceReset() {
        // Bytes 12..15. Byte 12 is shared with the total distance driven.
        return Utils.getLongFromByteArray(
                Arrays.copyOfRange(data, TIME_SINCE_RESET_OFFSET, TIME_SINCE_RESET_OFFSET + TIME_SINCE_RESET_LENGTH));
    }

    /**
     * StatusPacket Builder
     */
    public static final class StatusPacketBuilder extends PacketBuilder {

        /**
         * Routed through setRawData so the base setData also gets the length check and the copy.
         */
        @Override
        PacketBuilder setData(byte[] data) {
            return setRawData(data);
        }

        @Override
        public Packet build() {
            return buildStatus();
        }

        /**
         * To set the data of the statusPacket
         *
         * @param bytes : data of byte array
         * @return StatusPacketBuilder : builder of the statusPacket
         */
        StatusPacketBuilder setRawData(byte[] bytes) {
            if (bytes.length != PACKET_LENGTH) {
                throw new IllegalArgumentException("Invalid Length for Packet 7 ");
            } else {
                data = Arrays.copyOf(bytes, bytes.length);
            }

            return this;
        }

        /**
         * To build the StatusPacket
         *
         * @return StatusPacket : the built StatusPacket
         */
        public StatusPacket buildStatus() {
            // The type is checked at build, so a builder with no raw data fails, because byte 2 is
            // still 0.
            if (data[PAYLOAD_TYPE_INDEX] != 0x07) {
                throw new IllegalArgumentException("Incorrect Payload Type for Packet 7 ");
            }
            return new StatusPacket(this);
        }

    }
}
