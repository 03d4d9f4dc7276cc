/*
 * Builds the first of the two outgoing handshake packets: a 20-byte array with the payload byte
 * preset to 1 and 16 derivation parameter bytes at offsets 3 to 18. PacketFactory sets the type
 * and subtype bytes and the parameters, then builds it, and the packet keeps the builder's array.
 */
package com.jallazo.inblue.communication.vehicle.sdk.handshake.packet;

import java.util.Arrays;

class DerivationPacket extends Packet {

    static final int MAC_OFFSET = 3;
    static final int MAC_LENGTH = 16;
    static final int TYPE_VALUE = 1;

    public static final class DerivationPacketBuilder extends PacketBuilder {
        public DerivationPacketBuilder() {
            super();
            // Preset here so derivation packets carry payload value 1 without a setter call.
            this.data[PAYLOAD_INDEX] = TYPE_VALUE;
        }

        /**
         * The overrides route generic setters to the derivation versions, so both paths write the
         * same bytes.
         */
        @Override
        public PacketBuilder setSubtype(byte subtype) {
            return setDerivationSubtype(subtype);
        }

        @Override
        public Packet build() {
            return buildDerivationPacket();
        }

        @Override
        public PacketBuilder setType(byte type) {
            return setDerivationType(type);
        }

        public DerivationPacket buildDerivationPacket() {
            return new DerivationPacket(this);
        }

        /**
         * Returns nothing, so it ends any builder chain; throws unless exactly 16 bytes are given.
         */
        public void setParameters(byte[] parameters) {
            if (parameters.length != MAC_LENGTH) {
                throw new IllegalArgumentException("incorrect length of the derivation parameters");
            }

            for (int i = 0; i < MAC_LENGTH; i++) {
                this.data[MAC_OFFSET + i] = parameters[i];
            }
        }

        public DerivationPacketBuilder setDerivationSubtype(byte subtype) {
            this.data[SUBTYPE_INDEX] = subtype;
            return this;
        }

        public DerivationPacketBuilder setDerivationType(byte type) {
            this.data[TYPE_INDEX] = type;
            return this;
        }
    }

    protected DerivationPacket(DerivationPacketBuilder builder) {
        this.data = builder.data;
    }


    /**
     * Copy of bytes 3 to 18, the range setParameters filled.
     */
    public byte[] getMac() {
        return Arrays.copyOfRange(this.data, 3, MAC_LENGTH + 3);
    }
}
