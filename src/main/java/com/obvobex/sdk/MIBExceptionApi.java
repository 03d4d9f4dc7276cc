/*
 * Converts a Volley request failure into an MIBException that carries an HTTP code as well as a
 * Name and a detail. The constructor starts from the defaults (UNKNOWN_ERROR, empty detail, code
 * -1). parseVolleyError then overwrites them from the error's class or its JSON body, and toJSON
 * adds the code under "code".
 */
package com.obvobex.sdk;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class MIBExceptionApi extends MIBException {

    static private String TAG = "MIBExceptionApi";

    private int httpCode = -1;

    MIBExceptionApi(VolleyError error) {
        super();
        MIBLog.logEnter(TAG);
        parseVolleyError(error);
    }

    private void parseVolleyError(VolleyError error) {
        MIBLog.logEnter(TAG);
        // The exact class comparison means a subclass of NoConnectionError or TimeoutError skips
        // these branches and goes on to body parsing.
        if (error.getClass().equals(NoConnectionError.class)) {
            NoConnectionError noConnectionError = (NoConnectionError) error;
            this.httpCode = -1;
            this.detail = noConnectionError.getMessage();
            this.name = MIBError.Name.MIB_API_CONNECTION_ERROR;
            return;
        } else if (error.getClass().equals(TimeoutError.class)) {
            this.httpCode = 408;
            this.name = MIBError.Name.MIB_API_TIMEOUT_ERROR;
            return;
        }
        NetworkResponse networkResponse = error.networkResponse;
        // Without a body the defaults stay, namely UNKNOWN_ERROR and httpCode -1.
        if (networkResponse == null || networkResponse.data == null) {
            return;
        }
        String response;
        try {
            response = new String(error.networkResponse.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            MIBLog.logError(TAG, "error response, bad encoding" + e);
            return;
        }

        MIBLog.logError(TAG, "error: " + response);
        try {
            JSONObject jsonError = new JSONObject(response);
            // Two body shapes are read. A nested "error" object with "statusCode" and "message" or
            // "name" gives MIB_API_ERROR. Top-level "httpCode" and "moreInformation" leave the
            // name unchanged.
            if (jsonError.has("error")) {
                this.name = MIBError.Name.MIB_API_ERROR;
                JSONObject jsonErrorObject;
                jsonErrorObject = jsonError.getJSONObject("error");
                if (jsonErrorObject.has("statusCode")) {
                    this.httpCode = Integer.parseInt(jsonErrorObject.get("statusCode").toString());
                }
                if (jsonErrorObject.has("message")) {
                    this.detail = jsonErrorObject.get("message").toString();
                }
                else if (jsonErrorObject.has("name")) {
                    this.detail = jsonErrorObject.get("name").toString();
                }
            }
            else {
            if (jsonError.has("httpCode")) {
                this.httpCode = Integer.parseInt(jsonError.get("httpCode").toString());
            }
            if (jsonError.has("moreInformation")) {
                this.detail = jsonError.get("moreInformation").toString();
            }
            }

        } catch (Exception e) {
            // Any parse failure, including a non-numeric code, falls back to the raw HTTP status
            // and the whole body text; a name already set to MIB_API_ERROR is kept.
            this.httpCode = error.networkResponse.statusCode;
            this.detail = response;
        }

    }

    public int getHttpCode() {
        return this.httpCode;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            json.put("code", this.httpCode);
        }
        catch (Exception ignored) {}
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }


}
