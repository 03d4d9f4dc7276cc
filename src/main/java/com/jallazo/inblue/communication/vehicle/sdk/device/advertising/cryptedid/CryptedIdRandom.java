/*
 * Holds the 8- or 9-byte random of a crypted ID. Any other length is rejected, and the array is
 * copied on the way in and on the way out, so an instance cannot be changed after it is built.
 */
package com.jallazo.inblue.communication.vehicle.sdk.device.advertising.cryptedid;

import java.util.Arrays;

public class CryptedIdRandom {
    final static int RANDOM_SHORT = 8;
    final static int RANDOM_LONG = 9;
    private final byte[] random;

    public CryptedIdRandom(byte[] rawRandom) {

        if (rawRandom.length != RANDOM_LONG && rawRandom.length != RANDOM_SHORT) {
            throw new IllegalArgumentException("Invalid Random length in cryptedID");
        }
        random = Arrays.copyOf(rawRandom, rawRandom.length);
    }

    public byte[] getRandom() {
        return Arrays.copyOf(random, random.length);
    }
}
