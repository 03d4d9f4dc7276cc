/*
 * OAuth error chosen by MIAException's factory for level-one codes 5000 through 5004 inclusive. It
 * keeps the base message mapping, so these codes resolve to the generic server-side message unless
 * the description is one of the base markers.
 */
package com.caltelix.mia.exceptions;

public class OAuthException extends MIAException {
    public static final int EXP_CODE_ID_OAUTH_INVALID_CREDENTIALS = 5000;
    public static final int EXP_CODE_ID_OAUTH_ACCESS_TOKEN_EXPIRED = 5001;
    public static final int EXP_CODE_ID_OAUTH_INVALID_CLIENT_ID = 5002;
    public static final int EXP_CODE_ID_OAUTH_INVALID_TOKEN = 5004;

    public OAuthException(int errorCodeLevel0, int errorCodeLevel1, String description) {
        super(errorCodeLevel0, errorCodeLevel1, description);
    }
}
