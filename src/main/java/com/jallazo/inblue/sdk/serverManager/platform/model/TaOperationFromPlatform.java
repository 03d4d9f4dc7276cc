package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * A TA operation as the platform returns it: its id, the DGI message to hand to the TA (hex) and
 * the etag sent back as If-Match when the result is patched.
 */
public class TaOperationFromPlatform {

    private String id;
    private String dgiMessage;
    private String etag;

    public String getId() {
        return id;
    }

    public String getDgiMessage() {
        return dgiMessage;
    }

    public String getEtag() {
        return etag;
    }
}
