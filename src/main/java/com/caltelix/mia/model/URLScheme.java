/*
 * Holds the server URLs, the tenant, the onboarding id and the user identifiers that Gson reads
 * from JSON, and several fields are named differently from their keys. isValid checks that the
 * five required values are present and leaves the external id optional.
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

public class URLScheme {

    @SerializedName("resourceServerUrl")
    private String resourceServer;
    @SerializedName("authServerUrl")
    private String authorizationServer;
    @SerializedName("tenantId")
    private String tenantId;
    /**
     * Holds the value of the doubleHashedOnboardingId key.
     */
    @SerializedName("doubleHashedOnboardingId")
    private String onboardingId;
    /**
     * userID is read from the email key.
     */
    @SerializedName("email")
    private String userID;

    @SerializedName("externalUserId")
    private String externalID;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }


    public URLScheme(String resourceServer,
                     String authorizationServer,
                     String tenantId,
                     String onboardingId,
                     String userID,
                     String externalID) {
        this.resourceServer = resourceServer;
        this.authorizationServer = authorizationServer;
        this.tenantId = tenantId;
        this.onboardingId = onboardingId;
        this.userID = userID;
        this.externalID = externalID;

    }

    public String getResourceServer() {
        return resourceServer;
    }

    public void setResourceServer(String resourceServer) {
        this.resourceServer = resourceServer;
    }

    public String getAuthorizationServer() {
        return authorizationServer;
    }

    public void setAuthorizationServer(String authorizationServer) {
        this.authorizationServer = authorizationServer;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getOnboardingId() {
        return onboardingId;
    }

    public void setOnboardingId(String onboardingId) {
        this.onboardingId = onboardingId;
    }

    public String getExternalUserID() {
        // Treats a literal "null" string as no external id and returns null for it; any other
        // value, including an empty string, is returned unchanged.
        if (externalID != null && externalID.equals("null")) return null;
        return externalID;
    }

    public void setExternalUserID(String externalID) {
        this.externalID = externalID;
    }

    /**
     * Checks for null only, so an empty string passes, and externalID is not required.
     */
    public boolean isValid() {
        return resourceServer != null
                && authorizationServer != null
                && tenantId != null
                && onboardingId != null
                && userID != null;
    }
}
