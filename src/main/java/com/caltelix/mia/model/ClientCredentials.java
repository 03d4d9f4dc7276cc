/*
 * Holds the encryptedData, aad and nonce strings together with a hashed onboarding id for reading
 * or writing as JSON.
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

public class ClientCredentials {

    /**
     * These three carry no annotation, so Gson uses the field names themselves as JSON keys.
     */
    private String encryptedData;
    private String aad;
    private String nonce;

    /**
     * The key spells Id in lower case, unlike the hashedOnboardingID key in PinResponse.
     */
    @SerializedName("hashedOnboardingId")
    private String hashedOnboardingId;

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getAad() {
        return aad;
    }

    public void setAad(String aad) {
        this.aad = aad;
    }

    public String getHashedOnboardingId() {
        return hashedOnboardingId;
    }

    public void setHashedOnboardingId(String hashedOnboardingId) {
        this.hashedOnboardingId = hashedOnboardingId;
    }
}
