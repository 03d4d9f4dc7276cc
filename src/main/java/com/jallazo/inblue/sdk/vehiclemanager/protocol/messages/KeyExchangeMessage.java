/*
 * Builds the 37-byte key-exchange payload sent during pairing: a type byte, a 16-byte key id at
 * offset 1 and up to 20 bytes of key data at offset 17. The builder fills its own array. toMessage
 * stamps the type byte, and the BaseMessage constructor copies the array, so later builder changes
 * do not reach a message already built.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.messages;

public class KeyExchangeMessage extends BaseMessage {
    private static int PAYLOAD_SIZE = 37;

    private static final int TYPE_OFFSET2 = 0x01;
    private static final int KEY_ID_LENGTH = 16;
    /**
     * Key data starts right after the id, at byte 17, and 17 + 20 fills the 37 bytes exactly.
     */
    private static final int KEY_DATA_OFFSET = TYPE_OFFSET2 + KEY_ID_LENGTH;
    private static final int KEY_DATA_MAX_LENGTH = 20;

    public KeyExchangeMessage(MessageBuilder messageBuilder) {
        super(messageBuilder);
    }

    public static class KeyExchangeMessageBuilder extends MessageBuilder {

        public KeyExchangeMessageBuilder() {
            payload = new byte[PAYLOAD_SIZE];
        }

        /**
         * Goes through toMessage so the type byte is set on every build.
         */
        @Override
        public BaseMessage build() {
            return toMessage();
        }

        public KeyExchangeMessageBuilder setKeyId(byte[] keyId) {
            System.arraycopy(keyId, 0, payload, TYPE_OFFSET2, KEY_ID_LENGTH);
            return this;
        }

        public KeyExchangeMessage toMessage() {
            payload[0] = PayloadType.VIRTUAL_KEY_INFORMATION_13.getCode();
            return new KeyExchangeMessage(this);
        }

        public KeyExchangeMessageBuilder setKeyData(byte[] keyData) {
            final int keyDataLength = keyData.length > KEY_DATA_MAX_LENGTH ? KEY_DATA_MAX_LENGTH : keyData.length;
            System.arraycopy(keyData, 0, payload, KEY_DATA_OFFSET, keyDataLength);
            return this;
        }
    }
}
