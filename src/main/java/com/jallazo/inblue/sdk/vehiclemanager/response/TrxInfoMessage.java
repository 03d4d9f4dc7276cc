package com.jallazo.inblue.sdk.vehiclemanager.response;

import java.util.Arrays;

/**
 * Application message providing the current trx count and trx state.
 */
public class TrxInfoMessage extends AppMessage {
    /**
     * The payload starts with MessageType at its first byte, and then the TRX count
     * is provided on 2 bytes.
     * Then, the TRX state is provided on 2 bytes.
     */
    private static final int TRX_COUNT_START = 1;
    private static final int TRX_COUNT_LENGTH = 2;
    /**
     * The count is bytes 1-2 and the state bytes 3-4, so a full message is 5 bytes.
     */
    private static final int TRX_STATE_START = TRX_COUNT_START + TRX_COUNT_LENGTH;
    private static final int TRX_STATE_LENGTH = 2;

    /**
     * Only the type is checked. A short payload zero-pads the missing field bytes, and one shorter
     * than 3 bytes makes getTrxStateBytes throw.
     */
    public TrxInfoMessage(byte[] payload) throws Exception {
        super(payload);
        if (getType() != MessageType.TRX_INFO.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * @return the byte array containing the {@link #TRX_COUNT_START current trx count}
     */
    public byte[] getTrxCountBytes() {
        return Arrays.copyOfRange(payload, TRX_COUNT_START, TRX_COUNT_START + TRX_COUNT_LENGTH);
    }

    /**
     * @return the byte array containing the {@link #TRX_STATE_START trx array state}
     */
    public byte[] getTrxStateBytes() {
        return Arrays.copyOfRange(payload, TRX_STATE_START, TRX_STATE_START + TRX_STATE_LENGTH);
    }
}
