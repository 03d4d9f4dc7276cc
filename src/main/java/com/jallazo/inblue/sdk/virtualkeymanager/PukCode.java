package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * PUK code that unblocks a blocked PIN code.
 */
public class PukCode {

    private final String puk;

    public PukCode(String puk) {
        this.puk = puk;
    }

    public byte[] getBytes() {
        // Encodes with the platform default charset, as PinCode does; throws if puk is null.
        return puk.getBytes();
    }
}
