/*
 * Builds outgoing sync packets: each method draws one random byte for the id and sequence and
 * copies a 16-byte payload in through the matching builder, which throws IllegalArgumentException
 * on any other length.
 */
package com.jallazo.inblue.sdk.vehiclemanager.packet;

import java.util.Random;

/**
 * Creates the respective packets
 */

public final class PacketFactory {
    static final String LOG_TAG = "InBlue.PacketFactory";

    private PacketFactory() {
    }

    /**
     * For byte array to the packet
     *
     * @param payload :data of the packet
     * @return packet : returns the packet
     */
    public static Packet createSyncMsbPacket(byte[] payload) {
        byte randomByte = (byte) new Random().nextInt();

        SyncMsbPacket.SyncMsbPacketBuilder builder = new SyncMsbPacket.SyncMsbPacketBuilder();
        builder.writeId(randomByte)
                .writeSequence(randomByte)
                .setPayload(payload);
        return builder.buildSyncMsb();
    }
    public static Packet createSyncLsbPacket(byte[] payload) {
        byte randomByte = (byte) new Random().nextInt();

        SyncLsbPacket.SyncLsbPacketBuilder builder = new SyncLsbPacket.SyncLsbPacketBuilder();
        // The LSB sequence is that byte plus one, wrapping within a byte, so 127 becomes -128; the
        // MSB packet reuses the byte unchanged.
        builder.writeId(randomByte)
                .writeSequence((byte)(randomByte+1))
                .setPayload(payload);
        return builder.buildSyncLsb();
    }

}
