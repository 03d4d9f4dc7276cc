/*
 * On user-initialization success, clears the TA installing flag so forceInstall isn't ignored,
 * then starts the install with the response; a forceInstall error takes the failure path.
 */
package com.obvobex.sdk;

import org.json.JSONObject;

class UserInitSuccessCallback extends Callback<JSONObject> {

    final InitializeUserRetry retry;

    UserInitSuccessCallback(InitializeUserRetry retry) {
        this.retry = retry;
    }

    @Override
    public void onResult(JSONObject resultObject) {

        MIBLog.logInfo(MIBTa.logTag, "InitializeUser: success");
        try {
            retry.ta.taInstalling = false;
            retry.ta.forceInstall(resultObject);
        } catch(MIBException exception) {
            this.retry.handleFailure(exception);
        }
    }
}
