package com.jallazo.inblue.sdk.vehiclemanager.packet;

import java.util.Arrays;

/**
 * The base class for all the different packets and provide common functionality for all packets.
 */

public class Packet {
    /**
     * Every packet shares this layout: byte 0 is the id, byte 1 the sequence and byte 2 the
     * payload type, in a frame of exactly 20 bytes.
     */
    static final String LOG_TAG = "InBlue.Packet";
    static final int ID_INDEX = 0;
    static final int SEQUENCE_INDEX = 1;
    static final int PAYLOAD_TYPE_INDEX = 2;
    static final int PACKET_LENGTH = 20;
    protected byte[] data;

    protected Packet() {
    }

    protected Packet(PacketBuilder builder) {
        // The packet keeps the builder's own array rather than a copy, so writes through the same
        // builder after build() show up in this packet.
        data = builder.data;
    }

    /**
     * To retrieve the packet from the byte
     *
     * @param data : data of the packet
     * @return packet : returns the packet
     */

    public static Packet fromBytes(byte[] data) {
        // setData copies the input, so later changes to the caller's array do not reach the
        // packet. Any length other than 20 throws IllegalArgumentException.
        PacketBuilder builder = new PacketBuilder();
        builder.setData(data);
        return builder.build();
    }

    /**
     * Returns the data of the packet
     *
     * @return data of the packet
     */
    public byte[] getData() {
        // Returns the internal array, so changes made by the caller alter this packet and its
        // equals and hashCode.
        return data;
    }

    /**
     * To retrieve the packet ID
     *
     * @return packet id
     */
    public byte getId() {
        return data[ID_INDEX];
    }

    /**
     * Used to compare the give packet with the current packet
     *
     * @param o Object
     * @return true if the packet are equivalent, else false
     */
    public boolean equals(Object o) {
        // Equality looks only at the bytes, so packets of different subclasses with identical
        // bytes compare equal. This matches hashCode below.
        if (!(o instanceof Packet)) return false;
        Packet object = (Packet) o;
        if (Arrays.equals(this.getData(), object.getData())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Generates and returns hash code for current object
     *
     * @return HashCode the hash code for current object
     */
    public int hashCode() {
        return Arrays.hashCode(this.getData());
    }

    public String toString() {
        return "Packets Array  = " + Arrays.toString(getData());

    }

    /**
     * Base Packet Builder Class
     */
    public static class PacketBuilder {
        /**
         * Starts zero-filled, so any byte no setter writes stays 0, including the payload type.
         */
        protected byte[] data = new byte[PACKET_LENGTH];

        protected PacketBuilder() {
        }

        /**
         * To set the sequence number
         *
         * @param sequence : sequence number
         * @return PacketBuilder : returns the PacketBuilder
         */
        public PacketBuilder setSequence(byte sequence) {
            data[SEQUENCE_INDEX] = sequence;
            return this;
        }

        /**
         * To set the data
         *
         * @param data :data to set
         * @return PacketBuilder : returns the PacketBuilder
         */

        PacketBuilder setData(byte[] data) {
            if (data.length != 20) {
                throw new IllegalArgumentException("Invalid Length for Packet 7 ");
            } else {
                this.data = Arrays.copyOf(data, data.length);
            }

            return this;
        }

        /**
         * To build Packet
         *
         * @return Packet : returns the Packet
         */
        public Packet build() {
            return new Packet(this);
        }

        /**
         * To set the packet id
         *
         * @param id : packet id
         * @return PacketBuilder : returns the PacketBuilder
         */
        public PacketBuilder setId(byte id) {
            data[ID_INDEX] = id;
            return this;
        }
    }
}
