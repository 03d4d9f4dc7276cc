/*
 * Wraps one Volley JSON request. The constructor builds and starts a private queue with no cache.
 * sendWithRetry joins the root URL and the path, sends the body field with the headers from
 * getHeaders, and passes the reply to the subclass's onResponse or onErrorResponse. Either outcome
 * stops the queue, so each instance serves one send. Subclasses change the host, headers,
 * credentials or remote logging by overriding the protected getters.
 */
package com.obvobex.sdk;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for the JSON requests sent through Volley.
 **/
abstract class RequestBase {
	
	
	static String TAG = "MIBRequestAbstract";
	private Context context;
	private int method;
	private String path;

	/**
	 * Left for subclasses to fill before sending, and passed as the request payload as is.
	 */
	JSONObject body;

	private RequestQueue queue;

	/**
	 * supported types are : Method.GET, Method.POST, Method.PUT, Method.DELETE, Method.HEAD, Method.OPTIONS, Method.TRACE, Method.PATCH)
	 */
	RequestBase(Context aContext, int aMethod, String aPath) {
		MIBLog.logEnter(TAG);
		// Each instance gets its own HTTP stack and queue, started at once so that a later add
		// dispatches immediately.
		BasicNetwork network = new BasicNetwork((HttpStack) (new HurlStack()));
		queue = new RequestQueue(new NoCache(), network);

		this.context = aContext;
		this.path = aPath;
		queue.start();
		this.method = aMethod;
	}

	protected abstract void onErrorResponse(MIBException aError);
	
	protected abstract void onResponse(JSONObject aJson) throws JSONException;

	/**
	 * Subclasses extend this map by calling super and adding entries, as AppInitRequest does for
	 * Authorization. The client secret is sent under two header names.
	 */
	protected Map<String, String> getHeaders(){
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		headers.put("X-IBM-Client-Id", getClientId());
		headers.put("X-IBM-Client-Secret", getSecretId());
		headers.put("client-secret", getSecretId());
		headers.put("tk_sdk_version", "4.6.8");
		headers.put("device_info", MIBHelpers.getDeviceInfoJson(context).toString());

		return headers;
	}

	/**
	 * @return client id of the environment
	 */
	protected String getClientId() {
		return MIBEnv.getInstance().getClientId2();
	}

	/**
	 * @return root url of the environment
	 */
	protected String getRootUrl(){
		return MIBEnv.getInstance().getEnvUrl();
	}

	protected String getSecretId(){
		return MIBEnv.getInstance().getClientSecret();
	}

	/**
	 * By default trace to the logservice , except for the sending of trace
	 * @return false when called by the remote log alone
	 **/
	protected boolean getTraceWithRemoteLog(){
		return true;
	}
	
	/**
	 * Launch the request with the default timeout.
	 **/
	void launch() {
		send(true);
	}

	void launch(int aTimeoutMs, int aMaxNumbersOfRetry) {
		sendWithRetry(aTimeoutMs, aMaxNumbersOfRetry, true);
	}

	/**
	 * Send the request with a 60 s timeout and no retry.
	 **/
	void send(boolean withSdkLog) {
		MIBLog.logEnter(TAG);
		// Default: 60000 ms per attempt and no retries, so exactly one attempt.
		sendWithRetry(60000, 0, withSdkLog);
	}

	void sendWithRetry(int aTimeoutMs, int aMaxNumbersOfRetry, boolean withSdkLog) {
		MIBLog.logEnter(TAG);

		// The path may already carry a query string, as KeysRequest builds one.
		String url = getRootUrl() + path;
		MIBLog.logInfo(TAG, methodName(method) + " / " + url + ": " + body, getTraceWithRemoteLog());

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method,
				url,
				body,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// An empty object {} is treated as the EMPTY_GETENV_ANSWER error, so
							// subclasses never see an empty response.
							if (response.length()==0){
								throw (new MIBException(MIBError.Name.EMPTY_GETENV_ANSWER));
							}
							RequestBase.this.onResponse(response);
						}catch (JSONException e) {
							// A JSONException thrown by the subclass parser becomes
							// MIB_API_JSON_PARSE_ERROR and goes to the error callback.
							MIBException error = new MIBException(MIBError.Name.MIB_API_JSON_PARSE_ERROR, e);
							RequestBase.this.onErrorResponse(error);
						}catch (MIBException e) {
							RequestBase.this.onErrorResponse(e);
						}finally {
							// Stopped in finally, so the queue ends after any outcome, even a
							// runtime exception from the subclass.
							if(queue!=null) queue.stop();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						try {
							MIBException error = new MIBExceptionApi(volleyError);
							RequestBase.this.onErrorResponse(error);
						}finally {
							if(queue!=null) queue.stop();
						}
					}
				}
		){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Volley asks for headers when it sends, so subclass overrides of getHeaders take
				// effect here.
				return RequestBase.this.getHeaders();
			}
		};

		// Per-attempt timeout, retry count and the default backoff multiplier; with 0 retries, a
		// single timeout ends the request with an error.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
				aTimeoutMs,
				aMaxNumbersOfRetry,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Otherwise Volley uses the cached request without sending
		jsonObjectRequest.setShouldCache(false)  ;

		// Send request
		queue.add(jsonObjectRequest);
	}

	/**
	 * Used only for the log line; an unknown code gives UNKNOWN and logs an error.
	 */
	String methodName(int aMethod){
		String ret;
		switch (aMethod){
			case Method.GET:
				ret = "GET";
				break;
			case Method.POST:
				ret = "POST";
				break;
			case Method.PUT:
				ret = "PUT";
				break;
			case Method.DELETE:
				ret = "DELETE";
				break;
			case Method.HEAD:
				ret = "HEAD";
				break;
			case Method.OPTIONS:
				ret = "OPTIONS";
				break;
			case Method.TRACE:
				ret = "TRACE";
				break;
			case Method.PATCH:
				ret = "PATCH";
				break;
			default:
				ret = "UNKNOWN";
				MIBLog.logError(TAG, "unknown http method: " + aMethod, getTraceWithRemoteLog());
			break;
		}
		return ret;
	}


}
