/*
 * Builds a 37-byte type-13 payload. The builder allocates the zeroed buffer, withKeyId and
 * withData2 write into fixed slots, and toPayload stamps the type byte before Payload copies the
 * buffer. Slots that are never set stay zero.
 */
package com.jallazo.inblue.sdk.vehiclemanager.payload;

public class VirtualKeyInfo13Payload extends Payload {

    private static int LENGTH = 37; // type(1) + Key id(16) + data(20)
    /**
     * Used as the key id's start index: the key id fills indexes 1 to 16, right after the type
     * byte.
     */
    private static final int TYPE_OFFSET = 1;
    private static final int KEY_ID_LENGTH = 16;
    private static final int DATA_OFFSET = 17;
    private static final int DATA_LENGTH = 20;

    public VirtualKeyInfo13Payload(PayloadBuilder payloadBuilder) {
        super(payloadBuilder);
    }

    public static class VirtualKeyInfo13Builder extends PayloadBuilder {

        public VirtualKeyInfo13Builder() {
            data = new byte[LENGTH];
        }

        @Override
        public Payload build() {
            return toPayload();
        }

        public VirtualKeyInfo13Builder withKeyId(byte[] keyId) {
            // Copies exactly 16 bytes, so a key id shorter than 16 makes arraycopy throw, and any
            // bytes past 16 are ignored.
            System.arraycopy(keyId, 0, data, TYPE_OFFSET, KEY_ID_LENGTH);
            return this;
        }

        public VirtualKeyInfo13Payload toPayload() {
            // first byte holds the payload type
            data[0] = PayloadType.VIRTUAL_KEY_INFORMATION_13.getCode();
            return new VirtualKeyInfo13Payload(this);
        }

        public VirtualKeyInfo13Builder withData2(byte[] newData) {
            // Clamps the length to 20. A 25-byte input writes only its first 20 bytes into indexes
            // 17..36, and a 5-byte input fills 17..21 and leaves the rest zero.
            System.arraycopy(newData, 0, data, DATA_OFFSET, (newData.length <= DATA_LENGTH) ? newData.length : DATA_LENGTH);
            return this;
        }
    }

}
