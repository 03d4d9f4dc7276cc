/*
 * Builds the second outgoing handshake packet: a 20-byte array with the payload byte preset to 2
 * and 16 result parameter bytes at offsets 3 to 18. PacketFactory fills type, subtype and
 * parameters on the builder and then builds it; the packet keeps the builder's array through
 * Packet's constructor.
 */
package com.jallazo.inblue.communication.vehicle.sdk.handshake.packet;

import java.util.Arrays;

class DerivationResultPacket extends Packet {
    static final int MAC_OFFSET = 3;
    static final int MAC_LENGTH = 16;
    static final int TYPE_VALUE = 2;


    public static final class DerivationResultPacketBuilder extends PacketBuilder {

        public DerivationResultPacketBuilder() {
            super();
            // Preset here so result packets carry payload value 2 without a setter call.
            this.data[PAYLOAD_INDEX] = TYPE_VALUE;
        }

        /**
         * The overrides route generic setters to the result versions, so both paths write the same
         * bytes.
         */
        @Override
        public PacketBuilder setSubtype(byte subtype) {
            return setResultSubtype(subtype);
        }

        @Override
        public Packet build() {
            return buildResultPacket();
        }

        @Override
        public PacketBuilder setType(byte type) {
            return setResultType(type);
        }

        public DerivationResultPacket buildResultPacket() {
            return new DerivationResultPacket(this);
        }

        /**
         * Returns nothing, so it must come last in a builder chain; throws unless exactly 16 bytes
         * are given.
         */
        public void setParameters(byte[] parameters) {
            if (parameters.length != MAC_LENGTH) {
                throw new IllegalArgumentException("incorrect length of the derivation parameters");
            }

            for (int i = 0; i < MAC_LENGTH; i++) {
                this.data[MAC_OFFSET + i] = parameters[i];
            }
        }

        public DerivationResultPacketBuilder setResultSubtype(byte subtype) {
            this.data[SUBTYPE_INDEX] = subtype;
            return this;
        }

        public DerivationResultPacketBuilder setResultType(byte type) {
            this.data[TYPE_INDEX] = type;
            return this;
        }
    }

    /**
     * Private, so instances come only from buildResultPacket; Packet's constructor keeps the
     * builder's array rather than copying it.
     */
    private DerivationResultPacket(DerivationResultPacketBuilder builder) {
        super(builder);
    }


    /**
     * Copy of bytes 3 to 18, the range setParameters filled.
     */
    public byte[] getMac() {
        return Arrays.copyOfRange(data, MAC_OFFSET, MAC_LENGTH + MAC_OFFSET);
    }


}
