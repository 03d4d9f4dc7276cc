package com.jallazo.inblue.sdk.vehiclemanager.packet;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Creates the Telemetry Packet with information from its Builder
 */
public class TelemetryPacket extends Packet {
    /**
     * A telemetry frame must carry payload type 0x08 at byte 2, and buildTelemetry enforces this.
     */
    private static final int PAYLOAD_TYPE = 0x08;
    private static final int LATITUDE_START = 3;
    private static final int LONGITUDE_START = 7;
    private static final int LATITUDE_FRACTION_START = 4;
    private static final int LATITUDE_FRACTION_LENGTH = 4;
    private static final int LONGITUDE_FRACTION_START = 8;
    private static final int PAYLOAD_START = 11;
    private static final int LONGITUDE_FRACTION_LENGTH = 9;
    private static final int SYNC_STATE_START = 11;
    private static final int FLAG_MASK = 1;
    private static final int DATE_LAST_SYNC_START = 12;
    private static final int DATE_LAST_SYNC_LENGTH = 4;
    private static final int T_COUNT_START = 16;
    private static final int T_COUNT_LENGTH = 4;

    private TelemetryPacket(TelemetryPacketBuilder builder) {
        data = builder.data;
    }

    /**
     * Parse a byte array to a Telemetry Packet
     *
     * @param bytes the byte array to parse
     * @return a Telemetry Packet
     */
    public static TelemetryPacket parse(byte[] bytes) {
        TelemetryPacketBuilder builder = new TelemetryPacket.TelemetryPacketBuilder();
        builder.setRawData(bytes);
        return builder.buildTelemetry();
    }

    /**
     * This method is used to get the latitude.
     *
     * @return float latitude value
     */

    public float getLatitude() {
        float value;
        // Whole part: the low nibble of byte 3 gives the high 4 bits and the high nibble of byte 4
        // the low 4 bits, for 0..255. Fraction: the low nibble of byte 4 plus bytes 5 and 6 form a
        // 20-bit value divided by 1,000,000. Example: 0x01 0x90 0x03 0xE8 gives 25 + 1000/1e6 =
        // 25.001.
        value = ((((data[LATITUDE_START] & 0x0F) << 4) | ((data[LATITUDE_FRACTION_START] >> 4) & 0x0F)))
                + (((data[LATITUDE_FRACTION_START] & 0x0F) << 16)
                | ((data[LATITUDE_FRACTION_START + 1] & 0xFF) << 8)
                | ((data[LATITUDE_FRACTION_START + 2] & 0xFF))) / 1000000F;

        // sign
        if (((data[LATITUDE_START] >> 4) & FLAG_MASK) == 1) {
            value *= -1;
        }
        return value;
    }

    /**
     * This method is used to get the longitude.
     *
     * @return float longitude value
     */

    public float getLongitude() {
        float value;
        // Same encoding as the latitude, shifted to bytes 7..10.
        value = ((((data[LONGITUDE_START] & 0x0F) << 4) | ((data[LONGITUDE_FRACTION_START] >> 4) & 0x0F)))
                + (((data[LONGITUDE_FRACTION_START] & 0x0F) << 16)
                | ((data[LONGITUDE_FRACTION_START + 1] & 0xFF) << 8)
                | ((data[LONGITUDE_FRACTION_START + 2]) & 0xFF)) / 1000000F;

        // sign
        if (((data[LONGITUDE_START] >> 4) & FLAG_MASK) == 1) {
            value *= -1;
        }
        return value;

    }

    /**
     * To get the payload bytes
     *
     * @return returns the array of bytes of the payload
     */

    public byte[] getPayload() {
        // Bytes 11..19 (9 bytes), which covers the synchronization state and both timestamps.
        return Arrays.copyOfRange(data, PAYLOAD_START, PACKET_LENGTH);
    }

    /**
     * This method is used to get the synchronization state.
     *
     * @return TelemetryPacket synchronization state
     */

    public int getSynchronizationState() {
        // The synchronization state is the single byte 11.
        return (int) Utils.getIntFromByteArray(Arrays.copyOfRange(data, SYNC_STATE_START, SYNC_STATE_START + 1));
    }

    /**
     * @return TelemetryPacket date of the last sync
     */
    public long getDateLastSync() {
        // The date of the last sync is bytes 12..15 and the T count below is bytes 16..19.
        return Utils.getLongFromByteArray(Arrays.copyOfRange(data, DATE_LAST_SYNC_START, DATE_LAST_SYNC_START + DATE_LAST_SYNC_LENGTH));
    }

    /**
     * @return TelemetryPacket T count
     */
    public long getTCount() {
        return Utils.getLongFromByteArray(Arrays.copyOfRange(data, T_COUNT_START, T_COUNT_START + T_COUNT_LENGTH));
    }

    /**
     * TelemetryPacket Builder
     */
    public static final class TelemetryPacketBuilder extends PacketBuilder {

        /**
         * Routed through setRawData so the length check and copy also apply when the base setData
         * is called.
         */
        @Override
        PacketBuilder setData(byte[] bytes) {
            return setRawData(bytes);
        }

        @Override
        public Packet build() {
            return buildTelemetry();
        }

        /**
         * To set the data of the telemetryPacket
         *
         * @param bytes : data of byte array
         * @return TelemetryPacketBuilder : builder of the TelemetryPacket
         */
        TelemetryPacketBuilder setRawData(byte[] bytes) {
            if (bytes.length != PACKET_LENGTH) {
                throw new IllegalArgumentException("Invalid Length for Packet 8 ");
            } else {
                data = Arrays.copyOf(bytes, bytes.length);
            }

            return this;
        }

        /**
         * To build the TelemetryPacket
         *
         * @return TelemetryPacket : the built TelemetryPacket
         */
        public TelemetryPacket buildTelemetry() {
            // The type is checked only here, so a builder built without raw data fails, because
            // byte 2 is still 0.
            if (data[PAYLOAD_TYPE_INDEX] != PAYLOAD_TYPE) {
                throw new IllegalArgumentException("Incorrect Payload Type for Packet 8 ");
            }
            return new TelemetryPacket(this);
        }
    }
}
