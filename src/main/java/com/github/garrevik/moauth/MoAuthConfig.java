package com.github.garrevik.moauth;

import java.util.List;

/**
 * What one tenant's token requests need: the authorization server, the client credentials and the
 * tenant sent along in the "tenant" header.
 */
public class MoAuthConfig {

    private final List<String> scopes;
    private final String tokenUri;
    private final String clientID;
    private final String clientSecret;
    private final String tenantId;

    public MoAuthConfig(List<String> scopes, String tokenUri, String clientID, String clientSecret, String tenantId) {
        this.scopes = scopes;
        this.tokenUri = tokenUri;
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.tenantId = tenantId;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public String getTokenUri() {
        return tokenUri;
    }

    public String getClientID() {
        return clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getTenantId() {
        return tenantId;
    }
}
