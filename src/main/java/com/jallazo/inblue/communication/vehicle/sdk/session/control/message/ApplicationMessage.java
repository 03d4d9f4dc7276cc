/*
 * Wraps application data in a message whose first byte is the APPLICATION type (0x04) and whose
 * remaining bytes are the raw payload. The builder is used when sending, and the byte-array
 * constructor when receiving.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.control.message;

import java.util.Arrays;

/**
 * Class ApplicationMessage
 */
public class ApplicationMessage extends Message2 {
	/**
	 * APP_TYPE_OFFSET
	 */
	private static final int APP_TYPE_OFFSET = 1;

	public ApplicationMessage(MessageBuilder builder) {
		super(builder);
	}

	public ApplicationMessage(byte[] payload) throws Exception {
		super(payload);

		// Received bytes whose first byte is not the APPLICATION type are rejected with an
		// exception, which callers treat as a bad packet.
		if (getType() != MessageType.APPLICATION.getValue()) {
			throw new Exception("Payload type mismatch");
		}
	}

	public byte[] getPayload() {
		// Returns a fresh copy of everything after the type byte. A 1-byte message gives an empty
		// payload.
		return Arrays.copyOfRange(data, APP_TYPE_OFFSET, data.length);
	}

	public static class ApplicationMessageBuilder extends MessageBuilder {

		public ApplicationMessageBuilder setPayload(byte[] message) {
			// setPayload must be called before build, because it allocates data with one leading
			// slot left for the type byte.
			data = new byte[message.length + APP_TYPE_OFFSET];

			System.arraycopy(message, 0, data, APP_TYPE_OFFSET, message.length);

			return this;
		}

		public ApplicationMessage build() {
			data[0] = MessageType.APPLICATION.getValue();

			return new ApplicationMessage(this);
		}
	}
}
