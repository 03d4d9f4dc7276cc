/*
 * Sends one JSON request to the remote admin server by HTTP POST and turns the reply into a
 * validated response object. sendRequest validates and serialises the request, then posts it with
 * protocol and sender headers built from the message payload. It checks the status, protocol and
 * content-type headers, then moves the server URL held in the shared ServiceConfig to the next URI
 * the server named, and only then parses the body. JSON, URI, HTTP and IO failures are each
 * rethrown as a CmpException with a numeric code.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.util.Log;

import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.ServiceConfig;
import com.calnelio.tee.agentlibrary.TeeMessage;
import com.calnelio.tee.agentlibrary.pinning.HttpClient;
import com.calnelio.tee.agentlibrary.pinning.HttpException2;
import com.calnelio.tee.agentlibrary.pinning.HttpResponse;
import com.calnelio.tee.agentlibrary.util.ErrorCodeException;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.tee.agentlibrary.util.JsonUtils;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SpPaConnector {

	private SpPaConnector() {
	}

	private static final String TAG = "SpPaConnection";

	/**
	 * Joined with "1.0" to form the protocol header value, both the one sent and the one the reply
	 * must carry.
	 */
	private static final String PROTOCOL_PREFIX = "tee-remote-admin/";

	private static final String CONTENT_TYPE_JSON = "application/json";

	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_PROTOCOL = "X-Admin-Protocol";
	private static final String HEADER_FROM = "X-Admin-From";
	private static final String HEADER_NEXT_URI = "X-Admin-Next-URI";

	/**
	 * Changes the ServiceConfig it is given: after each accepted reply its TSM URL becomes the
	 * next URL, or null when the reply had no next-URI header, and the following call then fails
	 * with code 5002.
	 */
	static SpPaResponse sendRequest(SpPaRequest request,
			ServiceConfig serviceConfig, TeeMessage teeMessage)
			throws CmpException {

		try {
			request.validate();

			String url = serviceConfig.getTsmUrl();

			if (LogConfig.logEnabled) {
				Log.i(TAG, "Connecting to " + url);
			}

			if (url == null) {
				throw new CmpException("Next URL is null", 5002);
			}

			String requestString = JsonUtils.toJson(request);

			HttpClient httpClient = new HttpClient();
			Map<String, String> headers = buildHeaders(teeMessage);
			HttpResponse httpResponse = httpClient.request(url, null,
					requestString.getBytes(), "POST", headers);
			checkResponse(httpResponse);

			// Runs before the body is parsed, so the URL moves on even if JSON parsing or
			// validation fails afterwards.
			rewriteNextUri(serviceConfig, httpResponse);

			ByteArrayInputStream responseBytes = new ByteArrayInputStream(
					httpResponse.getBody());
			SpPaResponse spPaResponse = JsonUtils.fromJson(
					new BufferedInputStream(responseBytes), SpPaResponse.class);
			spPaResponse.validate();

			if (LogConfig.logEnabled) {
				Log.i(TAG, "Response validated");
			}
			return spPaResponse;

		} catch (ErrorCodeException e) {
			// The JSON helper's error code 102 is treated as a failure to build the request
			// (5105); any other code counts as a failure to parse the response (5106).
			if (e.getErrorCode() == 102) {
				throw new CmpException("Failed to create json request",
						5105, e);
			} else {
				throw new CmpException(
						"Failed to parse json response",
						5106,
						e);
			}
		} catch (URISyntaxException e) {
			throw new CmpException("Failed to generate next uri",
					5103, e);
		} catch (HttpException2 e) {
			throw new CmpException(
					"Encountered error when executing HTTP request",
					5001, e);
		} catch (IOException e) {
			throw new CmpException("Connection error",
					5001, e);
		}
	}

	private static void rewriteNextUri(ServiceConfig serviceConfig,
			HttpResponse httpResponse) throws URISyntaxException {

		URI originalUri = new URI(serviceConfig.getTsmUrl());
		String protocol = originalUri.getScheme();
		String host = originalUri.getHost();
		// extract the next URI header
		String nextUri = httpResponse.getHeader(HEADER_NEXT_URI);
		String fullNextUrl = null;
		if (nextUri != null) {
			int port = originalUri.getPort();
			String query = originalUri.getQuery();
			// build full url from original url and next uri
			if (query == null) {
				fullNextUrl = (port == -1) ? protocol + "://" + host + nextUri
						: protocol + "://" + host + ":" + port + nextUri;
			} else {
				fullNextUrl = (port == -1) ? protocol + "://" + host + nextUri
						+ "?" + query : protocol + "://" + host + ":" + port
						+ nextUri + "?" + query;
			}
		}
		serviceConfig.setTsmUrl(fullNextUrl);
	}

	/**
	 * Statuses 300 to 499 fail with 5003; other statuses pass this check and are judged only by
	 * the headers. The protocol header must equal "tee-remote-admin/1.0" exactly, and the content
	 * type must be exactly "application/json", so a value carrying a charset parameter fails with
	 * 5005.
	 */
	static void checkResponse(HttpResponse httpResponse) throws CmpException {
		if (httpResponse == null) {
			throw new CmpException("Http response is null", 5006);
		}

		int statusCode = httpResponse.getStatusCode();

		if (statusCode > 299 && statusCode < 500) {
			throw new CmpException("Invalid Http status:" + statusCode, 5003);
		}

		String protocol = httpResponse.getHeader(HEADER_PROTOCOL);

		if (protocol == null || !protocol.equals(PROTOCOL_PREFIX + "1.0")) {
			throw new CmpException("Protocol header invalid", 5004);
		}

		String contentType = httpResponse.getHeader(HEADER_CONTENT_TYPE);

		if (contentType == null || !contentType.equals(CONTENT_TYPE_JSON)) {
			throw new CmpException("Content type invalid", 5005);
		}
	}

	/**
	 * The sender header carries the TEE message payload as hex text; the protocol value matches
	 * the one checkResponse requires.
	 */
	private static Map<String, String> buildHeaders(TeeMessage teeMessage) {
		ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<String, String>();
		headers.put(HEADER_PROTOCOL, PROTOCOL_PREFIX + "1.0");
		headers.put(HEADER_FROM,
				HexStringHelper.convertBytesToHex(teeMessage.getPayload()));
		return headers;
	}
}
