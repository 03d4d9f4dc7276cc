/*
 * User error picked by the factory for level-one codes 1800 to 2001. It sets the user title and
 * maps three codes to user messages.
 */
package com.caltelix.mia.exceptions;

import com.caltelix.mia.mia.R;

public class UserMIAException extends MIAException {

    public final static int EXP_CODE_MIN  = 1800;
    public final static int EXP_CODE_MAX = 2001;

    public UserMIAException(int errorCodeLevel0, int errorCodeLevel1, String description) {
        super(errorCodeLevel0, errorCodeLevel1, description);
    }

    public UserMIAException(int errorCodeLevel0, int errorCodeLevel1, String description, Exception e) {
        super(errorCodeLevel0, errorCodeLevel1, description, e);
    }

    @Override
    public int getMessageResourceId() {
        setTitleId(R.string.exception_title_user);
        // Every other code in that range, such as 1900, has no case here and returns the generic
        // server-side message.
        switch (getErrorCodeLevel1()) {
            case 1800: return R.string.user_has_no_permission;
            case 2000: return R.string.user_not_exist;
            case 2001: return R.string.user_not_active;
        }
        return R.string.server_side_error;
    }
}
