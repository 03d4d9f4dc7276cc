package com.github.garrevik.moauth.credentials;

import java.io.Serializable;

/**
 * A client id and its secret. Serializable because a Card, which is passed between screens, holds it.
 */
public class MoAuthCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String clientID;
    private final String clientSecret;

    public MoAuthCredentials(String clientID, String clientSecret) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
    }

    public String getClientID() {
        return clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
