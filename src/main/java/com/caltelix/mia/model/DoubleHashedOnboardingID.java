/*
 * Wraps a single string read or written under the JSON key doubleHashedOnboardingId.
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

public class DoubleHashedOnboardingID {

    @SerializedName("doubleHashedOnboardingId")
    private String doubleHashedOnboardingId;

    public DoubleHashedOnboardingID() {
        // Delegates with an empty string, so an instance built this way starts with a non-null
        // value.
        this("");
    }

    public DoubleHashedOnboardingID(String doubleHashedOnboardingId) {
        this.doubleHashedOnboardingId = doubleHashedOnboardingId;
    }

    public String getDoubleHashedOnboardingId() {
        return doubleHashedOnboardingId;
    }

    public void setDoubleHashedOnboardingId(String doubleHashedOnboardingId) {
        this.doubleHashedOnboardingId = doubleHashedOnboardingId;
    }
}
