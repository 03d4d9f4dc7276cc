/*
 * Builds the POST to /v2/apps/initialize. The constructor fills the JSON body with the SDK
 * identification data, the app name and the key user, and getHeaders adds the stored user token as
 * Authorization when one exists.
 */
package com.obvobex.sdk;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Send a POST request to initialise the application.
 **/
abstract class AppInitRequest extends MIBRequestPost{
	
	AppInitRequest(Context aContext, String aAppId, String aKeyUserId) {
		super(aContext, "/v2/apps/initialize");
		MIBLog.logEnter("MIBRequestAppInitialize");
		body = new JSONObject();

		// A failing put is only logged, so the request still goes out with the fields that were
		// set before the failure.
		try {
			body.put("sdkIdentification", new JSONObject(MIBManager.getInstance().getIdentificationData()));
			body.put("appName", aAppId);
			body.put("keyUser", aKeyUserId);
		} catch (Exception e) {
			MIBLog.logError("MIBRequestAppInitialize", "Bad data", e);
		}
	}

	@Override
	protected Map<String, String> getHeaders() {
		MIBLog.logEnter("MIBRequestAppInitialize");
		Map<String, String> headers = super.getHeaders();

		String token = MIBManager.getMibFsUserToken();

		if(!MIBHelpers.isNullOrEmpty(token)){
			MIBLog.logInfo("MIBRequestAppInitialize", "Add fs token");
			headers.put("Authorization", token);
		}

		return headers;
	}
}
