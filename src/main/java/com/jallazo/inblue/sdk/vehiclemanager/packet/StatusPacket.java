package com.jallazo.inblue.sdk.vehiclemanager.packet;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Creates the Status Packet with information from its Builder
 */
public class StatusPacket extends Packet {

    /**
     * Frame layout: byte 3 holds alarm and level, byte 4 flag A and code A, byte 5 fault and
     * warnings 1..7, and bytes 6 and 7 hold nibble levels. Bytes 8..9 are the short counter,
     * 10..12 the long counter, 12..15 the timestamp, 16..17 sensor F and 18..19 sensor G. Sensors
     * A..D reuse bytes 6..11.
     */
    private static final int LENGTH_A = 2;
    private static final int OFFSET_B = 10;
    private static final int LENGTH_C = 2;
    private static final int OFFSET_D = 12;
    private static final int LENGTH_E = 4;
    private static final int OFFSET_F = 16;
    private static final int LENGTH_G = 2;
    private static final int OFFSET_H = 18;
    private static final int LENGTH_I = 2;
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
    private static final int VALUE_INDEX_6C = 6;
    private static final int VALUE_INDEX_1 = 1;
    private static final int VALUE_INDEX_7B = 7;
    private static final int VALUE_INDEX_1B = 1;
    private static final int VALUE_INDEX_82 = 8;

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
     * This method is used to get the sensor F value.
     *
     * @return StatusPacket sensorF
     */
    public int getSensorF() {
        // Reads bytes 16..17, and getSensorG reads bytes 18..19. The decoding is done by Utils.
        return (int) Utils.getIntFromByteArray(Arrays.copyOfRange(data, OFFSET_F, OFFSET_F + LENGTH_G));
    }

    /**
     * This method is used to get the sensor G value.
     *
     * @return StatusPacket sensorG
     */
    public int getSensorG() {
        return (int) Utils.getIntFromByteArray(Arrays.copyOfRange(data, OFFSET_H, OFFSET_H + LENGTH_I));
    }
    /**
     * This method is used to get the status of the alarm.
     *
     * @return true if alarm is on else false
     */
    public boolean isAlarmActive() {
        // Bit 7 of byte 3 is the alarm flag, and the lower 7 bits are the level.
        return (data[VALUE_INDEX_3] & 0x80) != 0;
    }

    /**
     * This method is used to get the level.
     *
     * @return StatusPacket level value
     */
    public float getLevel() {
        // Level range is 0..127, because bit 7 is masked off.
        return toUnsigned((byte) (data[VALUE_INDEX_3] & 0x7F));
    }

    /**
     * This method is used to get the flag.
     *
     * @return StatusPacket FlagA value
     */
    public boolean isFlagA() {
        return (byte) (data[VALUE_INDEX_4] & 0x80) != 0;
    }

    /**
     * This method is used to get the code.
     *
     * @return StatusPacket CodeA value
     */
    public byte getCodeA() {
        // Masking off bit 7 keeps the code non-negative, in the range 0..127.
        return (byte) (data[VALUE_INDEX_4] & 0x7F);
    }

    /**
     * This method is used to get the FlagFault value.
     *
     * @return StatusPacket FlagFault value
     */
    public boolean isFaultFlag() {
        // Bit 7 of byte 5 is the fault flag, and warnings 1..7 are bits 0..6 of the same byte.
        return (data[VALUE_INDEX_5] & 0x80) != 0;
    }

    /**
     * This method is used to get the warning1.
     *
     * @return StatusPacket warning1 value
     */
    public boolean isWarning1() {
        return (data[VALUE_INDEX_5] & 1) != 0;
    }

    /**
     * This method is used to get the warning2.
     *
     * @return StatusPacket warning2 value
     */
    public boolean isWarning2() {
        return (data[VALUE_INDEX_5] & 0x02) != 0;
    }

    /**
     * This method is used to get the warning3.
     *
     * @return StatusPacket warning3 value
     */
    public boolean isWarning3() {
        return (data[VALUE_INDEX_5] & 0x04) != 0;
    }

    /**
     * This method is used to get the warning4.
     *
     * @return StatusPacket warning4 value
     */
    public boolean isWarning4() {
        return (data[VALUE_INDEX_5] & 0x08) != 0;
    }

    /**
     * This method is used to get the warning5.
     *
     * @return StatusPacket warning5 value
     */
    public boolean isWarning5() {
        return (data[VALUE_INDEX_5] & 0x10) != 0;
    }

    /**
     * This method is used to get the warning6.
     *
     * @return StatusPacket warning6 value
     */
    public boolean isWarning6() {
        return (data[VALUE_INDEX_5] & 0x20) != 0;
    }

