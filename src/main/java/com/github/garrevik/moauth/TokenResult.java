package com.github.garrevik.moauth;

import com.google.gson.annotations.SerializedName;

/**
 * The token endpoint's answer, filled by Gson. Gson builds it through the no-arg constructor, which
 * stamps the time the token was received, so that Authenticator can tell when expires_in has run out.
 */
public class TokenResult {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    /**
     * Lifetime in seconds, counted from timestamp.
     */
    @SerializedName("expires_in")
    private int expiresIn;

    @SerializedName("tenant")
    private String tenant;

    /**
     * Epoch seconds at which this result was made; not part of the JSON.
     */
    private transient int timestamp;

    public TokenResult() {
        timestamp = (int) (System.currentTimeMillis() / 1000);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getTenant() {
        return tenant;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
