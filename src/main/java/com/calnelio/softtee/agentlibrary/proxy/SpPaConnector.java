package com.calnelio.softtee.agentlibrary.proxy;

import android.util.Log;

import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaResponse;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.ServiceConfig;
import com.calnelio.tee.agentlibrary.TeeMessage;
import com.calnelio.tee.agentlibrary.pinning.HttpClient;
import com.calnelio.tee.agentlibrary.pinning.HttpException2;
import com.calnelio.tee.agentlibrary.pinning.HttpResponse;
import com.calnelio.tee.agentlibrary.util.ErrorCodeException;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.tee.agentlibrary.util.JsonUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends SP PA requests to the TSM over HTTP and validates the responses.
 */

final class SpPaConnector {
	private static final String SP_PA_TAG = "SpPaConnection";
	private static final String PROTOCOL_HEADER = "X-Admin-Protocol";
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String PROTOCOL_VERSION_PREFIX = "tee-remote-admin/";
	private static final String FROM_HEADER = "X-Admin-From";
	private static final String JSON_CONTENT_TYPE = "application/json";
	private static final String NEXT_URI_HEADER = "X-Admin-Next-URI";


	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private SpPaConnector() {
	}

	/**
	 * Sends an SpPa request to the TSM URL of the service configuration and returns the validated response
	 * @param spPaRq request to be sent over
	 * @param serviceConfig configuration holding the TSM URL, updated with the next URI
	 * @param message message whose payload is sent in the X-Admin-From header
	 * @return A SpPaResponse object
	 * @throws CmpException CMP Exception
	 */
	static SpPaResponse sendRequest(SpPaRequest spPaRq, ServiceConfig serviceConfig, TeeMessage message) throws CmpException {
		SpPaResponse spPaRsp = null;

		try {

			// The request is checked before the URL is read, so an invalid request fails even when
			// no TSM URL is configured.
			spPaRq.validate();

			String tsmUrl = serviceConfig.getTsmUrl();

			if(LogConfig.logEnabled) {
				Log.i(SP_PA_TAG, "Connecting to " + tsmUrl);
			}
			// A missing URL stops the exchange with 5002 before any JSON is built or connection
			// opened.
			if(tsmUrl==null) {
				throw new CmpException("Next URL is null", 5002);
			}
			String reqJson = JsonUtils.toJson(spPaRq);
			HttpClient httpClient = new HttpClient();
			Map<String, String> headers=buildHeaders(message);
			HttpResponse response = httpClient.request(tsmUrl, null, reqJson.getBytes(), "POST", headers);

			// Headers are checked before the next URI is stored, so a rejected response leaves the
			// configured URL unchanged.
			validateResponse(response);

			// Must run while the TSM URL still holds the URL just used, because it is the base for
			// the next one. It also runs before the body is parsed, so a body that fails to parse
			// still advances the URL.
			setNextUri(serviceConfig,response);

			BufferedInputStream bin = new BufferedInputStream(new ByteArrayInputStream(response.getBody()));
			spPaRsp = JsonUtils.fromJson(bin, SpPaResponse.class);
			spPaRsp.validate();

			if(LogConfig.logEnabled) {
				Log.i(SP_PA_TAG, "Response validated");
			}

			return spPaRsp;

		} catch (ErrorCodeException ex){
			int errCode;
			String errDesc;
			// Code 102 marks a failure to serialize the request. Every other code is reported as a
			// response parse failure (5106).
			if (ex.getErrorCode()== 102) {
				errDesc = "Failed to create json request";
				errCode = 5105;
			}else {
				errDesc = "Failed to parse json response";
				errCode = 5106;
			}
			Log.i(SP_PA_TAG, "JsonException :" + ex.getMessage());
			throw new CmpException(errDesc, errCode,ex); 
		} catch (URISyntaxException e) {
			Log.i(SP_PA_TAG, "URISyntaxException :" + e.getMessage());
			throw new CmpException("Failed to generate next uri", 5103, e);
		} catch (HttpException2 ex) {
			Log.i(SP_PA_TAG, "HttpConnectionException :" + ex.getMessage());
			throw new CmpException("Encountered error when executing HTTP request", 5001, ex); 
		} catch (IOException ex) {
			Log.i(SP_PA_TAG, "IOException :" + ex.getMessage());
			throw new CmpException("Connection error", 5001, ex);
		}
	} 
	
