/*
 * Carries a challenge, a PIN and a hashed onboarding id, all set together by one constructor and
 * written under fixed JSON keys.
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

public class PinResponse {

    @SerializedName("challenge")
    private String challenge;

    @SerializedName("pin")
    private String pin;

    /**
     * The key spells ID in capitals, unlike the hashedOnboardingId key in ClientCredentials, so
     * the two classes do not share one JSON name.
     */
    @SerializedName("hashedOnboardingID")
    private String hashedOnboardingId;

    public PinResponse(String challenge, String pin, String hashedOnboardingId) {
        this.challenge = challenge;
        this.pin = pin;
        this.hashedOnboardingId = hashedOnboardingId;
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getHashedOnboardingId() {
        return hashedOnboardingId;
    }

    public void setHashedOnboardingId(String hashedOnboardingId) {
        this.hashedOnboardingId = hashedOnboardingId;
    }

}
