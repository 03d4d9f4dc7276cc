/*
 * Keeps client secrets in SecurePreferences under the key clientId:baseUrl, so one client id can
 * hold a separate secret for each server. Example: client id abc and base url api use the key
 * abc:api. Every failure is printed and swallowed: storing and clearing fail silently, and loading
 * returns null.
 */
package com.github.garrevik.moauth.credentials;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class InKeyStoreCredentialsStore implements MoAuthCredentialsStore {

    private static final String SEPARATOR = ":";

    @Override
    public void storeCredentials(MoAuthCredentials moAuthCredentials, String baseUrl) {
        try {
            SecurePreferences.setValue(moAuthCredentials.getClientID() + SEPARATOR + baseUrl, moAuthCredentials.getClientSecret());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public MoAuthCredentials loadCredentials(String username, String baseUrl) {
        try {
            // The empty default lets a missing key and a stored empty secret both lead to null.
            String secret = SecurePreferences.getStringValue(username + SEPARATOR + baseUrl, "");
            if (secret != null && !secret.isEmpty()) {
                return new MoAuthCredentials(username, secret);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void clearCredentials(String username, String baseUrl) {
        try {
            SecurePreferences.removeValue(username + SEPARATOR + baseUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