	/**
	 * Sets the next URI to use for the following request, or null when the response has no next URI header
	 * @param serviceConfig configuration holding the current TSM URL
	 * @param httpRsp http response
	 * @throws URISyntaxException URI syntax exception
	 */
	private static void setNextUri(ServiceConfig serviceConfig, HttpResponse httpRsp) throws URISyntaxException{
		URI origUri=new URI(serviceConfig.getTsmUrl()); 
		String scheme = origUri.getScheme();
		// getHost() returns only the host, so user info and port are not in this value.
		String authority = origUri.getHost();
		String nextUri=null;
		
		String nxtUri=httpRsp.getHeader(NEXT_URI_HEADER);
		// The header value is appended directly after the host or port, so it needs a leading "/"
		// to form a path.
		if (nxtUri != null) {
			int port=origUri.getPort();
			String query=origUri.getQuery();
			if (query==null){
				// -1 means the current URL has no explicit port, so none is written.
				if (port==-1) {
					nextUri=scheme+"://"+authority+nxtUri;
				} else {
					nextUri=scheme+"://"+authority+":"+port+nxtUri;
				}
			} else {
				if (port==-1) {
					nextUri=scheme+"://"+authority+nxtUri+"?"+query;
				} else {
					nextUri=scheme+"://"+authority+":"+port+nxtUri+"?"+query;
				}
			}
			
		}
		// Without the header the URL becomes null, and the next sendRequest then fails with 5002.
		serviceConfig.setTsmUrl(nextUri);
	}

	/**
	 * Validates the status code, protocol header and content type of the Http response
	 * @param httpRsp Http response
	 * @throws CmpException CMP Exception
	 */
	static void validateResponse(HttpResponse httpRsp) throws CmpException {

		if (httpRsp == null) {
			throw new CmpException("Http response is null", 5006);
		}
		int statusCode = httpRsp.getStatusCode();
		// Only 3xx and 4xx statuses are rejected here. Any other status goes on to the header
		// checks.
		if ((statusCode > 299) && (statusCode < 500)) {
			throw new CmpException("Invalid Http status:" + statusCode, 5003);
		}
		String protocolHeader = httpRsp.getHeader(PROTOCOL_HEADER);
		// Exact match only: the value must be "tee-remote-admin/1.0", the same value buildHeaders
		// sends.
		if ((protocolHeader == null) || (!protocolHeader.equals(PROTOCOL_VERSION_PREFIX + "1.0"))) {
			throw new CmpException("Protocol header invalid", 5004);
		}
		String contentType = httpRsp.getHeader(CONTENT_TYPE_HEADER);
		// Exact match, so a value carrying parameters such as "; charset=utf-8" is rejected.
		if ((contentType == null) || (!contentType.equals(JSON_CONTENT_TYPE))) {
			throw new CmpException("Content type invalid", 5005);
		}
	}

	/**
	 * Builds the various headers required for the sending of the SP Pa request
	 * @param message message whose payload is sent hex encoded in the X-Admin-From header
	 * @return Map containing the headers
	 */
	private static Map<String, String> buildHeaders(TeeMessage message) {
		ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<String, String>();
		headers.put(PROTOCOL_HEADER, PROTOCOL_VERSION_PREFIX + "1.0");
		// Two hex characters per payload byte. message and its payload must not be null.
		String msg=HexStringHelper.convertBytesToHex(message.getPayload());
		
		headers.put(FROM_HEADER, msg);
		return headers;
	}
}
