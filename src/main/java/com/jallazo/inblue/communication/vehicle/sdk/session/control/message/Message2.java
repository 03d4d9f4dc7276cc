/*
 * Base class for the handshake messages. It holds one byte array whose first byte is the message
 * type, and subclasses read or write fields at fixed offsets within it. Builders fill the array
 * and then pass it to the constructor, which copies it.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.control.message;

/**
 * Class Message2
 */
public class Message2 {

	public enum MessageType {
		RESERVED((byte) 0x00), TRANS((byte) 0x01), CHALLENGE((byte) 0x02), RESPONSE((byte) 0x03), APPLICATION(
				(byte) 0x04); // 4

		private byte value;

		MessageType(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}

		/**
		 * Looks up a type by its position in values(). This works because each constant's byte
		 * equals its position, so 3 gives RESPONSE, while 5 or a negative value gives null.
		 */
		public static MessageType fromValue(int value) {
			if (value >= 0 && value < MessageType.values().length) {
				return MessageType.values()[value];
			} else {
				return null;
			}
		}
	}

	/**
	 * DEFAULT_FLAG
	 */
	private static final int DEFAULT_FLAG = 0;

	/**
	 * Index 0 is always the type byte. Subclasses read their fields from this array directly.
	 */
	protected byte[] data;

	protected Message2(MessageBuilder builder) {
		this(builder.data);
	}

	public Message2(byte[] data) {
		// The input is copied, so later changes to the caller's array do not affect the message.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}

	public Message2(byte[] data, int length) throws IllegalArgumentException {
		// The given length must equal the array length exactly, or construction fails before any
		// copy is made.
		if (length != data.length) {
			throw new IllegalArgumentException("message size mismatch");
		}

		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}

	public byte getType() {
		return data[0];
	}

	/**
	 * Returns the internal array itself, not a copy, so writing into it changes the message.
	 */
	public byte[] getBytes() {
		return data;
	}

	public static class MessageBuilder {
		protected byte[] data;

		protected MessageBuilder() {
		}

		protected MessageBuilder setBytes(byte[] bytes) {
			// Copies into an array that a subclass must already have allocated, with room for all
			// the bytes.
			System.arraycopy(bytes, 0, data, 0, bytes.length);

			return this;
		}

		public Message2 build() {
			return new Message2(this);
		}
	}
}
