/*
 * Reads a received challenge laid out as type byte, key-id byte, nonce, then a 2-byte MAC at the
 * end. The constructor checks only the type byte, not the length.
 */
package com.jallazo.inblue.communication.vehicle.sdk.session.control.message;

import java.util.Arrays;

/**
 * Class ChallengeMessage
 */
public class ChallengeMessage extends Message2 {
	/**
	 * TYPE_INDEX
	 */
	private static final int TYPE_INDEX = 1;

	/**
	 * KEYID_INDEX
	 */
	private static final int KEY_ID_INDEX = 1;

	/**
	 * FLAG_INDEX
	 */

	private static final int FLAG_INDEX = 1;

	/**
	 * NONCE_LENGTH
	 */
	private static final int NONCE_LENGTH = 2;

	/**
	 * MAC_LENGTH
	 */
	private static final int MAC_LENGTH = 2;

	public ChallengeMessage(byte[] payload) throws Exception {
		super(payload);

		if (getType() != MessageType.CHALLENGE.getValue()) {
			throw new Exception("Payload type mismatch");
		}
	}

	public byte getKeyId() {
		// The key id is at index 1, straight after the type byte.
		return data[KEY_ID_INDEX];
	}

	public byte[] getMac() {
		// The MAC is always the last two bytes. For a 6-byte message, that is bytes 4 and 5.
		return Arrays.copyOfRange(data, data.length - MAC_LENGTH, data.length);
	}

	// The nonce lies between the key id and the trailing MAC
	public byte[] getNonce() {
		// For a 6-byte message, the nonce is bytes 2 and 3. A 4-byte message gives an empty nonce,
		// and anything shorter makes copyOfRange throw.
		return Arrays.copyOfRange(data, KEY_ID_INDEX + 1, data.length - MAC_LENGTH);
	}
}
