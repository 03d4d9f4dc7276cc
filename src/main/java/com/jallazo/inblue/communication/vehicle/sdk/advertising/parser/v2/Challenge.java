package com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.v2;

import java.util.Arrays;

/**
 * Holds the random of a challenge
 */
public class Challenge {
    static final int RANDOM_LONG_LENGTH = 9;
    static final int RANDOM_SHORT_LENGTH = 8;
    final private byte[] random;

    /**
     * Challenge constructor
     *
     * @param rand random byte array to copy (must be of 8 or 9 bytes long)
     * @throws IllegalArgumentException if {@code rand} length is not 8 or 9 bytes
     */
    public Challenge(byte[] rand) {
        // Only 8 or 9 bytes are accepted, selecting the short or long derivation. The array is
        // copied so later changes by the caller do not affect it.
        if ((rand.length == RANDOM_LONG_LENGTH) || (rand.length == RANDOM_SHORT_LENGTH)) {
            random = Arrays.copyOf(rand, rand.length);
        } else {
            throw new IllegalArgumentException("Invalid Random length in cryptedID");
        }
    }

    /**
     * Returns a copy of the Challenge random byte array
     *
     * @return byte[] Challenge random
     */
    public byte[] getRandom() {
        return Arrays.copyOf(random, random.length);
    }
}
