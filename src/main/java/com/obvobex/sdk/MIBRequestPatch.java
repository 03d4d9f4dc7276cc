/*
 * Base for PATCH requests: the constructor passes method code 7 to RequestBase. Each launch
 * overload stores its JSON argument in the inherited body field before delegating, so the body is
 * in place before the send starts.
 */
package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * Base class for all patch request to the server.
 */
public abstract class MIBRequestPatch extends RequestBase {

    protected MIBRequestPatch(final Context cpContext, final String cpPath) {
        super(cpContext, 7 /* PATCH */, cpPath);
        MIBLog.logEnter(TAG);
    }

    /**
     * data must be non-null, since its toString is logged in full before sending.
     */
    public void launch(JSONObject data) {
        MIBLog.logEnter(TAG);

        MIBLog.logInfo(TAG, "call method MIBRequestPatch.launch: "
                + ", data=" + data.toString());

        this.body = data;
        super.launch();
    }

    public void launch(JSONObject data, int timeout, int numRetry) {
        MIBLog.logEnter(TAG);

        MIBLog.logInfo(TAG, "call method MIBRequestPatch.launch: "
                + ", data=" + data.toString()
                + ", numRetry=" + numRetry);

        this.body = data;
        super.launch(timeout, numRetry);
    }
}
