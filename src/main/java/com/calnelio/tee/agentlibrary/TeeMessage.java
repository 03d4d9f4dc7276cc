package com.calnelio.tee.agentlibrary;

import com.calnelio.tee.agentlibrary.util.ByteArrays;

/**
 * Immutable TEE MESSAGE container
 */
public class TeeMessage {

    /**
     * Both fields are final, and the payload is exposed only through getPayload.
     */
    private final int id;
    private final byte[] payload;

    public TeeMessage(byte[] payload, int id) {

        this.payload = ByteArrays.copyBytes(payload);
        this.id = id;
    }

    /**
     * Message id.
     * @return Id
     */
    public int getId() {
        return id;
    }

    /**
     * Copy of the message payload.
     * @return Payload message
     */
    public byte[] getPayload() {
        return ByteArrays.copyBytes(payload);
    }


    /**
     * Wrapper around {@link android.os.Process#myUid()}
     * @return UID of the calling application
     */
    static int getCallerUid() {
        // Returns the UID of this process, that is, the app hosting the library.
        return android.os.Process.myUid();
    }
}
