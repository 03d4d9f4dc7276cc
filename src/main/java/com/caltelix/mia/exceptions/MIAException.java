/*
 * Base application exception that carries a two-level error code and a description, and resolves
 * them to a string resource for the message and a title resource. Subclasses override
 * getMessageResourceId with their own code tables and titles. getCorrespondingException picks the
 * subclass from the level-one code. getTitleId holds whatever the last getMessageResourceId call
 * set, and the constructors start it at the generic exception title.
 */
package com.caltelix.mia.exceptions;

import com.caltelix.mia.mia.R;

/**
 * All exceptions containing a server side error code should inherit this class.
 *
 */

public class MIAException extends Exception {
    /**
     * Compared against HTTP status values such as 401 or 504 below, and set to -1 when the
     * exception is built only from a cause.
     */
    protected int errorCodeLevel0;
    /**
     * Server-specific code whose value range selects the subclass. A value of -1 means there is
     * none, which lets the level-zero checks apply.
     */
    protected int errorCodeLevel1;

    protected String description;
    protected int titleId;

    /**
     * Marker descriptions matched with equals in getMessageResourceId. They carry no code and are
     * only recognized when no numeric check matched first.
     */
    public static final String NO_CONNECTION = "NC";
    public static final String KEYSTORE_NOT_SUPPORTED = "KS";
    public static final String BAD_RESPONSE = "BR";

    /**
     * The cause's message becomes the description, and both codes are -1.
     */
    public MIAException(Exception e) {
        this(-1, -1, e.getMessage(), e);
    }

    public MIAException(Exception e, String message) {
        this(-1, -1, message, e);
    }

    public MIAException(int errorCodeLevel0, int errorCodeLevel1, String description) {
        super(description);
        this.errorCodeLevel0 = errorCodeLevel0;
        this.errorCodeLevel1 = errorCodeLevel1;
        this.description = description;
        this.titleId = R.string.exception_title;
    }

    public MIAException(int errorCodeLevel0, int errorCodeLevel1, String description, Exception e) {
        super(description, e);
        this.errorCodeLevel0 = errorCodeLevel0;
        this.errorCodeLevel1 = errorCodeLevel1;
        this.description = description;
        this.titleId = R.string.exception_title;
    }

    public int getErrorCodeLevel0() {
        return errorCodeLevel0;
    }

    public void setErrorCodeLevel0(int errorCodeLevel0) {
        this.errorCodeLevel0 = errorCodeLevel0;
    }

    public int getErrorCodeLevel1() {
        return errorCodeLevel1;
    }

    public void setErrorCodeLevel1(int errorCodeLevel1) {
        this.errorCodeLevel1 = errorCodeLevel1;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTitleId() {
        return titleId;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    /**
     * Checks run in order and the first match wins, with level-one codes tested before level-zero
     * HTTP codes: level0 404 with level1 -1 gives the not-found message, while level0 404 with
     * level1 1000 gives resource_not_exists.
     */
    public int getMessageResourceId() {
        setTitleId(R.string.exception_title);

        if(errorCodeLevel1 == 9000){
            return R.string.error_internal;
        }

        if(errorCodeLevel1 == 1000){
            return R.string.resource_not_exists;
        }

        if(errorCodeLevel1 == -1 && errorCodeLevel0 == 400){
            return R.string.http_error_bad_request;
        }

        // Invalid Token
        if(errorCodeLevel1 == -1 && errorCodeLevel0 == 401){
            return R.string.http_error_invalid_token;
        }

        // 403 forbidden
        if(errorCodeLevel1 == -1 && errorCodeLevel0 == 403){
            return R.string.http_error_forbidden;
        }

        // Not found.
        if(errorCodeLevel1 == -1 && errorCodeLevel0 == 404){
            return R.string.http_error_not_found;
        }

        // 409 conflict.
        if(errorCodeLevel1 == -1 && errorCodeLevel0 == 409){
            return R.string.http_error_conflict;
        }

        // 428 Precondition required.
        if(errorCodeLevel1 == -1 && errorCodeLevel0 == 428){
            return R.string.http_error_precondition_required;
        }

        // Network / Client specific errors.
        if(errorCodeLevel1 == -1 && (errorCodeLevel0 == 408 || errorCodeLevel0 == 504 ||
             errorCodeLevel0 == 524 || errorCodeLevel0 == 598)){
            // Reached for 408, 504, 524 and 598, which share the generic network message with the
            // NO_CONNECTION marker below.
            return R.string.http_error_default_network;
        }

        // Equality is tested on the constant, so a null description skips these checks and ends at
        // server_side_error.
        if(BAD_RESPONSE.equals(description)){
            return R.string.http_error_bad_response;
        }

        if(KEYSTORE_NOT_SUPPORTED.equals(description)){
            return R.string.error_keystore;
        } else if(NO_CONNECTION.equals(description)) {
            return R.string.http_error_default_network;
        } else if(KEYSTORE_NOT_SUPPORTED.equals(description)) {
            return R.string.error_keystore;
        }
        return R.string.server_side_error;

    }

    /**
     * Get correct exception type for an error level 1code.
     * @param errorLevelZeroCode
     * @param errorLevelOneCode
     * @return a MIAException respectivelly to the error given
     */
    public static MIAException getCorrespondingException(int errorLevelZeroCode, int errorLevelOneCode, String errorDescription) {
        // Ranges are tested in order and the first match decides: 1530 gives QRCodeMIAException,
        // exactly 4000 gives CardMIAException and 5003 gives OAuthException, while 3005 or -1
        // match nothing and give a plain MIAException.
        if (errorLevelOneCode >= QRCodeMIAException.EXP_CODE_MIN && errorLevelOneCode <= QRCodeMIAException.EXP_CODE_MAX)
            return new QRCodeMIAException(errorLevelZeroCode, errorLevelOneCode, errorDescription);

        else if (errorLevelOneCode >= ResourceMIAException.EXP_CODE_MIN && errorLevelOneCode <= ResourceMIAException.EXP_CODE_MAX)
            return new ResourceMIAException(errorLevelZeroCode, errorLevelOneCode, errorDescription);

        else if (errorLevelOneCode >= UserMIAException.EXP_CODE_MIN && errorLevelOneCode <= UserMIAException.EXP_CODE_MAX)
            return new UserMIAException(errorLevelZeroCode, errorLevelOneCode, errorDescription);

        else if (errorLevelOneCode >= OnboardingMIAException.EXP_CODE_MIN && errorLevelOneCode <= OnboardingMIAException.EXP_CODE_MAX)
            return new OnboardingMIAException(errorLevelZeroCode, errorLevelOneCode, errorDescription);

        else if(errorLevelOneCode == CardMIAException.EXP_CODE_MIN)
            return new CardMIAException(errorLevelZeroCode, errorLevelOneCode, errorDescription);

        else if  (errorLevelOneCode >= OAuthException.EXP_CODE_ID_OAUTH_INVALID_CREDENTIALS && errorLevelOneCode <= OAuthException.EXP_CODE_ID_OAUTH_INVALID_TOKEN)
            return new OAuthException(errorLevelZeroCode, errorLevelOneCode, errorDescription);

        return new MIAException(errorLevelZeroCode, errorLevelOneCode, errorDescription);
    }
}
