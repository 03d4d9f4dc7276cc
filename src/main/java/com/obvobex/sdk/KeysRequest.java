package com.obvobex.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KeysRequest extends MIBRequestGet {
	
	private static String TAG3 = "MIBRequestKeys";
	
	/**
	 * build the path according to the required arguments
     * @param aContext context
	 * @param aKeyUserId key user, omitted from the query if null or empty
	 * @param aVin vehicleId if null or empty search for all vehicles
	 */
	KeysRequest(Context aContext, String aKeyUserId, String aVin) {
        // Asks for up to 10000 active keys in one call. keyUser and vehicle are left out of the
        // query when they are null or empty.
        super(aContext, "/v2/keys" + "?limit=10000&status=active"
                + (MIBHelpers.isNullOrEmpty(aKeyUserId) ? "" : "&keyUser=" + aKeyUserId)
                + (!MIBHelpers.isNullOrEmpty(aVin) ? "&vehicle=" + aVin : "")
        );
		MIBLog.logEnter(TAG3);
	}
	
	@Override
	protected void onErrorResponse(MIBException aError) {
		MIBLog.logEnter(TAG3);
		deliverError(aError);
	}
	
	/**
	 * Callback to heir
	 */
	abstract void deliverError(MIBException aError);
	
	
	@Override
	protected void onResponse(JSONObject aJson) {
		MIBLog.logEnter(TAG3);
		try {
			ArrayList<MIBKey> keys = parseKeys(aJson);
			deliverKeys(keys);
			
		}catch (JSONException e) {
			MIBException error = new MIBException(MIBError.Name.MIB_API_JSON_PARSE_ERROR, e);
			deliverError(error);
			
		}
	}
	
	/**
	 * Callback to heir
	 */
	abstract void deliverKeys(ArrayList<MIBKey> aKeys);
	
	/**
	 * Called by onResponse in order to parse the answer
	 * @param aResponse the json response
	 * @return the list of keys
	 * @throws JSONException exception is thrown if problem occurs while parsing json answer
	 */
	private ArrayList<MIBKey> parseKeys(JSONObject aResponse) throws JSONException {
		MIBLog.logEnter(TAG3);
		ArrayList<MIBKey> ret = new ArrayList<>();
		JSONObject jsonKey;
		
		// A missing data array throws JSONException, and onResponse passes it to deliverError. A
		// single key that fails to build is only logged and dropped.
		JSONArray keyArray = aResponse.getJSONArray("data");
		for (int i = 0; i < keyArray.length(); i++) {
			jsonKey = (JSONObject) keyArray.get(i);
			try {
				ret.add(new MIBKey(jsonKey));
			} catch (Exception e) {
				MIBLog.logError(TAG3, "Json error, ignore key", e);
			}
		}
		
		// Earliest start date first
		Collections.sort(ret, new Comparator<MIBKey>() {
			@Override
			public int compare(MIBKey c1, MIBKey c2) {
				// Every parsed key must have a non-null start date, or the sort throws.
				return c1.getStartDate().compareTo(c2.getStartDate());
			}
		});
		
		return ret;
	}
	
}
