/*
 * Base for handshake messages: one byte array whose first byte is the message type, built either
 * from received bytes or by a subclass builder.
 */
package com.jallazo.inblue.communication.vehicle.sdk.protocol.message;

public class Message2 {
    private static final int DEFAULT_OFFSET = 0;
    protected byte[] payload;

    protected Message2(Builder builder) {
        this(builder.payload);

    }

    /**
     * Copies the bytes, so later changes to the caller's array do not alter the message.
     */
    public Message2(byte[] payload) {
        // Preventing copy of the pointer
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    public Message2(byte[] payload, int targetLength) throws IllegalArgumentException {
        if (targetLength != payload.length)
            throw new IllegalArgumentException("message size mismatch");

        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    /**
     * Reads byte 0; an empty payload throws ArrayIndexOutOfBoundsException.
     */
    public byte getType() {
        return payload[DEFAULT_OFFSET];
    }

    /**
     * Returns the internal array itself rather than a copy.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * The payload array is allocated by subclass builders before the message is built.
     */
    public static class Builder {
        protected byte[] payload;

        protected Builder() {
        }

        protected Builder setPayload(byte[] payload) {
            System.arraycopy(payload, 0, this.payload, 0, payload.length);
            return this;
        }

        public Message2 build() {
            return new Message2(this);
        }


    }

    public enum MessageType {
        RESERVED((byte) 0x00),
        TRANS((byte) 0x01),
        CHALLENGE((byte) 0x02),
        RESPONSE((byte) 0x03);


        private byte code;

        MessageType(byte code) {
            this.code = code;
        }

        /**
         * Looks up by position in values(), which matches the codes because the constants are
         * declared in order 0x00 to 0x03; codes outside 0..3 give null.
         */
        public static MessageType fromCode(int code) {
            if (code >= 0 && code < values().length)
                return values()[code];
            return null;
        }

        public byte getCode() {
            return code;
        }
    }
}
