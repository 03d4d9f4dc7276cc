/*
 * Resource error picked by the factory for level-one codes 1000 to 1004. It sets the card title
 * and maps each code to a resource message.
 */
package com.caltelix.mia.exceptions;

import com.caltelix.mia.mia.R;

public class ResourceMIAException extends MIAException {

    public final static int EXP_CODE_MIN = 1000;
    public final static int EXP_CODE_MAX = 1004;

    public ResourceMIAException(int errorCodeLevel0, int errorCodeLevel1, String description) {
        super(errorCodeLevel0, errorCodeLevel1, description);
    }

    public ResourceMIAException(int errorCodeLevel0, int errorCodeLevel1, String description, Exception e) {
        super(errorCodeLevel0, errorCodeLevel1, description, e);
    }

    @Override
    public int getMessageResourceId() {
        setTitleId(R.string.exception_title_card);
        // Code 1003, and any other code without a case, falls to the default and gets the same
        // message as 1000.
        switch (errorCodeLevel1) {
            case 1000: return R.string.resource_not_exists;
            case 1001: return R.string.resource_not_active;
            case 1002: return R.string.resource_couldnt_be_accessed;
            case 1004: // the description tells "already revoked" apart from "already approved"
                // The substring test is case-sensitive, so a description containing lower-case
                // "revoked" selects the approved message.
                if (description.contains("REVOKED"))
                    return R.string.excp_vehicle_already_revoked;
                else
                    return R.string.excp_vehicle_already_approved;
            default: return R.string.resource_not_exists;
        }
    }
}
