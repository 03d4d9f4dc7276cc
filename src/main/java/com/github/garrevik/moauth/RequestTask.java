/*
 * Runs one prepared OkHttp request on an AsyncTask and hands the outcome to a
 * TaskFinishedListener. doInBackground encodes the result as one string: the raw body when the
 * status is the expected one, otherwise "err:<code>:<message>". onPostExecute decodes that string
 * and either calls onTaskSuccess or builds a MIAException. The exception's message comes from the
 * body, or from getMessage chosen by status and RequestReason. All tasks share one static OkHttp
 * client with 10 second timeouts.
 */
package com.github.garrevik.moauth;

import android.os.AsyncTask;
import android.util.Log;

import com.caltelix.mia.exceptions.MIAException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask extends AsyncTask<String, Void, String> {

    private static final String KEY_ERROR_MSG = "errorMessage";
    private static final String KEY_ERROR_CODE = "detailedErrorCode";
    private static final String ERROR_PREFIX = "err:";

    /**
     * Built by the first task constructed; the validateCertificate flag of later tasks does not
     * change it.
     */
    private static OkHttpClient client;
    private TaskFinishedListener mListener;
    private Request mRequest;
    private int mSuccessCode;
    private RequestReason mRequestReason;

    public RequestTask(Request request, int successCode, TaskFinishedListener listener, boolean validateCertificate) {
        this(request, successCode, null, listener, validateCertificate);
    }

    public RequestTask(Request request, int successCode, RequestReason reason, TaskFinishedListener listener, boolean validateCertificate) {
        super();
        this.mRequest = request;
        this.mListener = listener;
        this.mSuccessCode = successCode;
        // Null when the four-argument constructor is used, which makes getMessage return a generic
        // text followed by the code.
        this.mRequestReason = reason;
        if (client == null) {
            client = OkHttpClientFactory.getOkHttpClient(validateCertificate)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        if(params.length > 0) {
            Log.i("RequestTask", mRequestReason.toString() + " " + params[0]);
        }

        String result = null;
        try {
            Response response = client.newCall(mRequest).execute();
            if (response != null) {
                ResponseBody body = response.body();
                if(body != null) {
                    result = body.string();
                    int responseCode = response.code();
                    if (responseCode != mSuccessCode) {
                        String rawBody = result;
                        // Set before parsing, so a body that is not JSON still leaves
                        // "err:<code>:" when the JSONException is caught below.
                        result = ERROR_PREFIX + responseCode + ":";
                        JSONObject jsonObject = new JSONObject(rawBody);
                        // Prefers the errorMessage field and otherwise takes the error field,
                        // which is "" when absent. For example, a 401 with
                        // {"error":"invalid_client"} gives "err:401:invalid_client".
                        String errMsg = jsonObject.isNull(KEY_ERROR_MSG) ? jsonObject.optString("error") : jsonObject.getString(KEY_ERROR_MSG);

                        result = ERROR_PREFIX + responseCode + ":" + errMsg;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Transport failures use code -1.
            result = ERROR_PREFIX + "-1:" + MIAException.NO_CONNECTION;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null when the response has no body.
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Success means a non-empty body without the error prefix, or an empty body when 204 is
        // expected. An empty body for any other expected code is handled as a failure with code 0.
        if ((mSuccessCode == 204 && result.isEmpty()) || (result != null && !result.isEmpty() && !result.startsWith(ERROR_PREFIX))) {
            mListener.onTaskSuccess(result);
        } else {
            String errorMsg = "";
            int errorCode = 0;

            if(result != null && !result.isEmpty()) {
                try {
                    // The limit of 3 keeps colons inside the message, so "err:500:a:b" gives the
                    // message "a:b". "err:401:" gives an empty message, so getMessage supplies
                    // one.
                    String[] splits = result.split(":", 3);
                    if (splits.length > 2) {
                        errorMsg = splits[2];
                    }
                    errorCode = Integer.parseInt(splits[1]);
                } catch(Exception e) {
                    e.printStackTrace();
                    // A result that does not follow the prefix format is reported as code 500.
                    errorCode = 500;
                }
            }

            if(errorMsg.isEmpty()) {
                // A null or empty result reaches this point with code 0, which getMessage maps to
                // its default text.
                errorMsg = getMessage(errorCode);
            }

            mListener.onTaskFailed(new MIAException(errorCode, -1, errorMsg));
        }
    }

    private String getMessage(int errorCode) {
        if(mRequestReason == null) {
            return "Fehler " + errorCode;
        }

        // The texts for 401 and 400 depend on the request reason. Codes not listed, including 0,
        // fall through to the server error text.
        switch(errorCode) {
            case 401:
                switch(mRequestReason) {
                    case ONBOARDING_CREDENTIALS:
                    case ONBOARDING_PIN:
                        return "On-boarding Session wurde nicht an Hand der gehashten On-borading-ID im Body gefunden";
                    default:
                        return "Authorisierung fehlgeschlagen";
                }
            case 403:
                return "Sie haben keine Berechtigung für die Ressource";
            case 400:
                switch(mRequestReason) {
                    case ONBOARDING_CREDENTIALS:
                    case ONBOARDING_PIN:
                        return "On-boarding Session ist abgelaufen";
                    case LIST_RESOURCES:
                    case GET_RESOURCE:
                    case OPEN_RESOURCE:
                    case CLOSE_RESOURCE:
                        return "Nutzer inaktiv oder nicht gefunden";
                    default:
                        return "Validation schlegt fehl";
                }
            case 404:
                return "Ressource konnte nicht gefunden werden";
            case 500:
            default:
                return "Interner Serverfehler";
        }
    }

    /**
     * Both methods are called from onPostExecute, on the thread that AsyncTask delivers results
     * to.
     */
    public interface TaskFinishedListener {
        void onTaskSuccess(String result);
        void onTaskFailed(MIAException e);
    }

    /**
     * Chooses the error texts in getMessage and labels log lines; the ONBOARDING_PIN and
     * ONBOARDING_CREDENTIALS reasons get their own 400 and 401 texts.
     */
    public enum RequestReason {
        LIST_RESOURCES,
        GET_RESOURCE,
        GET_CARD,
        OPEN_RESOURCE,
        CLOSE_RESOURCE,
        ONBOARDING_PIN,
        ONBOARDING_CREDENTIALS,
        ONBOARDING_SUCCESS
    }

}
