/*
 * Builds the 33-byte synchronization reply. The builder allocates the array, withKey copies
 * exactly 32 key bytes after the type slot, and buildResponse writes the SYNCHRO_RESPONSE type
 * byte at index 0 before constructing the message.
 */
package com.jallazo.inblue.sdk.vehiclemanager.response;

/**
 * Application message sent by the phone during synchronization.
 */

public class SynchroResponse extends AppMessage {
    private static final int PAYLOAD_SIZE = 33;
    private static final int PAYLOAD_OFFSET = 1;
    private static final int KEY_SIZE = 32;

    public SynchroResponse(AppMessage.Builder builder) {
        super(builder);
    }

    public static class Builder extends AppMessage.Builder {
        public Builder() {
            super();
            payload = new byte[PAYLOAD_SIZE];
        }

        @Override
        public AppMessage build() {
            return buildResponse();
        }

        public Builder withKey(byte[] packet) {
            // A key shorter than 32 bytes makes arraycopy throw; bytes beyond the 32nd are
            // ignored.
            System.arraycopy(packet, 0, payload, PAYLOAD_OFFSET, KEY_SIZE);
            return this;
        }

        public SynchroResponse buildResponse() {
            // Because the type byte is set here, at build time, it is present even if withKey is
            // never called.
            payload[0] = MessageType.SYNCHRO_RESPONSE.getCode();
            return new SynchroResponse(this);
        }
    }
}
