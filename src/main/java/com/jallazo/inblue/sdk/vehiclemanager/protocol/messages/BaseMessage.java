package com.jallazo.inblue.sdk.vehiclemanager.protocol.messages;

/**
 * Holds one raw payload whose first byte is the payload type.
 */
public class BaseMessage {
    private static final int TYPE_OFFSET = 0;
    protected byte[] payload;

    protected BaseMessage(MessageBuilder builder) {
        this(builder.payload);
    }

    /**
     * Copies the input, so later changes to the caller's array do not reach the message.
     */
    public BaseMessage(byte[] rawData) {
        this.payload = new byte[rawData.length];
        System.arraycopy(rawData, 0, payload, 0, rawData.length);
    }

    /**
     * The length must match exactly; the type byte is not checked here.
     */
    public BaseMessage(byte[] rawData, int expectedSize) throws IllegalArgumentException{
        if (expectedSize != rawData.length) {
            throw new IllegalArgumentException("message size mismatch");
        }

        payload = new byte[rawData.length];
        System.arraycopy(rawData, 0, payload, 0, rawData.length);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException on an empty payload.
     */
    public byte getPayloadType() {
        return payload[TYPE_OFFSET];
    }

    /**
     * Returns the internal array, not a copy; writes to it change this message.
     */
    public byte[] getPayload() {
        return payload;
    }

    public static enum PayloadType {
        RESERVED((byte) 0x00),
        RESULT((byte) 0x04),
        INSYNC((byte) 0x05),
        VIRTUAL_KEY_INFORMATION_13((byte) 0x0D),
        VIRTUAL_KEY_INFORMATION((byte) 0x0E),
        PAIRED_LIST_INFORMATION((byte) 0x0F);

        private byte code;

        private PayloadType(byte code) {
            this.code = code;
        }

        /**
         * Getter for the unique byte representation of the payload type.
         *
         * @return byte corresponding to the payload type.
         */
        public byte getCode() {
            return code;
        }

        /**
         * Method returning the enum value at a given ordinal.
         *
         * @param code ordinal of the enum value.
         * @return enum value found, or null if out of range.
         */
        public static PayloadType fromCode(int code) {
            // For example, fromCode(4) gives VIRTUAL_KEY_INFORMATION (position 4), not RESULT,
            // whose code is 0x04.
            if (code >= 0 && code < values().length) {
                return values()[code];
            } else {
                return null;
            }
        }
    }

    public static class MessageBuilder {
        protected byte[] payload;

        protected MessageBuilder() {}

        /**
         * The subclass must allocate payload first; a source longer than that array throws.
         */
        protected MessageBuilder withPayload(byte[] payload) {
            System.arraycopy(payload, 0, this.payload, 0, payload.length);
            return this;
        }

        public BaseMessage build() {
            return new BaseMessage(this);
        }
    }
}
