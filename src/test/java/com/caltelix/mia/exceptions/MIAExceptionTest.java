package com.caltelix.mia.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltelix.mia.mia.R;
import com.caltelix.mia.utils.CrashUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * How server error codes become the exceptions and messages the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class MIAExceptionTest {

    private static HttpException httpError(int status, String body) {
        return new HttpException(Response.error(status, ResponseBody.create(MediaType.parse("application/json"), body)));
    }

    @Test
    public void detailedCodesSelectTheExceptionTypeAndMessage() {
        MIAException qr = MIAException.getCorrespondingException(404, 1531, "QR Not Found");
        assertTrue(qr instanceof QRCodeMIAException);
        assertEquals(R.string.qr_not_exist, qr.getMessageResourceId());
        assertEquals(R.string.exception_title_qr, qr.getTitleId());
        assertEquals(R.string.qr_deactivated, MIAException.getCorrespondingException(400, 1530, "").getMessageResourceId());
        assertEquals(R.string.qr_access_denied, MIAException.getCorrespondingException(403, 1533, "").getMessageResourceId());

        MIAException confirmation = MIAException.getCorrespondingException(409, 1500, "");
        assertEquals(R.string.qr_security_middle, confirmation.getMessageResourceId());
        assertEquals(R.string.exception_title_qr_confirmation, confirmation.getTitleId());

        assertEquals(R.string.onboarding_internal_invalid_pin,
                MIAException.getCorrespondingException(-1, 3004, "").getMessageResourceId());
        assertEquals(R.string.card_not_exists, MIAException.getCorrespondingException(404, 4000, "").getMessageResourceId());
        assertTrue(MIAException.getCorrespondingException(401, 5002, "") instanceof OAuthException);
        assertEquals(R.string.http_error_forbidden, MIAException.getCorrespondingException(403, -1, "").getMessageResourceId());
    }

    @Test
    public void failedCallsAreParsedFromTheErrorBodyOrTheFailure() {
        MIAException fromBody = CrashUtil.parseThrowable(
                httpError(404, "{\"errorMessage\":\"QR Not Found\",\"detailedErrorCode\":\"1531\"}"));
        assertTrue(fromBody instanceof QRCodeMIAException);
        assertEquals(404, fromBody.getErrorCodeLevel0());

        MIAException withoutCode = CrashUtil.parseThrowable(httpError(401, "{\"errorMessage\":\"expired\"}"));
        assertEquals(R.string.http_error_invalid_token, withoutCode.getMessageResourceId());

        assertEquals(R.string.http_error_default_network,
                CrashUtil.parseThrowable(new SocketTimeoutException()).getMessageResourceId());
        assertEquals(R.string.http_error_bad_response,
                CrashUtil.parseThrowable(new IllegalStateException()).getMessageResourceId());
    }
}
