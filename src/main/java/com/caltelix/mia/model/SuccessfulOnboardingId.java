/*
 * Holds the onboarding id that Gson reads from the onboardingId JSON key.
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

public class SuccessfulOnboardingId {
  @SerializedName("onboardingId")
  private String onboardingId;

  public String getOnboardingId() {
    return onboardingId;
  }

  public void setOnboardingId(String onboardingId) {
    this.onboardingId = onboardingId;
  }
}
