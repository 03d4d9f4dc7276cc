/*
 * Wraps a message as a byte array whose first byte holds a type code. The constructors copy the
 * caller's array, so later writes to that array don't reach the payload. Subclass builders fill
 * the protected data buffer, and build passes the builder to the protected constructor, which
 * copies that buffer again.
 */
package com.jallazo.inblue.sdk.vehiclemanager.payload;

public class Payload {

    private static final int TYPE_INDEX = 0;

    public enum PayloadType {
        RESERVED((byte) 0),
        VIRTUAL_KEY_INFORMATION_13((byte) 13),
        VIRTUAL_KEY_INFORMATION((byte) 14);

        private byte code;

        PayloadType(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Maps by declaration position, not by code: index 1 gives VIRTUAL_KEY_INFORMATION_13,
         * whose code is 13, and any index outside 0..2 gives null.
         */
        public static PayloadType fromIndex(int idx) {
            return (idx < 0 || idx >= PayloadType.values().length) ? null : PayloadType.values()[idx];
        }
    }

    protected byte[] payloadBytes;

    public Payload(byte[] payload) {
        this.payloadBytes = new byte[payload.length];
        System.arraycopy(payload, 0, payloadBytes, 0, payload.length);
    }

    public Payload(byte[] payload, int expectedSize) throws IllegalArgumentException {
        // The length is checked before anything is copied, so a mismatched array leaves no
        // half-built object.
        if (expectedSize != payload.length) throw new IllegalArgumentException("message size mismatch");
        this.payloadBytes = new byte[payload.length];
        System.arraycopy(payload, 0, payloadBytes, 0, payload.length);
    }

    /**
     * Get the payload type
     *
     * @return the payload type
     */
    public byte getType() {
        return payloadBytes[TYPE_INDEX];
    }

    /**
     * Get the payload raw data
     *
     * @return a byte array
     */
    public byte[] getBytes() {
        // Returns the internal array rather than a copy, so a caller's writes change this payload.
        return payloadBytes;
    }

    protected Payload(PayloadBuilder payloadBuilder) {
        this(payloadBuilder.data);
    }

    public static class PayloadBuilder {
        protected byte[] data;

        protected PayloadBuilder() {}

        protected PayloadBuilder withData(byte[] newData) {
            // The base builder leaves data unallocated, so a subclass builder must allocate it
            // first, and it must be at least newData.length long.
            System.arraycopy(newData, 0, data, 0, newData.length);
            return this;
        }

        public Payload build() {
            return new Payload(this);
        }

    }


}
