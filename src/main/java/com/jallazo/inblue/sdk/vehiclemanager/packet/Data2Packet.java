package com.jallazo.inblue.sdk.vehiclemanager.packet;

import java.util.Arrays;

/**
 * Creates the Data 2 Packet with information from its Builder
 */
public class Data2Packet extends Packet {
    /**
     * Layout after the header: byte 3 is a result code and bytes 4..19 are 16 data bytes. The
     * payload type must be 0x06.
     */
    private static final int RESULT_INDEX = 3;
    private static final int PAYLOAD_TYPE = 0x06;
    private static final int DATA_OFFSET = 4;
    private static final int DATA_LENGTH = 16;

    private Data2Packet(Data2PacketBuilder builder) {
        data = builder.data;
    }

    /**
     * Parse a byte array to a Data2 Packet
     *
     * @param bytes the byte array to parse
     * @return a Data2 Packet
     */
    public static Data2Packet parse(byte[] bytes) {
        Data2PacketBuilder builder = new Data2PacketBuilder();
        // The length is checked before indexing, so a short array throws IllegalArgumentException,
        // not an index error.
        if (bytes.length != PACKET_LENGTH) {
            throw new IllegalArgumentException("Invalid Length for Packet 6 ");
        }
        // The stored sequence is the received one plus 1, with wraparound (0x7F to 0x80, 0xFF to
        // 0x00). Byte 1 of getData therefore differs from the input, and the result does not equal
        // Packet.fromBytes of the same bytes. The type is checked before the result.
        builder.writeId(bytes[ID_INDEX])
                .setPayloadType(bytes[PAYLOAD_TYPE_INDEX])
                .writeSequence((byte)(bytes[SEQUENCE_INDEX]+1))
                .setResult(bytes[RESULT_INDEX])
                .setPayload(Arrays.copyOfRange(bytes, DATA_OFFSET, DATA_OFFSET + DATA_LENGTH));
        return builder.buildData2();
    }

    /**
     * To get the payload bytes
     *
     * @return returns the array of bytes of the payload
     */

    public byte[] getPayload() {
        // Returns a copy of bytes 4..19.
        return Arrays.copyOfRange(data, DATA_OFFSET, DATA_OFFSET + DATA_LENGTH);
    }



    /**
     * Get the Result Byte Code
     *
     * @return the Result Byte Code
     */
    public byte getResultCode() {
        // Returns the raw byte, not mapped to ResultType.
        return data[RESULT_INDEX];
    }

    /**
     * Data 2 Packet Builder
     */
    public static final class Data2PacketBuilder extends PacketBuilder {
        @Override
        public PacketBuilder setSequence(byte sequence) {
            return writeSequence(sequence);
        }

        @Override
        public Packet build() {
            return buildData2();
        }

        @Override
        public PacketBuilder setId(byte id) {
            return writeId(id);
        }

        /**
         * To set the payload
         *
         * @param bytes : payload value
         * @return Data2PacketBuilder : builder of the Data2PacketBuilder
         */
        public Data2PacketBuilder setPayload(byte[] bytes) {
            // Copies exactly 16 bytes into 4..19 and leaves bytes 0..3 unchanged.
            if (bytes.length != DATA_LENGTH) {
                throw new IllegalArgumentException("Incorrect length of the Data_2");
            } else {
                for (int i = 0; i < DATA_LENGTH; i++) {
                    data[i + DATA_OFFSET] = bytes[i];
                }
            }

            return this;
        }

        /**
         * To build the Data2Packet
         *
         * @return Data2Packet : the built Data2Packet
         */
        public Data2Packet buildData2() {
            // A builder used without setPayloadType fails here, because byte 2 is still 0.
            if (data[PAYLOAD_TYPE_INDEX] == PAYLOAD_TYPE) {
                return new Data2Packet(this);
            } else {
                throw new IllegalArgumentException("Incorrect Payload Type for Packet 6 ");
            }
        }

        /**
         * To set the sequence number
         *
         * @param sequence : sequence number
         * @return Data2PacketBuilder : builder of the Data2PacketBuilder
         */
        public Data2PacketBuilder writeSequence(byte sequence) {
            data[SEQUENCE_INDEX] = sequence;
            return this;
        }

        /**
         * To set the packet id
         *
         * @param id : packet id
         * @return Data2PacketBuilder : builder of the Data2PacketBuilder
         */
        public Data2PacketBuilder writeId(byte id) {
            data[ID_INDEX] = id;
            return this;
        }

        /**
         * To set the payload type
         *
         * @param type : payload type value
         * @return Data2PacketBuilder : builder of the Data2PacketBuilder
         */
        public Data2PacketBuilder setPayloadType(byte type) {
            if (type == PAYLOAD_TYPE) {
                data[PAYLOAD_TYPE_INDEX] = type;
            } else {
                throw new IllegalArgumentException("Invalid payload type for packet 6");
            }

            return this;
        }

        /**
         * To set the result
         *
         * @param result : result value
         * @return Data2PacketBuilder : builder of the Data2PacketBuilder
         */
        public Data2PacketBuilder setResult(byte result) {
            // Accepts the codes 0..6 and the byte 0xFF (-1, UNKNOWN) only. Any other value throws,
            // whereas ResultPacket stores any byte.
            if (ResultPacket.ResultType.isKnownCode(result)) {
                data[RESULT_INDEX] = result;
            } else {
                throw new IllegalArgumentException("Invalid Result Type for Packet 6");
            }
            return this;
        }
    }
}
