/*
 * Contract for saving, loading and clearing client credentials, each keyed by a client id together
 * with a base URL.
 */
package com.github.garrevik.moauth.credentials;

public interface MoAuthCredentialsStore {
    void storeCredentials(MoAuthCredentials user, String baseUrl);

    MoAuthCredentials loadCredentials(String username, String baseUrl);

    void clearCredentials(String username, String baseUrl);
}
