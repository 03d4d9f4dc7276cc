/*
 * Builds the fixed 67-byte TRANS message: type byte 0x01, key id at index 1, counter at index 2,
 * then 64 payload bytes starting at index 3. The setters may be called in any order, because each
 * writes its own fixed slot.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.control.message;

/**
 * Class TransMessage
 */
public class TransMessage extends Message2 {

	/**
	 * MESSAGE_SIZE
	 */
	private static final int MESSAGE_SIZE = 67;

	/**
	 * KEY_INDEX
	 */
	private static final int KEY_INDEX = 1;


	/**
	 * COUNTER_INDEX
	 */
	private static final int COUNTER_INDEX = 2;

	/**
	 * PAYLOAD_INDEX
	 */

	private static final int PAYLOAD_INDEX = 3;

	/**
	 * PAYLOAD_LENGTH
	 */
	private static final int PAYLOAD_LENGTH = 64;


	public TransMessage(MessageBuilder builder) {
		super(builder);
	}

	public static class TransMessageBuilder extends MessageBuilder {
		public TransMessageBuilder() {
			// 67 = 1 type byte + 1 key-id byte + 1 counter byte + 64 payload bytes. Any slot that
			// is not set stays zero.
			data = new byte[MESSAGE_SIZE];
		}

		public TransMessageBuilder setKeyId(byte keyId) {
			data[KEY_INDEX] = keyId;

			return this;
		}

		public TransMessageBuilder setCounter(byte messageCounter) {
			data[COUNTER_INDEX] = messageCounter;

			return this;
		}

		public TransMessageBuilder setPayload(byte[] payload) {
			// Exactly 64 bytes are always copied. A longer payload is cut off, and a shorter one
			// makes arraycopy throw.
			System.arraycopy(payload, 0, data, PAYLOAD_INDEX, PAYLOAD_LENGTH);

			return this;
		}

		public TransMessage build() {
			// The type byte is written only here, so it is set no matter which setters were
			// called.
			data[0] = MessageType.TRANS.getValue();

			return new TransMessage(this);
		}
	}

}
