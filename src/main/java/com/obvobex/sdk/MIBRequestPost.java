/*
 * Base for POST requests, passing method code 1 to RequestBase; every launch overload stores its
 * JSON in the inherited body field before handing off.
 */
package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * Base class for all post request to the server.
 */
public abstract class MIBRequestPost extends RequestBase {

    protected MIBRequestPost(final Context cpContext, final String cpPath) {
        super(cpContext, 1 /* POST */, cpPath);
        MIBLog.logEnter(TAG);
    }

    /**
     * The default overload sends without cookies.
     */
    public void launch(JSONObject data) {
        this.launch(data, false);
    }

    /**
     * Goes through RequestBase.send rather than launch, and does not log the body.
     */
    public void launch(JSONObject data, boolean withCookies) {
        MIBLog.logEnter(TAG);

        this.body = data;
        super.send(withCookies);
    }

    /**
     * Only this overload logs the full body and uses RequestBase.launch with explicit timeout and
     * retry counts.
     */
    public void launch(JSONObject data, int timeout, int numRetry) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method MIBRequestPost.launch: "
                + ", data=" + data.toString()
                + ", timeout=" + timeout
                + ", numRetry=" + numRetry, false);

        this.body = data;
        super.launch(timeout, numRetry);
    }
}
