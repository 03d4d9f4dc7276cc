package com.jallazo.inblue.sdk.vehiclemanager.response;

import java.util.Arrays;

/**
 * Synchronization request sent by the car, carrying a 16 bytes challenge.
 */
public class SynchroRequestMessage extends AppMessage {
    /**
     * length of the message containing the message type and the challenge
     */
    private static final int LENGTH = 17;
    private static final int CHALLENGE_START = 1;
    private static final int CHALLENGE_LENGTH = 16;

    public SynchroRequestMessage(byte[] payload) throws Exception {
        // The length is checked in super before the type, so a wrong-sized packet throws
        // IllegalArgumentException even when its type byte is right.
        super(payload, LENGTH);
        if (getType() != MessageType.SYNCHRO_REQUEST.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * @return the byte array containing the {@link #CHALLENGE_START challenge}
     */
    public byte[] getChallengeBytes() {
        // Bytes 1 to 16, the whole message after the type byte.
        return Arrays.copyOfRange(payload, CHALLENGE_START, CHALLENGE_START + CHALLENGE_LENGTH);
    }
}
