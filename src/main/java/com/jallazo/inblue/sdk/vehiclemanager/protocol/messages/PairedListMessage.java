/*
 * Parses the 101-byte paired-list payload, a type byte followed by five 20-byte entries, and
 * rejects any other size or type.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.messages;

public class PairedListMessage extends BaseMessage {
    private static final int PAYLOAD_SIZE = 101;
    private static final int ENTRY_SIZE = 20;
    private static final int ENTRY_COUNT = 5;

    public PairedListMessage(byte[] rawData) throws Exception {
        super(rawData, PAYLOAD_SIZE);
        if (getPayloadType() != PayloadType.PAIRED_LIST_INFORMATION.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public byte[][] getPairedEntries() {
        final byte[][] table = new byte[ENTRY_COUNT][ENTRY_SIZE];

        for (int i = 0; i < ENTRY_COUNT; i++) {
            // Entry i starts after the type byte at 1 + 20i, so the last entry spans bytes 81 to
            // 100.
            System.arraycopy(payload, ENTRY_SIZE * i + 1, table[i], 0, ENTRY_SIZE);
        }

        return table;
    }
}
