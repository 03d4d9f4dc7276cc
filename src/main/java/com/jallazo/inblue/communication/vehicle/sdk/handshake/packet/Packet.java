/*
 * Base for the handshake packets: a fixed 20-byte array with type, subtype and payload-type bytes
 * at indexes 0, 1 and 2. PacketBuilder and its subclasses fill that array and hand it to the
 * packet, which keeps it without copying. parse builds a generic packet from a copy of a 20-byte
 * input, and equality and hashing compare the bytes.
 */
package com.jallazo.inblue.communication.vehicle.sdk.handshake.packet;

import java.util.Arrays;

public class Packet {

    /**
     * Shared with the builder that produced it and returned as is by getData, so writes through
     * either one reach the packet.
     */
    protected byte[] data;

    protected Packet() {
    }

    static final String TAG = "InBlueC.Packet";

    static final int TYPE_INDEX = 0;
    static final int SUBTYPE_INDEX = 1;
    static final int PAYLOAD_INDEX = 2;

    static final int PACKET_LENGTH = 20;

    public static class PacketBuilder {

        /**
         * Zero-filled at creation, so any byte left unset stays 0.
         */
        protected byte[] data = new byte[PACKET_LENGTH];

        protected PacketBuilder() {
        }

        public PacketBuilder setType(byte type) {
            data[TYPE_INDEX] = type;
            return this;
        }

        public PacketBuilder setSubtype(byte subtype) {
            data[SUBTYPE_INDEX] = subtype;
            return this;
        }

        /**
         * Copies the input, so later changes to the caller's array do not reach the packet; any
         * length other than 20 throws.
         */
        PacketBuilder setData(byte[] data) {
            if (data.length != PACKET_LENGTH) {
                throw new IllegalArgumentException("Invalid Length for Packet 7 ");
            }
            this.data = Arrays.copyOf(data, PACKET_LENGTH);
            return this;
        }

        public Packet build() {
            return new Packet(this);
        }
    }

    protected Packet(PacketBuilder builder) {
        data = builder.data;
    }


    public static Packet parse(byte[] data) {
        PacketBuilder builder = new Packet.PacketBuilder();

        builder.setData(data);
        return builder.build();
    }


    public byte[] getData() {
        return data;
    }


    public byte getType() {
        return data[TYPE_INDEX];
    }

    /**
     * Two packets are equal when their 20 bytes match, whatever their subclass; hashCode uses the
     * same bytes, so equal packets hash alike.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }
        Packet packet = (Packet) obj;

        if (Arrays.equals(this.getData(), packet.getData())) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {

        return Arrays.hashCode(getData());
    }

    @Override
    public String toString() {
        return "Packets Array  = " + Arrays.toString(getData());
    }


}