    /**
     * This method is used to get the warning7.
     *
     * @return StatusPacket warning7 value
     */
    public boolean isWarning7() {
        return (data[VALUE_INDEX_5] & 0x40) != 0;
    }

    /**
     * This method is used to get the LevelA.
     *
     * @return StatusPacket scaled level A value
     */
    public float getScaledLevelA() {
        // Each nibble maps to 0.6..3.6 in steps of 0.2. Example: byte 6 = 0x5A gives A = 5*0.2+0.6
        // = 1.6 and B = 10*0.2+0.6 = 2.6. The byte is masked to 0xFF before >>> so that 0xF0 gives
        // 15, not a sign-filled value.
        return (float) (toUnsigned((byte) ((data[VALUE_INDEX_6] & 0xFF) >>> 4)) * SCALE_FACTOR + OFFSET_FACTOR);
    }

    /**
     * This method is used to get the LevelB.
     *
     * @return StatusPacket scaled level B value
     */
    public float getScaledLevelB() {
        // Level B is the low nibble of byte 6, the byte whose high nibble gives level A.
        return (float) (toUnsigned((byte) (data[VALUE_INDEX_6] & 0x0F)) * SCALE_FACTOR + OFFSET_FACTOR);
    }

    /**
     * This method is used to get the LevelC.
     *
     * @return StatusPacket scaled level C value
     */
    public float getScaledLevelC() {
        // Levels C and D are the high and low nibbles of byte 7, scaled in the same way as A and
        // B.
        return (float) (toUnsigned((byte) ((data[VALUE_INDEX_7] & 0xFF) >>> 4)) * SCALE_FACTOR + OFFSET_FACTOR);
    }

    /**
     * This method is used to get the LevelD.
     *
     * @return StatusPacket scaled level D value
     */
    public float getScaledLevelD() {
        return (float) (toUnsigned((byte) (data[VALUE_INDEX_7] & 0x0F)) * SCALE_FACTOR + OFFSET_FACTOR);
    }

    /**
     * This method is used to get the short counter.
     *
     * @return StatusPacket Counter Short value
     */
    public int getCounterShort() {
        // Big-endian, with byte 8 high and byte 9 low, for 0..65535. Example: 0x01 0x02 gives 258.
        return (((data[VALUE_INDEX_8] << 8) & 0xFF00) | ((data[VALUE_INDEX_9] & 0xFF)));
    }

    /**
     * This method is used to get the long counter.
     *
     * @return StatusPacket Counter Long value
     */
    public int getCounterLong() {
        // 24-bit big-endian value from bytes 10..12, for 0..16777215. Byte 12 is also the first
        // byte of the timestamp.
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
     * This method is used to get the sensor A value.
     *
     * @return StatusPacket sensor A value
     */
    public int getSensorA() {
        // Byte 6 alone, the same byte that holds scaled levels A and B.
        return (int) Utils.getIntFromByteArray(Arrays.copyOfRange(data, VALUE_INDEX_6C, VALUE_INDEX_6C + VALUE_INDEX_1));
    }

    /**
     * This method is used to get the sensor B value.
     *
     * @return StatusPacket sensor B value
     */
    public int getSensorB() {
        // Byte 7 alone, the same byte that holds scaled levels C and D.
        return (int) Utils.getIntFromByteArray(Arrays.copyOfRange(data, VALUE_INDEX_7B, VALUE_INDEX_7B + VALUE_INDEX_1B));
    }

    /**
     * This method is used to get the sensor C value.
     *
     * @return StatusPacket sensor C value
     */
    public int getSensorC() {
        // Bytes 8..9, the same bytes as the short counter, but decoded by Utils rather than by the
        // shifts above.
        return (int) Utils.getIntFromByteArray(Arrays.copyOfRange(data, VALUE_INDEX_82, VALUE_INDEX_82 + LENGTH_A));
    }

    /**
     * This method is used to get the sensor D value.
     *
     * @return StatusPacket sensor D value
     */
    public int getSensorD() {
        // Bytes 10..11, which overlap the long counter.
        return (int) Utils.getIntFromByteArray(Arrays.copyOfRange(data, OFFSET_B, OFFSET_B + LENGTH_C));
    }

    /**
     * This method is used to get the Time stamp.
     *
     * @return StatusPacket Time stamp  value
     */
    public long getTimestamp() {
        // Bytes 12..15. Byte 12 is shared with the long counter.
        return Utils.getLongFromByteArray(Arrays.copyOfRange(data, OFFSET_D, OFFSET_D + LENGTH_E));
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
