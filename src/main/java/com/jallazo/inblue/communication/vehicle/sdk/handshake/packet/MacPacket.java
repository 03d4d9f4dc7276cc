/*
 * Builds the 20-byte packet that carries a 16-byte MAC: payload byte preset to 4, MAC at offsets 3
 * to 18 and a caller-chosen value in the last byte at index 19. PacketFactory.createPacket fills
 * type, subtype, MAC and last byte before building, and the packet keeps the builder's array.
 */
package com.jallazo.inblue.communication.vehicle.sdk.handshake.packet;

import java.util.Arrays;

public class MacPacket extends Packet {

    static final int MAC_OFFSET = 3;
    static final int MAC_LENGTH = 16;
    static final int TYPE_VALUE = 4;
    /**
     * Index 19, the one byte after the MAC; header and MAC cover indexes 0 to 18.
     */
    static final int LAST_INDEX = PACKET_LENGTH - 1;

    public static final class MacPacketBuilder extends PacketBuilder {

        public MacPacketBuilder() {
            super();
            // Preset here so MAC packets carry payload value 4 without a setter call.
            data[PAYLOAD_INDEX] = TYPE_VALUE;
        }

        @Override
        public PacketBuilder setSubtype(byte subtype) {
            return setMacSubtype(subtype);
        }

        @Override
        public Packet build() {
            return buildMacPacket();
        }

        @Override
        public PacketBuilder setType(byte type) {
            return setMacType(type);
        }

        /**
         * Exactly 16 bytes are required; they fill offsets 3 to 18 and leave byte 19 for
         * setLastByte.
         */
        public MacPacketBuilder setMac(byte[] mac) {
            if (mac.length != MAC_LENGTH) {
                throw new IllegalArgumentException("incorrect length of MAC");
            }
            for (int i = 0; i < MAC_LENGTH; i++) {
                this.data[MAC_OFFSET + i] = mac[i];
            }

            return this;
        }

        public MacPacket buildMacPacket() {
            return new MacPacket(this);
        }

        public MacPacketBuilder setMacSubtype(byte subtype) {
            data[SUBTYPE_INDEX] = subtype;
            return this;
        }

        public MacPacketBuilder setMacType(byte type) {
            data[TYPE_INDEX] = type;
            return this;
        }

        /**
         * Returns nothing, so it ends any builder chain; createPacket calls it last.
         */
        public void setLastByte(byte lastByte) {
            data[LAST_INDEX] = lastByte;
        }
    }

    /**
     * Private, so instances come only from buildMacPacket; the builder's array is kept, not
     * copied.
     */
    private MacPacket(MacPacketBuilder builder) {
        data = builder.data;
    }


    public byte[] getMac() {
        return Arrays.copyOfRange(data, 3, MAC_LENGTH + 3);
    }
}
