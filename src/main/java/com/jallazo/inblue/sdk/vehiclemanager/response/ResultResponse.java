/*
 * Parses a two-byte result message. The AppMessage constructor is given the expected length of 2,
 * and the type byte is then checked against RESULT. The second byte is mapped to a ResultCode.
 */
package com.jallazo.inblue.sdk.vehiclemanager.response;

public class ResultResponse extends AppMessage {

    private static final int RESULT_INDEX = 1;

    private static final int EXPECTED_LENGTH = 2;

    public enum ResultCode {
        OK((byte) 0),
        TSR_EXPIRED((byte) 1),
        SYNCHRONIZATION_REQUEST((byte) 2),
        KEY_OUTDATED((byte) 3),
        KEY_NOT_YET_ACTIVE((byte) 4),
        PIN_CODE_EXCEEDED((byte) 5),
        SYNC_ALREADY_ONGOING((byte) 6),
        COMMAND_RIGHTS_REFUSED((byte) 7),
        WRONG_CHALLENGE((byte) -15),
        REPEATED_CHALLENGE((byte) -14),
        UNKNOWN_ERROR((byte) -1);


        private byte code;

        ResultCode(byte code) {
            this.code = code;
        }

        /**
         * Scans by stored code. Byte -15 resolves to WRONG_CHALLENGE, and an unlisted byte such as
         * 9 falls back to UNKNOWN_ERROR instead of returning null.
         */
        static ResultCode fromCode(byte code) {
            for (ResultCode resultCode : values()) {
                if (resultCode.code == code) {
                    return resultCode;
                }
            }
            return UNKNOWN_ERROR;
        }

        /**
         * Maps by declaration position, not by code: index 8 gives WRONG_CHALLENGE, whose code is
         * -15.
         */
        static ResultCode fromIndex(int idx) {
            return (idx < 0 || idx >= values().length) ? UNKNOWN_ERROR : ResultCode.values()[idx];
        }

        public byte getCode() {
            return code;
        }
    }

    public ResultResponse(byte[] response) throws Exception {
        super(response, EXPECTED_LENGTH);

        if (getType() != MessageType.RESULT.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public ResultCode getResultCode() {
        // Decodes through fromCode, so negative bytes such as -14 resolve to their named codes
        // rather than being treated as indexes.
        return ResultCode.fromCode(payload[RESULT_INDEX]);
    }

}
