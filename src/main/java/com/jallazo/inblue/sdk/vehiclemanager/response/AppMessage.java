package com.jallazo.inblue.sdk.vehiclemanager.response;

/**
 * Object containing an application message payload exchanged with the car.
 */
public class AppMessage {

    private static final int INITIAL_OFFSET = 0;
    /**
     * The byte array containing the payload.
     */
    protected byte[] payload;

    /**
     * Create the AppMessage from the Builder.
     * The data is extracted from the builder.
     */
    protected AppMessage(Builder builder) {
        this(builder.payload);
    }

    /**
     * Copy the data in the payload ByteArray.
     *
     * @param packet the data to copy
     */
    public AppMessage(byte[] packet) {
        // Copies the input, so later changes to packet do not reach the message. A null packet
        // throws NullPointerException.
        payload = new byte[packet.length];
        System.arraycopy(packet, INITIAL_OFFSET, payload, INITIAL_OFFSET, packet.length);
    }

    /**
     * Copy the data in the payload ByteArray with specific length to be checked at creation time.
     *
     * @param packet       the data to copy
     * @param expectedSize expected size of the sent instance to check source array against.
     * @throws IllegalArgumentException if source array not same size as expected one.
     */
    public AppMessage(byte[] packet, int expectedSize) throws IllegalArgumentException {
        // The exact length is checked before any copy is made, so no message object exists for a
        // wrong-sized packet.
        if (expectedSize != packet.length) {
            throw new IllegalArgumentException("AppMessage size mismatch");
        }
        payload = new byte[packet.length];
        System.arraycopy(packet, INITIAL_OFFSET, payload, INITIAL_OFFSET, packet.length);
    }

    /**
     * Get the type of the encoded message from the first byte.
     *
     * @return MessageType
     */
    public byte getType() {
        // Throws ArrayIndexOutOfBoundsException on an empty payload. Subclass constructors call
        // this, so an empty packet cannot build any typed message.
        return payload[0];
    }

    /**
     * @return the array with the data in the payload
     */
    public byte[] getPayload() {
        // Returns the internal array itself, so writes by the caller change this message.
        return payload;
    }

    /**
     * ApplicationMessage type byte
     */
    public enum MessageType {
        RESULT((byte) 0x00),
        COMMAND((byte) 0x01),
        PIN_REQUEST((byte) 0x02),
        SYNCHRO_REQUEST((byte) 0x03),
        INSYNC((byte) 0x04),
        SYNCHRO_RESPONSE((byte) 0x05),
        TRX_INFO((byte) 0x06),
        REMOTE_DIAGNOSTIC((byte) 0x07);

        /**
         * The message type code described by its {@link #getCode()}
         */
        private byte code;

        MessageType(final byte aCode) {
            code = aCode;
        }

        /**
         * Find the MessageType located at the specified position. If it does not exist, returns null.
         *
         * @param aIndex index of required message
         * @return the required MessageType
         */
        public static MessageType fromIndex(final int aIndex) {
            // Looks up by declaration position. The codes here run 0x00 to 0x07 in the same order,
            // so index and code agree.
            if (aIndex < MessageType.values().length && aIndex >= 0)
                return MessageType.values()[aIndex];
            return null;
        }

        /**
         * @return The byte code corresponding to the MessageType.
         */
        public byte getCode() {
            return code;
        }
    }

    /**
     * Builder using the builder pattern.
     */
    public static class Builder {
        /**
         * The byte array containing the payload being built.
         */
        protected byte[] payload;

        protected Builder() {
        }

        /**
         * Set the data to put in the payload.
         *
         * @param packet the data to put in the payload
         * @return Builder
         */
        protected Builder withPayload(byte[] packet) {
            // A subclass builder must allocate payload before this is called, because the base
            // builder leaves it null. A packet longer than the allocated payload throws.
            System.arraycopy(packet, INITIAL_OFFSET, payload, INITIAL_OFFSET, packet.length);
            return this;
        }

        /**
         * Create the AppMessage from the builder
         *
         * @return AppMessage
         */
        public AppMessage build() {
            return new AppMessage(this);
        }
    }
}
