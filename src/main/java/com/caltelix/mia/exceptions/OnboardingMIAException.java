/*
 * Onboarding error that sets the onboarding title and maps level-one codes to onboarding messages.
 * MIAException's factory picks it for codes from EXP_CODE_MIN to EXP_CODE_MAX.
 */
package com.caltelix.mia.exceptions;

import com.caltelix.mia.mia.R;

public class OnboardingMIAException extends MIAException {

    public final static int EXP_CODE_MIN = 3000;
    /**
     * Negative codes lie outside the factory range, so instances carrying them have to be built
     * directly with a constructor.
     */
    public static final int ONBOARDING_SEND_CLIENT_CREDENTIALS_FAILED = -1002;
    public static final int ONBOARDING_SEND_SUCCESSFUL_FAILED = -1003;
    public final static int ONBOARDING_UNABLE_TO_DECRYPT_OR_PERIST_CLIENT_CREDENTIALS = 3004;
    /**
     * Upper bound of the factory range 3000..3004. A new code above it would fall through to
     * another type or to the base class.
     */
    public final static int EXP_CODE_MAX = 3004; // Please always update with the biggest error code

    public OnboardingMIAException(int errorCodeLevel0, int errorCodeLevel1, String description) {
        super(errorCodeLevel0, errorCodeLevel1, description);
    }

    public OnboardingMIAException(int errorCodeLevel0, int errorCodeLevel1, String description, Exception e) {
        super(errorCodeLevel0, errorCodeLevel1, description, e);
    }

    @Override
    public int getMessageResourceId() {
        setTitleId(R.string.exception_title_onboarding);
        // Any code without a case, including -1003, falls to the generic finish-onboarding
        // message.
        switch (getErrorCodeLevel1()) {
            case ONBOARDING_SEND_CLIENT_CREDENTIALS_FAILED:
                return R.string.onboarding_error_send_client_credentials;
            case 3000:
                return R.string.onboarding_session_not_found;
            case 3001:
                return R.string.onboarding_session_expired;
            case 3002:
                return R.string.onboarding_unable_to_create_session_key;
            case 3003:
                return R.string.onboarding_unable_to_send_sms;
            case 3004:
                return R.string.onboarding_internal_invalid_pin;
            default:
                return R.string.onboarding_error_finish_onboarding;
        }
    }
}
