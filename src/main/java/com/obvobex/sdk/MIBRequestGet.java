/*
 * Base for GET requests: the constructor passes method code 0 to RequestBase, and both launch
 * overloads only log the call, with timeout and retry count where given, before delegating
 * unchanged.
 */
package com.obvobex.sdk;

import android.content.Context;

public abstract class MIBRequestGet extends RequestBase {

    protected MIBRequestGet(final Context cpContext, final String cpPath) {
        super(cpContext, 0 /* GET */, cpPath);
        MIBLog.logEnter(TAG);
    }

    @Override
    public void launch() {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "call method MIBRequestGet.launch");

        super.launch();
    }

    @Override
    public void launch(int cTimeout, int cNumRetry) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "call method MIBRequestGet.launch: " + ", timeout=" + cTimeout
                + ", numRetry=" + cNumRetry);

        super.launch(cTimeout, cNumRetry);
    }
}
