/*
 * Carries the error message and detailed error code that Gson reads from JSON, plus a response
 * code that has no JSON key and stays 0 until setResponseCode is called.
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

public class Response {
    @SerializedName("errorMessage")
    private String errorMessage;

    @SerializedName("detailedErrorCode")
    private String detailedErrorCode;

    private int responseCode;

    /**
     * Delegates with empty strings so that both text fields start non-null.
     */
    public Response() {
        this("","");
    }

    public Response(String errorMessage, String detailedErrorCode) {
        this.errorMessage = errorMessage;
        this.detailedErrorCode = detailedErrorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getDetailedErrorCode() {
        return detailedErrorCode;
    }

    public void setDetailedErrorCode(String detailedErrorCode) {
        this.detailedErrorCode = detailedErrorCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
