/*
 * Gives the versioned parsers one byte layout: byte 0 is the protocol version, and after a
 * five-byte header splitPayload cuts the payload into a random part and a crypted id.
 */
package com.jallazo.inblue.communication.vehicle.sdk.advertising.parser;

import java.util.Arrays;

/**
 * Base for V2 and V3 advertising data, manufacturer data
 */
public abstract class CryptedIdBase {
    private static final int HEADER_OFFSET = 0;
    private static final int HEADER_LENGTH = 5;
	protected static final int FLAG_BIT_1 = 1;
	protected static final int FLAG_BIT_2 = 2;
	protected static final int FLAG_BIT_4 = 4;

	public static byte getVersion(byte[] data) {
        return data[HEADER_OFFSET];
    }

    /**
     * cryptedIdLen counts random plus id together: with 16 and 9, random is bytes 5..13 and the id
     * is bytes 14..20.
     */
    protected static CryptedIdKeys splitPayload(byte[] data, int cryptedIdLen, int randomLen) throws IllegalArgumentException {
        if (data.length - HEADER_LENGTH < cryptedIdLen) {
            throw new IllegalArgumentException("Scan response data should be at least " + cryptedIdLen + " bytes");
        }
        byte[] random = Arrays.copyOfRange(data, HEADER_LENGTH, HEADER_LENGTH + randomLen);
        byte[] cryptedId = Arrays.copyOfRange(data, HEADER_LENGTH + randomLen, HEADER_LENGTH + cryptedIdLen);
        return new CryptedIdKeys(random, cryptedId);
    }
}
