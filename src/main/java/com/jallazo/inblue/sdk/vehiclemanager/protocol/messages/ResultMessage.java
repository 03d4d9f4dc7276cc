/*
 * Parses the two-byte result payload, a type byte followed by a result code, and rejects any other
 * size or type.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.messages;

public class ResultMessage extends BaseMessage {
    private static final int PAYLOAD_SIZE = 2;
    private static final int RESULT_OFFSET = 1;

    public ResultMessage(byte[] rawData) throws Exception {
        super(rawData, PAYLOAD_SIZE);
        if (getPayloadType() != PayloadType.RESULT.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public ResultCode getResult() {
        return ResultCode.fromCode(payload[RESULT_OFFSET]);
    }

    public static enum ResultCode {
        OK((byte)0x00),
        UNUSED_1((byte)0x01),
        UNUSED_2((byte)0x02),
        UNUSED_3((byte)0x03),
        UNUSED_4((byte)0x04),
        UNUSED_5((byte)0x05),
        UNUSED_6((byte)0x06),
        COMMAND_RIGHTS_REFUSED((byte)0x07),
        /**
         * Stored as 0xFF. It is also the fallback for any code byte not listed, so a raw 0x08
         * reads as UNKNOWN_ERROR.
         */
        UNKNOWN_ERROR((byte)-0x01),
        ;

        private byte code;

        private ResultCode(byte code) {
            this.code = code;
        }

        /**
         * A linear search over all constants that never returns null, because unmatched bytes fall
         * through to UNKNOWN_ERROR.
         */
        static ResultCode fromCode(byte code) {
            for (ResultCode result: ResultCode.values()) {
                if (result.code == code) {
                    return result;
                }
            }

            return UNKNOWN_ERROR;
        }

        public byte getCode() {
            return code;
        }
    }
}
