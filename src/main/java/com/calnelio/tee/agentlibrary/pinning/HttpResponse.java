package com.calnelio.tee.agentlibrary.pinning;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents HTTP response.
 */
public final class HttpResponse {

    private final Map<String, String> headers;

    private transient byte[] body = null;

    private final int statusCode;

    private final String statusMessage;

    /**
     * Ctor.
     *
     * @param headers - map of the response headers
     * @param body - body
     * @param statusCode - HTTP status code
     * @param statusMessage HTTP status message
     */
    public HttpResponse(Map<String, String> headers, byte[] body, int statusCode, String statusMessage) {
        this.headers = new HashMap<String, String>(headers);
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        if (body != null) {
        	this.body = new byte[body.length];
        	System.arraycopy(body, 0, this.body, 0, body.length);
        }
    }

    /**
     * Get headers.
     *
     * @return headers
     */
    public Map<String, String> getHeaders() {
        return new HashMap<String, String>(this.headers);
    }

    /**
     * Get header by name.
     *
     * @param name (case-sensitive) header name
     * @return header value
     */
    public String getHeader(String name) {
        return this.headers.get(name);
    }

    /**
     * Get body.
     *
     * @return body
     */
    public byte[] getBody() {
	byte[] result = null;
	if(body != null) {
            result = new byte[body.length];
	    System.arraycopy(body, 0, result, 0, body.length);
	}
	return result;
    }

    /**
     * Get HTTP status code.
     *
     * @return HTTP status code
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Get HTTP status message.
     *
     * @return HTTP status message
     */
    public String getStatusMessage() {
        return this.statusMessage;
    }

}
