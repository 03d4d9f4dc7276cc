package com.caltelix.mia.networking;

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

/**
 * AsyncTask (Background) class used for performing requests
 */
public class RequestTask extends AsyncTask<String, Void, String> {

    private static OkHttpClient client;
    public static final String TAG = "RequestTask";
    private Request mRequest;
    private TaskFinishedListener mListener;
    private int mSuccessCode;

    private static final String ERROR_PREFIX = "err";
    private static final String ERROR_SEPARATOR = ":";
    private static final String KEY_ERROR_CODE = "detailedErrorCode";
    private static final String KEY_ERROR_MSG = "errorMessage";


    /**
     * Constructor
     *
     * @param request     the request object
     * @param successCode the HTTP status code expected on success
     * @param listener    the TaskFinishedListener
     * @param secure      whether certificates and host names are verified
     */
    public RequestTask(Request request, int successCode, TaskFinishedListener listener, boolean secure) {
        super();
        mRequest = request;
        mListener = listener;
        mSuccessCode = successCode;
        if (client == null) {
            OkHttpClient.Builder builder = OkHttpClientFactory.getOkHttpClient(secure);
            client = builder
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS).build();
        }
    }

    @Override
    protected String doInBackground(String... urls) {

        if (urls.length > 0) {
            Log.i(TAG, urls[0]);
        }
        String bodyStr = null;
        Exception requestException = null;
        String errorMessage = "";
        int errorCode = -1;
        JSONObject jsonObject = null;
        int code = -1;
        try {
            Response response = client.newCall(mRequest).execute();

            if (response == null) {
                return null;
            }
            code = response.code();
            // get body
            ResponseBody body = response.body();
            if (body != null) {
                bodyStr = body.string();
                // convert body to jsonObject
                jsonObject = new JSONObject(bodyStr);
                if (jsonObject.isNull(KEY_ERROR_MSG)) {
                    errorMessage = jsonObject.optString("error");
                } else {
                    errorMessage = jsonObject.getString(KEY_ERROR_MSG);
                }
                if (!(jsonObject.isNull(KEY_ERROR_CODE))) {
                    errorCode = jsonObject.getInt(KEY_ERROR_CODE);
                }
            }

            if (code != mSuccessCode) {
                return ERROR_PREFIX + ERROR_SEPARATOR + code + ERROR_SEPARATOR + errorCode + ERROR_SEPARATOR + errorMessage;
            }
            if (jsonObject != null) {
                return jsonObject.toString();
            }
        } catch (IOException | JSONException e) {
            // a body that is not a JSON object (e.g. an array) is returned as it is
            requestException = e;
        }

        if ((requestException != null) && (bodyStr != null) && !bodyStr.startsWith("[")) {
            requestException.printStackTrace();
        }

        if (requestException instanceof JSONException && code != mSuccessCode) {
            return ERROR_PREFIX + ERROR_SEPARATOR + code + ERROR_SEPARATOR + errorCode + ERROR_SEPARATOR + errorMessage;
        }

        if (requestException instanceof IOException) {
            bodyStr = ERROR_PREFIX + ERROR_SEPARATOR + -1 + ERROR_SEPARATOR + -1 + ERROR_SEPARATOR + "NC";
        }

        return bodyStr;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // error case
        if (result != null && result.startsWith(ERROR_PREFIX + ERROR_SEPARATOR)) {
            // split response by ERROR_SEPARATOR, keeping separators inside the message
            String[] parts = result.split(ERROR_SEPARATOR, 4);
            MIAException matchingException = MIAException.getCorrespondingException(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), parts[3]);
            mListener.onTaskFinished(result, matchingException);
        } else {
            // success case
            mListener.onTaskFinished(result, null);
        }
    }

    /**
     * Interface for hearing when task is finished
     */
    public interface TaskFinishedListener {

        /**
         * called if the request task is finished
         *
         * @param result is the result response as String
         */
        void onTaskFinished(String result, MIAException exception);
    }
}
