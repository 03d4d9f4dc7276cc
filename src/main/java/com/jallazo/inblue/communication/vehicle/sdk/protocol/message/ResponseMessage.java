/*
 * Builds outgoing response messages laid out as the RESPONSE code, the response data and, only
 * when setTrailer was called, one trailing byte.
 */
package com.jallazo.inblue.communication.vehicle.sdk.protocol.message;

import android.util.Log;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class ResponseMessage extends Message2 {

    protected ResponseMessage(Builder builder) {
        super(builder);
    }

    public static class Builder extends Message2.Builder {
        private byte[] responseData;
        private byte trailer;
        private boolean hasTrailer = false;

        @Override
        public Message2 build() {
            return buildResponse();
        }

        public Builder setTrailer(byte trailer) {
            this.trailer = trailer;
            this.hasTrailer = true;
            return this;
        }

        public Builder setResponseData(byte[] data) {
            // Keeps a copy, so later changes to the caller's array do not affect the built
            // message.
            this.responseData = Arrays.copyOfRange(data, 0, data.length);
            Log.d("TEST", "Response: " + Utils.byteArrayToHexString(this.responseData));
            return this;
        }

        public ResponseMessage buildResponse() {
            // For example, 3 data bytes with a trailer give a 5-byte payload: [0x03, d0, d1, d2,
            // trailer].
            int payloadLen = 1 + responseData.length;
            payloadLen = hasTrailer ? payloadLen + 1 : payloadLen;

            payload = new byte[payloadLen];

            payload[0] = MessageType.RESPONSE.getCode();
            System.arraycopy(responseData, 0, payload, 1, responseData.length);

            if (hasTrailer) {
                payload[1 + responseData.length] = this.trailer;
            }
            return new ResponseMessage(this);
        }
    }
}
