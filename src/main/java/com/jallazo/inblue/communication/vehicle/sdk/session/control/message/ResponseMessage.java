/*
 * Builds the outgoing challenge response as type byte 0x03, the payload, an optional flag byte,
 * then a 2-byte MAC. The result is sized to hold exactly the parts that were set.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.control.message;

import java.util.Arrays;

/**
 * Class ResponseMessage
 */
public class ResponseMessage extends Message2 {

	/**
	 * HEADER_SIZE
	 */
	private static final int HEADER_SIZE = 2;


	protected ResponseMessage(ResponseMessageBuilder builder) {
		super(builder);
	}

	public static class ResponseMessageBuilder extends MessageBuilder {
		private byte[] payload;
		private byte flag;
		private byte[] mac;
		private boolean hasFlag = false;

		public ResponseMessageBuilder setPayload(byte[] payload) {
			this.payload = Arrays.copyOfRange(payload, 0, payload.length);

			return this;
		}

		public ResponseMessageBuilder setFlag(byte flag) {
			this.flag = flag;
			hasFlag = true;
			return this;
		}

		public ResponseMessageBuilder setMac(byte[] mac) {
			// Only the first HEADER_SIZE (2) bytes of the given MAC are kept, so it must have at
			// least two bytes.
			this.mac = new byte[HEADER_SIZE];

			System.arraycopy(mac, 0, this.mac, 0, HEADER_SIZE);
			return this;
		}

		public ResponseMessage build() {
			// Payload and MAC must be set first. With a 3-byte payload and a flag, the size is 1 +
			// 3 + 1 + 2 = 7, laid out as type, payload, flag, MAC.
			int size = 0;
			int index = 0;

			size += payload.length + 1 /* type */ + mac.length;
			if (hasFlag) {
				size++;
			}

			data = new byte[size];

			data[index++] = MessageType.RESPONSE.getValue();

			System.arraycopy(payload, 0, data, index, payload.length);
			index += payload.length;

			if (hasFlag) {
				data[index++] = flag;
			}
			System.arraycopy(mac, 0, data, index, mac.length);
			index += mac.length;

			return new ResponseMessage(this);
		}
	}
}
