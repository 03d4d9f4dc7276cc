package com.obvobex.sdk;

import org.json.JSONObject;

/**
 * Outcome of MIBManager.sendGetAPIRequest.
 */
@Deprecated
public interface IOnGetResponse {
    void onGetSuccess(String response);

    void onGetError(JSONObject error);
}
