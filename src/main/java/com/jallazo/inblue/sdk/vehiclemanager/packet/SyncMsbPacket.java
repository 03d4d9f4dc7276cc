package com.jallazo.inblue.sdk.vehiclemanager.packet;

import java.util.Arrays;

/**
 * SYNC_MSB frame: payload type 0x09, with 16 payload bytes at 3..18. Byte 19 is not written by
 * setPayload.
 */
public class SyncMsbPacket extends Packet {

    private static final int PAYLOAD_TYPE = 0x09;
    private static final int DATA_OFFSET = 3;
    private static final int DATA_LENGTH = 16;

    private SyncMsbPacket(SyncMsbPacketBuilder builder) {
        this.data = builder.data;
    }

    /**
     * Parse a byte array to a SyncMsb Packet
     *
     * @param bytes the byte array to parse
     * @return a SyncMsb Packet
     */
    public static SyncMsbPacket parse(byte[] bytes) {
        SyncMsbPacketBuilder builder = new SyncMsbPacketBuilder();
        // The inherited setData checks for 20 bytes and replaces the whole array, including the
        // preset type byte. buildSyncMsb does not check that byte, so the parsed type is kept as
        // received.
        builder.setData(bytes);
        return builder.buildSyncMsb();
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
     * SyncMsb Packet Builder
     */
    public static final class SyncMsbPacketBuilder extends PacketBuilder {
        public SyncMsbPacketBuilder() {
            // The type is preset in the constructor so built packets carry 0x09 without an
            // explicit setter.
            data[PAYLOAD_TYPE_INDEX] = PAYLOAD_TYPE;
        }
        @Override
        public PacketBuilder setSequence(byte sequence) {
            return writeSequence(sequence);
        }

        @Override
        public Packet build() {
            return buildSyncMsb();
        }

        @Override
        public PacketBuilder setId(byte id) {
            return writeId(id);
        }

        /**
         * To set the payload
         *
         * @param bytes : payload value
         * @return SyncMsbPacketBuilder : builder of the SyncMsbPacket
         */
        public SyncMsbPacketBuilder setPayload(byte[] bytes) {
            // The length is checked before copying, so a wrong size leaves the builder unchanged.
            if (bytes.length != DATA_LENGTH) {
                throw new IllegalArgumentException("Incorrect length of SYNC_MSB");
            }
            for (int i = 0; i < DATA_LENGTH; i++) {
                data[i + DATA_OFFSET] = bytes[i];
            }
            return this;
        }

        /**
         * To build the SyncMsbPacket
         *
         * @return SyncMsbPacket : the built SyncMsbPacket
         */
        public SyncMsbPacket buildSyncMsb() {
            return new SyncMsbPacket(this);
        }

        /**
         * To set the sequence number
         *
         * @param sequence : sequence number
         * @return SyncMsbPacketBuilder : builder of the SyncMsbPacketBuilder
         */
        public SyncMsbPacketBuilder writeSequence(byte sequence) {
            data[SEQUENCE_INDEX] = sequence;
            return this;
        }

        /**
         * To set the packet id
         *
         * @param id : packet id
         * @return SyncMsbPacketBuilder : builder of the SyncMsbPacketBuilder
         */
        public SyncMsbPacketBuilder writeId(byte id) {
            data[ID_INDEX] = id;
            return this;
        }

    }
}
