package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for opening a resource by QR code: the raw text of the scanned code under "qrCode".
 */
public class QRCodeBody {

    @SerializedName("qrCode")
    private String qrCode;

    public String getQrCode() {
        return qrCode;
    }

    /**
     * The content of a resource's QR code: which resource it belongs to and the code's own id.
     */
    public static class QRCode {

        @SerializedName("resourceId")
        private String resourceId;

        @SerializedName("qrId")
        private String qrId;

        public String getResourceId() {
            return resourceId;
        }

        public String getQrId() {
            return qrId;
        }
    }
}
