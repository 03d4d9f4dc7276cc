package com.jallazo.inblue.sdk.vehiclemanager.event;

/**
 * Key material a vehicle sends at the end of a pairing, installed as an offline key by
 * PairingController.processPairingData2.
 */
public class PairingData {

    private final byte[] signature;
    private final byte[] key;
    private final byte[] secret;

    public PairingData(byte[] signature, byte[] key, byte[] secret) {
        this.signature = signature;
        this.key = key;
        this.secret = secret;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getSecret() {
        return secret;
    }
}
