/*
 * QR error that maps level-one codes to QR messages and chooses between two titles. Codes 1500 and
 * 1501 keep the confirmation title, and every other path switches to the plain QR title before
 * matching.
 */
package com.caltelix.mia.exceptions;

import com.caltelix.mia.mia.R;

public class QRCodeMIAException extends MIAException {

    public final static int EXP_CODE_MIN = 1500;
    public final static int EXP_CODE_MAX = 1599;

    public final static int EXP_CODE_DEAKTIVATED = 1530;
    public final static int EXP_CODE_QR_NOT_FOUND = 1531;
    public final static int EXP_CODE_QR_NOT_FOR_RESOURCE = 1532;
    public final static int EXP_CODE_USER_HAS_NO_PERMISSON = 1533;

    /**
     * Marker description, compared only after every numeric code misses; for example code 1599
     * with description UQR gives the unknown-QR message.
     */
    public static final String UNKNOWN_QR ="UQR";

    public QRCodeMIAException(int errorCodeLevel0, int errorCodeLevel1, String description) {
        super(errorCodeLevel0, errorCodeLevel1, description);
    }

    public QRCodeMIAException(int errorCodeLevel0, int errorCodeLevel1, String description, Exception e) {
        super(errorCodeLevel0, errorCodeLevel1, description, e);
    }

    @Override
    public int getMessageResourceId() {
        setTitleId(R.string.exception_title_qr_confirmation);
        if(getErrorCodeLevel1() == 1500){
            return R.string.qr_security_middle;
        } else if (getErrorCodeLevel1() == 1501) {
            return R.string.qr_security_high;
        }

        // Reached only when the code is neither 1500 nor 1501, so the title set above is replaced
        // here.
        setTitleId(R.string.exception_title_qr);

        if(getErrorCodeLevel1() == EXP_CODE_DEAKTIVATED){
            return R.string.qr_deactivated;
        } else if (getErrorCodeLevel1() == EXP_CODE_QR_NOT_FOUND){
            return R.string.qr_not_exist;
        } else if (getErrorCodeLevel1() == EXP_CODE_QR_NOT_FOR_RESOURCE){
            return R.string.qr_wrong_resource;
        } else if (getErrorCodeLevel1() == EXP_CODE_USER_HAS_NO_PERMISSON){
            return R.string.qr_access_denied;
        }else if(getDescription().equals(UNKNOWN_QR)){
            return R.string.qr_unknown;
        }
        return R.string.server_side_error;
    }
}
