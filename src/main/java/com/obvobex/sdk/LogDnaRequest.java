package com.obvobex.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

abstract class LogDnaRequest extends MIBRequestPost {
	/**
	 * Computed on the first construction and then shared by all instances.
	 */
	private static String authKey;
	
	LogDnaRequest(Context aContext, ArrayList<String> aTags) {
		super(aContext, String.format("%s%s%s", "/logs/ingest?", "hostname=MIBSDK", "&tags=" + TextUtils.join(",", aTags)));
		MIBLog.logEnter("MIBRequestPostLogDna");
		
		if (MIBHelpers.isNullOrEmpty(authKey)) {
			authKey = MIBHelpers.encodeBase64("<INGESTION_KEY>:");
		}
	}
	
	@Override
	protected boolean getTraceWithRemoteLog() {
		// do not log message sent to log dna service itself
		return false;
	}

	/**
	 * Replaces the base headers entirely. No client id, secret or device info goes to the log
	 * service, only Basic authentication.
	 */
	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json; charset=UTF-8");
		headers.put("Authorization", "Basic " + authKey);
		return headers;
	}

	@Override
	protected String getRootUrl() {
		// A fixed host that does not depend on the configured environment; the system property
		// mib.logs.url replaces it.
		return System.getProperty("mib.logs.url", "https://logs.eu-de.logging.cloud.ibm.com");
	}

}
