/*
 * Parses and holds the 20-byte challenge packet received during the handshake. parseChallenge
 * copies the type, subtype and payload bytes and the 16 challenge bytes at offsets 3 to 18 into a
 * builder, and buildChallengePacket rejects the result unless the payload byte is 3. The packet
 * shares the builder's array, while getChallenge hands out a copy.
 */
package com.jallazo.inblue.communication.vehicle.sdk.handshake.packet;

import java.util.Arrays;

public class ChallengePacket extends Packet {

    private static final int MAC_OFFSET = 3;
    private static final int MAC_LENGTH = 16;
    private static final int TYPE_VALUE = 3;

    /**
     * Starts from an all-zero array and, unlike the other builders, does not preset the payload
     * byte, so setPayloadType(3) must be called before buildChallengePacket.
     */
    public static final class ChallengePacketBuilder extends PacketBuilder {

        /**
         * These overrides route the generic setters and build to the challenge versions, so calls
         * made through a PacketBuilder reference write the same bytes.
         */
        @Override
        public PacketBuilder setSubtype(byte subtype) {
            return setChallengeSubtype(subtype);
        }

        @Override
        public Packet build() {
            return buildChallengePacket();
        }

        @Override
        public PacketBuilder setType(byte type) {
            return setChallengeType(type);
        }

        /**
         * Exactly 16 bytes are required; they fill offsets 3 to 18.
         */
        public ChallengePacketBuilder setChallenge(byte[] challenge) {
            if (challenge.length != MAC_LENGTH) {
                throw new IllegalArgumentException("Incorrect length of the challenge");
            }

            for (int i = 0; i < MAC_LENGTH; i++) {
                this.data[MAC_OFFSET + i] = challenge[i];
            }

            return this;
        }

        public ChallengePacket buildChallengePacket() {
            if (data[PAYLOAD_INDEX] != TYPE_VALUE) {
                throw new IllegalArgumentException("Incorrect Payload Type for Packet 3 ");
            }
            return new ChallengePacket(this);
        }

        public ChallengePacketBuilder setChallengeSubtype(byte subtype) {
            this.data[SUBTYPE_INDEX] = subtype;
            return this;
        }

        public ChallengePacketBuilder setPayloadType(byte payloadType) {
            this.data[PAYLOAD_INDEX] = payloadType;
            return this;
        }

        public ChallengePacketBuilder setChallengeType(byte type) {
            this.data[TYPE_INDEX] = type;
            return this;
        }
    }

    protected ChallengePacket(ChallengePacketBuilder builder) {
        this.data = builder.data;
    }


    /**
     * Length is checked before any copy; a 20-byte input whose byte 2 is 1 passes that check but
     * then fails in buildChallengePacket with IllegalArgumentException.
     */
    public static ChallengePacket parseChallenge(byte[] data) {
        ChallengePacketBuilder builder = new ChallengePacket.ChallengePacketBuilder();
        if (data.length != 20) {
            throw new IllegalArgumentException("Invalid Length for Packet 3 ");
        }

        builder.setChallengeType(data[TYPE_INDEX])
                .setPayloadType(data[PAYLOAD_INDEX])
                .setChallengeSubtype(data[SUBTYPE_INDEX])
                .setChallenge(Arrays.copyOfRange(data, MAC_OFFSET, MAC_LENGTH + MAC_OFFSET));

        return builder.buildChallengePacket();
    }


    /**
     * Returns a fresh copy of bytes 3 to 18, so callers cannot alter the packet.
     */
    public byte[] getChallenge() {
        return Arrays.copyOfRange(this.data, MAC_OFFSET, MAC_LENGTH + MAC_OFFSET);
    }


}
