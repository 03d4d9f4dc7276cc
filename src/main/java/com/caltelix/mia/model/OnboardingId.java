/*
 * Holds one onboarding id string, read and written under the JSON key onboardingID.
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

public class OnboardingId {

    @SerializedName("onboardingID")
    private String OnboardingId;

    public String getOnboardingId() {
        return OnboardingId;
    }

    public void setOnboardingId(String onboardingId) {
        OnboardingId = onboardingId;
    }

}
