/*
 * Builds the fixed 33-byte trans message: the TRANS code in byte 0, followed by 32 data bytes.
 */
package com.jallazo.inblue.communication.vehicle.sdk.protocol.message;

public class TransMessage extends Message2 {
    private static final int TRANS_SIZE = 33;
    private static final int TYPE_OFFSET = 1;
    private static final int KEY_SIZE = 32;

    public TransMessage(Message2.Builder builder) {
        super(builder);
    }

    public static class Builder extends Message2.Builder {
        public Builder() {
            super();
            payload = new byte[TRANS_SIZE];
        }

        @Override
        public Message2 build() {
            return buildTrans();
        }

        public Builder setData(byte[] data) {
            // Copies exactly 32 bytes: shorter input throws, longer input is truncated, and
            // without this call bytes 1 to 32 stay zero.
            System.arraycopy(data, 0, payload, TYPE_OFFSET, KEY_SIZE);
            return this;
        }

        public TransMessage buildTrans() {
            payload[0] = MessageType.TRANS.getCode();
            return new TransMessage(this);
        }

    }
}
