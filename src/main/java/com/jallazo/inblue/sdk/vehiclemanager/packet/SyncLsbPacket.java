package com.jallazo.inblue.sdk.vehiclemanager.packet;

import java.util.Arrays;

/**
 * Creates the SYNC_LSB Packet with information from its Builder
 */
public class SyncLsbPacket extends Packet {

    /**
     * SYNC_LSB frame: payload type 0x0A, with 16 payload bytes at 3..18. Byte 19 is not written by
     * setPayload.
     */
    private static final int PAYLOAD_TYPE = 0x0A;
    private static final int DATA_OFFSET = 3;
    private static final int DATA_LENGTH = 16;

    private SyncLsbPacket(SyncLsbPacketBuilder builder) {
        this.data = builder.data;
    }

    /**
     * Parse a byte array to a SYNC_LSB Packet
     *
     * @param bytes the byte array to parse
     * @return a SYNC_LSB Packet
     */
    public static SyncLsbPacket parse(byte[] bytes) {
        SyncLsbPacketBuilder builder = new SyncLsbPacketBuilder();
        // The inherited setData checks for 20 bytes and replaces the whole array, including the
        // preset type byte. buildSyncLsb does not check that byte, so the parsed type is kept as
        // received.
        builder.setData(bytes);
        return builder.buildSyncLsb();
    }

    /**
     * To get the payload bytes
     *
     * @return returns the array of bytes of the payload
     */

    public byte[] getPayload() {
        // Returns a copy of bytes 3..18, the range setPayload fills.
        return Arrays.copyOfRange(data, DATA_OFFSET, DATA_OFFSET + DATA_LENGTH);
    }

    /**
     * SYNC_LSB Packet Builder
     */
    public static final class SyncLsbPacketBuilder extends PacketBuilder {
        public SyncLsbPacketBuilder() {
            // The type is preset here so built packets carry 0x0A without an explicit setter.
            // PacketFactory pairs this packet with sequence id + 1.
            data[PAYLOAD_TYPE_INDEX] = PAYLOAD_TYPE;
        }
        @Override
        public PacketBuilder setSequence(byte sequence) {
            return writeSequence(sequence);
        }

        @Override
        public Packet build() {
            return buildSyncLsb();
        }

        @Override
        public PacketBuilder setId(byte id) {
            return writeId(id);
        }

        /**
         * To set the payload
         *
         * @param bytes : payload value
         * @return SyncLsbPacketBuilder : builder of the SyncLsbPacket
         */
        public SyncLsbPacketBuilder setPayload(byte[] bytes) {
            // The length is checked before copying, so a wrong size leaves the builder unchanged.
            if (bytes.length != DATA_LENGTH) {
                throw new IllegalArgumentException("Incorrect length of SYNC_LSB");
            }
            for (int i = 0; i < DATA_LENGTH; i++) {
                data[i + DATA_OFFSET] = bytes[i];
            }
            return this;
        }

        /**
         * To build the SyncLsbPacket
         *
         * @return SyncLsbPacket : the built SyncLsbPacket
         */
        public SyncLsbPacket buildSyncLsb() {
            // No type or length check is made at build. The packet holds whatever the builder's
            // array contains.
            return new SyncLsbPacket(this);
        }

        /**
         * To set the sequence number
         *
         * @param sequence : sequence number
         * @return SyncLsbPacketBuilder : builder of the SyncLsbPacketBuilder
         */
        public SyncLsbPacketBuilder writeSequence(byte sequence) {
            data[SEQUENCE_INDEX] = sequence;
            return this;
        }

        /**
         * To set the packet id
         *
         * @param id : packet id
         * @return SyncLsbPacketBuilder : builder of the SyncLsbPacketBuilder
         */
        public SyncLsbPacketBuilder writeId(byte id) {
            data[ID_INDEX] = id;
            return this;
        }

    }
}
