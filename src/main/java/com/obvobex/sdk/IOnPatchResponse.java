package com.obvobex.sdk;

import org.json.JSONObject;

/**
 * Outcome of MIBManager.sendPatchApiRequest.
 */
@Deprecated
public interface IOnPatchResponse {
    void onPatchSuccess(String response);

    void onPatchError(JSONObject error);
}
