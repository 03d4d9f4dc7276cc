package com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.v3;

import java.util.Arrays;

/**
 * Holds the random of a challenge
 */
public class Challenge {
    static final int RANDOM_LONG_LENGTH = 9;
    static final int RANDOM_SHORT_LENGTH = 8;
    private final byte[] random;

    /**
     * Challenge constructor
     *
     * @param rand random byte array (must be of 8 or 9 bytes long)
     * @throws IllegalArgumentException if {@code rand} length is not 8 or 9 bytes
     */
    public Challenge(byte[] rand) {
        // Rejects any length other than 8 or 9 before copying; a null array throws
        // NullPointerException.
        if ((rand.length != RANDOM_LONG_LENGTH) && (rand.length != RANDOM_SHORT_LENGTH)) {
            throw new IllegalArgumentException("Invalid Random length in cryptedID");
        }
        random = Arrays.copyOf(rand, rand.length);
    }

    /**
     * @return byte[] Challenge random
     */
    public byte[] getRandom() {
        // A fresh copy is returned on each call, so the stored random cannot be changed from
        // outside.
        return Arrays.copyOf(random, random.length);
    }
}
