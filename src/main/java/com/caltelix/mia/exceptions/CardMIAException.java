/*
 * Card error that sets the card title and maps level-one code 4000 to the card-not-exists message;
 * any other code gets the generic server-side message.
 */
package com.caltelix.mia.exceptions;

import com.caltelix.mia.mia.R;

public class CardMIAException extends MIAException {

    /**
     * Used as an exact match, not as the start of a range: MIAException's factory creates this
     * type only for code 4000.
     */
    public final static int EXP_CODE_MIN = 4000;
        
    public CardMIAException(int errorCodeLevel0, int errorCodeLevel1, String description) {
        super(errorCodeLevel0, errorCodeLevel1, description);
    }

    public CardMIAException(int errorCodeLevel0, int errorCodeLevel1, String description, Exception e) {
        super(errorCodeLevel0, errorCodeLevel1, description, e);
    }

    @Override
    public int getMessageResourceId() {
        setTitleId(R.string.exception_title_card);
        if(getErrorCodeLevel1() == EXP_CODE_MIN){
            return R.string.card_not_exists;
        }
        return R.string.server_side_error;
    }
}
