/*
 * Parses a received packet as a challenge, rejecting any whose first byte is not the CHALLENGE
 * code and exposing everything after that byte.
 */
package com.jallazo.inblue.communication.vehicle.sdk.protocol.message;

import java.util.Arrays;

/**
 * class implementing challenge message (message2=challenge code || challenge data)
 */
public class ChallengeMessage extends Message2 {

    public ChallengeMessage(byte[] payload) throws Exception {
        super(payload);
        if (getType() != MessageType.CHALLENGE.getCode())
            throw new Exception("Payload type mismatch");
    }

    public byte[] getChallengeData() {
        return Arrays.copyOfRange(payload, 1, payload.length);
    }

}
