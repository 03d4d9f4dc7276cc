/*
 * Assembles the handshake packets that HandshakeController sends: one MAC packet from a MAC, a
 * last byte and a subtype, or a derivation and result packet pair from two 16-byte parameter
 * blocks. All header bytes are set through the builders and the packets are returned built.
 */
package com.jallazo.inblue.communication.vehicle.sdk.handshake.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class PacketFactory {

    private PacketFactory() {
    }

    static final String TAG = "InBlueC.PacketFactory";

    /**
     * Byte 0 gets subType and byte 1 subType+1, cast back to a byte so it wraps: subType 127 gives
     * byte 1 = -128. The MAC fills bytes 3 to 18 and lastByte goes in byte 19, while byte 2 holds
     * the 4 preset by the builder.
     */
    public static Packet createPacket(byte[] mac, byte lastByte, byte subType) {
        MacPacket.MacPacketBuilder builder = new MacPacket.MacPacketBuilder();
        builder.setMacType(subType).setMacSubtype((byte) (subType+1)).setMac(mac).setLastByte(lastByte);
        return builder.buildMacPacket();
    }

    /**
     * Both packets share one random byte: with a draw of 5 the derivation packet starts 5, 5, 1
     * and the result packet 5, 6, 2, each followed by its 16 parameter bytes. The list order,
     * derivation first, is the order HandshakeController sends them.
     */
    public static List<Packet> createPackets(byte[] derivationParameters, byte[] resultParameters) {
        // The cast keeps the low 8 bits of nextInt, and a new Random is created on each call.
        byte subType = (byte) new Random().nextInt();
        DerivationPacket.DerivationPacketBuilder derivationBuilder = new DerivationPacket.DerivationPacketBuilder();
        DerivationResultPacket.DerivationResultPacketBuilder resultBuilder = new DerivationResultPacket.DerivationResultPacketBuilder();
        derivationBuilder.setDerivationType(subType).setDerivationSubtype(subType).setParameters(derivationParameters);
        resultBuilder.setResultType(subType).setResultSubtype((byte) (subType+1)).setParameters(resultParameters);

        List<Packet> outHandshakeQueue = new ArrayList<>();
        outHandshakeQueue.add(derivationBuilder.buildDerivationPacket());
        outHandshakeQueue.add(resultBuilder.buildResultPacket());

        return outHandshakeQueue;
    }


}
