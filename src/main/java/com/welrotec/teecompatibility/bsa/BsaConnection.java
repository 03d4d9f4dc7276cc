/*
 * Performs one JSON-over-HTTP exchange of the bootstrap protocol. send validates a BsaRequest,
 * POSTs it to the target's current URL with protocol and caller headers, checks the status and
 * headers, moves the target to the next URL the server names, then parses and validates the
 * BsaResponse. Library failures are mapped to BsaException codes. Because the target is updated in
 * place, successive send calls on one ConnectionTarget follow the server's chain of URLs.
 */
package com.welrotec.teecompatibility.bsa;

import android.util.Log;

import com.welrotec.teecompatibility.bsa.protocol.BsaResponse;
import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.calnelio.tee.agentlibrary.pinning.HttpClient;
import com.calnelio.tee.agentlibrary.pinning.HttpException2;
import com.calnelio.tee.agentlibrary.pinning.HttpResponse;
import com.calnelio.tee.agentlibrary.util.ErrorCodeException;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.tee.agentlibrary.util.JsonUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class BsaConnection
{
  private static final String TAG = "BsaConnection";
  private static final String HEADER_PROTOCOL = "X-Admin-Protocol";
  private static final String HEADER_NEXT_URI = "X-Admin-Next-URI";
  private static final String HEADER_FROM = "X-Admin-From";
  private static final String PROTOCOL_VERSION = "2.1";
  private static final String PROTOCOL_PREFIX = "softtee-bootstrap/";
  private static final String HEADER_CONTENT_TYPE = "Content-Type";
  private static final String CONTENT_TYPE_JSON = "application/json";
  private static final String HEADER_KEYSET_UUID = "X-Admin-KEYSET_UUID";
  
  
  static BsaResponse send(com.welrotec.teecompatibility.bsa.protocol.BsaRequest bsaRequest, ConnectionTarget target, CallerInfo callerInfo)
    throws BsaException
  {
    try
    {
      // Validation runs before any network use, so a malformed request never reaches the server.
      bsaRequest.validate();
      
      String requestUri = target.getUrl();
      if (com.calnelio.tee.agentlibrary.LogConfig.logEnabled) {
        Log.i("BsaConnection", "Connecting to " + requestUri);
      }
      // A null URL is what resolveNextUri leaves when the previous response carried no next-URI
      // header.
      if (requestUri == null) {
        throw new BsaException("Next URL is null", 5002);
      }
      String jsonSuccess = JsonUtils.toJson(bsaRequest);
      HttpClient httpClient = new HttpClient();
      
      Map<String, String> headers = buildHeaders(callerInfo);
      
      HttpResponse response = httpClient.request(requestUri, null, jsonSuccess.getBytes(), "POST", headers);
      checkResponse(response);
      
      // The target moves to the next URL before the body is parsed, so it has already advanced
      // even if parsing or validation then fails.
      resolveNextUri(target, response);
      
      InputStream in = new BufferedInputStream(new ByteArrayInputStream(response.getBody()));
      BsaResponse jsonResponse = (BsaResponse)JsonUtils.fromJson(in, BsaResponse.class);
      
      jsonResponse.validate();
      if (com.calnelio.tee.agentlibrary.LogConfig.logEnabled) {
        Log.i("BsaConnection", "Response validated");
      }
      return jsonResponse;
    }
    catch (ErrorCodeException e)
    {
      Log.i("BsaConnection", "JsonException: " + e.getMessage());
      int code;
      String errorMessage;
      // Code 102 from the JSON helper is reported as a request-building failure 5105; any other
      // code is reported as a response parsing failure 5106.
      if (e.getErrorCode() == 102)
      {
        code = 5105;
        errorMessage = "Failed to create json request";
      }
      else
      {
        code = 5106;
        errorMessage = "Failed to parse json response";
      }
      throw new BsaException(errorMessage, code, e);
    }
    catch (URISyntaxException e)
    {
      Log.i("BsaConnection", "URISyntaxException: " + e.getMessage());
      throw new BsaException("Failed to generate next uri", 5103, e);
    }
    catch (HttpException2 e)
    {
      Log.i("BsaConnection", "HttpConnectionException: " + e.getMessage());
      throw new BsaException("Encountered error when executing HTTP request", 5001, e);
    }
    catch (IOException e)
    {
      Log.i("BsaConnection", "IOException: " + e.getMessage());
      throw new BsaException("Connection error", 5001, e);
    }
  }
  
  // Builds the next request URL from the current one and the path given by the server
  private static void resolveNextUri(ConnectionTarget target, HttpResponse response)
    throws URISyntaxException
  {
    URI uri = new URI(target.getUrl());
    String scheme = uri.getScheme();
    String host = uri.getHost();
    
    String nextUri = response.getHeader("X-Admin-Next-URI");
    String url = null;
    // The server's path replaces the current one, while scheme, host, an explicit port and the
    // query are kept. For example, host h, port 8443, path /a, query x=1 and header /b give
    // h:8443/b?x=1 under the same scheme.
    if (nextUri != null)
    {
      int port = uri.getPort();
      String query = uri.getQuery();
      if (query == null) {
        if (port == -1) {
          // The header value is appended directly after the host, so it must start with a slash to
          // form a valid path.
          url = scheme + "://" + host + nextUri;
        } else {
          url = scheme + "://" + host + ":" + port + nextUri;
        }
      } else if (port == -1) {
        url = scheme + "://" + host + nextUri + "?" + query;
      } else {
        url = scheme + "://" + host + ":" + port + nextUri + "?" + query;
      }
    }
    // With no next-URI header, url is still null here, and the next send on this target fails with
    // 5002.
    target.setUrl(url);
  }
  
  static void checkResponse(HttpResponse response)
    throws BsaException
  {
    if (response == null) {
      throw new BsaException("Http response is null", 5006);
    }
    int statusCode = response.getStatusCode();
    // Only statuses 300 through 499 are rejected here; 2xx and anything from 500 up go on to the
    // header checks.
    if ((statusCode > 299) && (statusCode < 500)) {
      throw new BsaException("Invalid Http status:" + statusCode, 5003);
    }
    String protocol = response.getHeader("X-Admin-Protocol");
    if ((protocol == null) || (!protocol.equals("softtee-bootstrap/2.1")))
    {
      String errorMessage = "Protocol header invalid";
      throw new BsaException(errorMessage, 5004);
    }
    String contentType = response.getHeader("Content-Type");
    // The comparison is exact, so a content type carrying parameters such as a charset suffix
    // fails with 5005.
    if ((contentType == null) || (!contentType.equals("application/json")))
    {
      String errorMessage = "Content type invalid";
      throw new BsaException(errorMessage, 5005);
    }
  }
  
  private static Map<String, String> buildHeaders(CallerInfo callerInfo)
  {
    Map<String, String> headers = new ConcurrentHashMap<>();
    headers.put("X-Admin-Protocol", "softtee-bootstrap/2.1");
    headers.put("X-Admin-From",HexStringHelper.convertBytesToHex(callerInfo.getBytes()));
    
    // Version 2.1 encodes to 513, which is above 512, so the keyset UUID header is added to every
    // request.
    if (getProtocolVersion() > 512) {
      headers.put("X-Admin-KEYSET_UUID",HexStringHelper.convertBytesToHex(SoftTeeAdmin.getInstance()._getCurrentKeysetUUID()));
    }
    return headers;
  }
  
  private BsaConnection() {}
  
  // Encodes "major.minor" as (major << 8) + minor
  public static short getProtocolVersion()
  {
    String[] versions = "2.1".split("\\.");
    short major = 0;
    short minor = 0;
    // For 2.1 the split gives 2 and 1, so the result is (2 << 8) + 1 = 513; a string without
    // exactly one dot yields 0.
    if (versions.length == 2)
    {
      major = Short.valueOf(versions[0]).shortValue();
      minor = Short.valueOf(versions[1]).shortValue();
    }
    return (short)((major << 8) + minor);
  }
}
