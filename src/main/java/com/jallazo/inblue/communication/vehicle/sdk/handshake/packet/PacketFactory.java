package com.jallazo.inblue.communication.vehicle.sdk.handshake.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class PacketFactory {

    private PacketFactory() {
    }

    static final String TAG = "InBlueC.PacketFactory";

    public static Packet createPacket(byte[] mac, byte lastByte, byte subType) {
        MacPacket.MacPacketBuilder builder = new MacPacket.MacPacketBuilder();
        builder.setMacType(subType).setMacSubtype((byte) (subType+1)).setMac(mac).setLastByte(lastByte);
        return builder.buildMacPacket();
    }

    public static List<Packet> createPackets(byte[] parameters0, byte[] parameters1) {
        byte subType = (byte) new Random().nextInt();
        DerivationPacket.DerivationPacketBuilder parameter0Builder = new DerivationPacket.DerivationPacketBuilder();
        DerivationResultPacket.DerivationResultPacketBuilder parameter1Builder = new DerivationResultPacket.DerivationResultPacketBuilder();
        parameter0Builder.setDerivationType(subType).setDerivationSubtype(subType).setParameters(parameters0);
        parameter1Builder.setResultType(subType).setResultSubtype((byte) (subType+1)).setParameters(parameters1);

        List<Packet> outHandshakeQueue = new ArrayList<>();
        outHandshakeQueue.add(parameter0Builder.buildDerivationPacket());
        outHandshakeQueue.add(parameter1Builder.buildResultPacket());

        return outHandshakeQueue;
    }


}
