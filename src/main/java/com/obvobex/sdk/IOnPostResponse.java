package com.obvobex.sdk;

import org.json.JSONObject;

/**
 * Outcome of MIBManager.sendPostAPIRequest.
 */
@Deprecated
public interface IOnPostResponse {
    void onPostSuccess(String response);

    void onPostError(JSONObject error);
}
