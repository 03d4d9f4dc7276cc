/*
 * Sends analytics events and exception reports through Firebase and turns network failures into
 * MIAException values. parseThrowable logs the incoming throwable, then picks a result by type: an
 * HTTP error has its body parsed as Response JSON for the status, detailed code and message,
 * timeouts and unknown hosts get one fixed code and anything else another, and the result is
 * logged too.
 */
package com.caltelix.mia.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.caltelix.mia.App;
import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.model.Response;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.HttpException;

public class CrashUtil {

    public static void logCustomAction(String event) {
        FirebaseAnalytics.getInstance(App.getAppContext()).logEvent(event, null);
    }

    /**
     * Every map entry becomes a string bundle parameter; eventParams must not be null.
     */
    public static void logCustomAction(String event, HashMap<String, String> eventParams) {
        Bundle bundle = new Bundle();

        for (Map.Entry<String, String> entry : eventParams.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        FirebaseAnalytics.getInstance(App.getAppContext()).logEvent(event, bundle);
    }

    public static void logException(Throwable throwable) {
        if (throwable != null) {
            throwable.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    public static MIAException parseThrowable(Throwable t) {

        // The throwable is wrapped so a report is recorded even when t is null, since logException
        // skips null.
        CrashUtil.logException(new Exception(t));

        MIAException outputMiaException = null;

        if (t == null) {
            outputMiaException = new MIAException(-1, -1, "BR");
        } else if (t instanceof HttpException) {
            HttpException httpException = (HttpException) t;
            Gson gson = new GsonBuilder().create();
            // If reading the body, the JSON parse or Integer.parseInt on the detailed code throws,
            // outputMiaException stays null, logException skips it and null is returned.
            try {
                Response response = gson.fromJson(httpException.response().errorBody().string(), Response.class);
                int statusCode = httpException.code();
                if (response != null && response.getDetailedErrorCode() != null && !response.getDetailedErrorCode().isEmpty()) {
                    outputMiaException = MIAException.getCorrespondingException(statusCode,
                            Integer.parseInt(response.getDetailedErrorCode()), response.getErrorMessage());
                } else {
                    // Without a usable detailed code the HTTP status is kept, with -1 and an empty
                    // message.
                    outputMiaException = new MIAException(statusCode, -1, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            CrashUtil.logException(outputMiaException);
        } else if (t instanceof SocketTimeoutException || t instanceof UnknownHostException) {
            outputMiaException = new MIAException(-1, -1, "NC");
            CrashUtil.logException(outputMiaException);
        } else {
            outputMiaException = new MIAException(-1, -1, "BR");
            CrashUtil.logException(outputMiaException);
        }

        return outputMiaException;
    }
}
