package com.jallazo.inblue.sdk.vehiclemanager.packet;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.Arrays;

/**
 * Creates the Result Packet with information from its Builder
 */
public class ResultPacket extends Packet {
    /**
     * Layout after the common header: byte 3 is the result code and bytes 4..19 are 16 data bytes.
     * The payload type must be 0x05.
     */
    private static final int RESULT_INDEX = 3;

    private static final int PAYLOAD_TYPE = 0x05;
    private static final int DATA_OFFSET = 4;
    private static final int DATA_LENGTH = 16;

    private ResultPacket(ResultPacketBuilder builder) {
        data = builder.data;
    }

    /**
     * Parse a byte array to a Result Packet
     *
     * @param bytes the byte array to parse
     * @return a Result Packet
     */
    public static ResultPacket parse(byte[] bytes) {
        ResultPacketBuilder builder = new ResultPacket.ResultPacketBuilder();
        // The length is checked before any indexing, so a short array gets
        // IllegalArgumentException rather than an index error.
        if (bytes.length != PACKET_LENGTH) {
            throw new IllegalArgumentException("Invalid Length for Packet 5 ");
        }
        // setPayloadType throws for any type other than 0x05. The result byte is stored as-is,
        // with no check against ResultType.
        builder.writeId(bytes[ID_INDEX])
                .setPayloadType(bytes[PAYLOAD_TYPE_INDEX])
                .writeSequence(bytes[SEQUENCE_INDEX])
                .setResult(bytes[RESULT_INDEX])
                .setPayload(Arrays.copyOfRange(bytes, DATA_OFFSET, DATA_OFFSET + DATA_LENGTH));
        return builder.buildResult();

    }

    /**
     * Get the Result Byte Code
     *
     * @return the Result Byte Code
     */
    private byte getResultByte() {
        return data[RESULT_INDEX];
    }

    /**
     * @return the data
     */
    public byte[] getData2() {
        // Returns a copy of bytes 4..19, the same range setPayload writes.
        return Arrays.copyOfRange(data, 4, DATA_OFFSET + DATA_LENGTH);
    }

    /**
     * Get the Result Type
     *
     * @return the Result Type
     */
    public ResultType getResult() {
        byte resultByte = getResultByte();
        // The default applies to codes 7..127, to every negative byte and to 0xFF alike, and every
        // one of these is also logged.
        ResultType result = ResultType.UNKNOWN;
        // codes 0..6 match the ordinals; UNKNOWN's negative code has no ordinal
        if (ResultType.isKnownCode(resultByte) && resultByte != ResultType.UNKNOWN.getCode()) {
            result = ResultType.values()[resultByte];
        } else {
            LogManager.e("InBlue.Packet", "Invalid Result Type for Packet 5");
        }
        return result;
    }

    /**
     * The Result Type possible values
     */
    public enum ResultType {
        /**
         * The codes of OK through SYNC_ALREADY_ONGOING must stay equal to their declaration order,
         * because getResult indexes values() by code. (byte) 0xff is -1.
         */
        OK((byte) 0), TSR_EXPIRED((byte) 1), TIMER_RESYNCHRO((byte) 2), KEY_OUTDATED((byte) 3),
        KEY_NOT_YET_ACTIVE((byte) 4), PIN_CODE_EXCEEDED((byte) 5),
        SYNC_ALREADY_ONGOING((byte) 6), UNKNOWN((byte) 0xff);

        private final byte code;

        ResultType(byte code) {
            this.code = code;
        }

        /**
         * Verify if a code is known
         *
         * @param code The code to verify
         * @return True if the code is known, False otherwise
         */
        public static boolean isKnownCode(int code) {
            // The parameter is an int, so a byte argument of 0xFF sign-extends to -1 and matches
            // UNKNOWN, while the int 255 matches nothing.
            ResultType[] values = ResultType.values();
            boolean isValuePresentInEnum = false;
            for (ResultType value : values) {
                if (value.getCode() == code) {
                    isValuePresentInEnum = true;
                    break;
                }
            }
            return isValuePresentInEnum;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Result Packet Builder
     */
    public static final class ResultPacketBuilder extends PacketBuilder {

        /**
         * The base setters are routed to the typed writers, which write the same bytes.
         */
        @Override
        public PacketBuilder setSequence(byte sequence) {
            return writeSequence(sequence);
        }

        @Override
        public Packet build() {
            return buildResult();
        }

        @Override
        public PacketBuilder setId(byte id) {
            return writeId(id);
        }

        /**
         * To set the payload
         *
         * @param bytes : payload value
         * @return ResultPacketBuilder : builder of the ResultPacketBuilder
         */
        public ResultPacketBuilder setPayload(byte[] bytes) {
            // Copies exactly 16 bytes into positions 4..19 and leaves bytes 0..3 unchanged.
            if (bytes.length != DATA_LENGTH) {
                throw new IllegalArgumentException("Incorrect length of the Data_1");
            } else {
                for (int i = 0; i < DATA_LENGTH; i++) {
                    data[i + DATA_OFFSET] = bytes[i];
                }
            }

            return this;
        }

        /**
         * To build the ResultPacket
         *
         * @return ResultPacket : the built ResultPacket
         */
        public ResultPacket buildResult() {
            // No payload type check is made here. Only setPayloadType enforces 0x05, so a builder
            // that skips it yields type 0.
            return new ResultPacket(this);
        }

        /**
         * To set the sequence number
         *
         * @param sequence : sequence number
         * @return ResultPacketBuilder : builder of the ResultPacketBuilder
         */
        public ResultPacketBuilder writeSequence(byte sequence) {
            data[SEQUENCE_INDEX] = sequence;
            return this;
        }

        /**
         * To set the packet id
         *
         * @param id : packet id
         * @return ResultPacketBuilder : builder of the ResultPacketBuilder
         */
        public ResultPacketBuilder writeId(byte id) {
            data[ID_INDEX] = id;
            return this;
        }

        /**
         * To set the payload type
         *
         * @param type : payload type value
         * @return ResultPacketBuilder : builder of the ResultPacketBuilder
         */
        public ResultPacketBuilder setPayloadType(byte type) {
            if (type == PAYLOAD_TYPE) {
                data[PAYLOAD_TYPE_INDEX] = type;
            } else {
                throw new IllegalArgumentException("Incorrect Payload Type for Packet 5 ");
            }

            return this;
        }

        /**
         * To set the result
         *
         * @param result : result value
         * @return ResultPacketBuilder : builder of the ResultPacketBuilder
         */
        public ResultPacketBuilder setResult(byte result) {
            data[RESULT_INDEX] = result;
            return this;
        }
    }

}
