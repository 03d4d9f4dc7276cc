/*
 * Sends GET and POST requests through HttpURLConnection and turns each reply into an HttpResponse
 * holding its headers, status and body. A call flows request → execute → sendRequest →
 * readResponse: execute checks the arguments and appends the query; sendRequest checks the scheme
 * against the policy, configures the connection, writes the body, connects and always disconnects.
 * HTTPS connections get a strict hostname verifier and a wrapped SSL socket factory. A static
 * initializer installs a process-wide CookieManager, and the static cookie helpers work on its
 * store.
 */
package com.calnelio.tee.agentlibrary.pinning;

import android.util.Log;

import com.calnelio.tee.agentlibrary.LogConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Sends HTTP GET and POST requests over {@link HttpURLConnection}.
 */
public final class HttpClient {

    private static final String LOG_TAG = "HttpConnection";

    private static final int NO_FLAGS = 0;

    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";

    /**
     * Milliseconds, used by configureConnection for both the connect and the read timeout; only
     * request() passes it, while execute takes the caller's value.
     */
    private static final int DEFAULT_TIMEOUT = 30 * 1000; // 30 seconds

    /**
     * Read only by checkSecure, and only for UNSECURE_CONNECTIONS.
     */
    private final transient SecurityPolicy securityPolicy;

    private static final boolean SECURE_DEFAULT = true;
   
    static{
	// A null store makes CookieManager use its default in-memory store. As the default handler it
	// stores and sends cookies for every HttpURLConnection in the process, and each cookie helper
	// below casts CookieHandler.getDefault() to CookieManager, so they rely on this handler
	// staying installed.
	CookieManager cookieManager=new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);  
    }

    /**
     * Ctor.
     */
    public HttpClient() {
    	this(new SecurityPolicy());
    }

    /**
     * Ctor.
     * @param policy the policy to manage security behaviour
     */
    public HttpClient(SecurityPolicy policy) {
        // With logging on, the caller's policy is ignored for one listing both options; with it
        // off the caller's policy is kept, but SecurityPolicy then stores no flags and allows()
        // returns false, so plain-http URLs are always rejected.
        if(LogConfig.logEnabled){
            this.securityPolicy = new SecurityPolicy(
                    SecurityPolicy.SecurityOption.UNSECURE_CONNECTIONS,
                    SecurityPolicy.SecurityOption.INVALID_CERTIFICATE);
        }else{
            this.securityPolicy = policy;
        }
    }

    /**
     * Send request to the server as specified by parameters.
     *
     * @param url request URL
     * @param parameters parameters
     * @param body request body
     * @param method request method
     * @param headers headers
     * @return {@link HttpResponse} object
     * @throws HttpException2
     *             if there is an error with request (URL, parameters and etc.)
     * @throws IOException
     *             if there is an error occurs during request sending (e.g.,
     *             connection issues or socket is not closed)
     */
    public HttpResponse request(String url, Map<String, String> parameters, 
            byte[] body, String method, Map<String, String> headers) 
    		throws HttpException2, IOException {
		if(LogConfig.logEnabled){
			Log.d(LOG_TAG,"timeout:"+Integer.toString(DEFAULT_TIMEOUT));
		}
        // Delegates with the fixed 30000 ms timeout.
        return execute(url, parameters, body, method, headers, DEFAULT_TIMEOUT);
    }

    /**
     * Send request to the server as specified by parameters.
     *
     * @param url request URL
     * @param parameters parameters
     * @param body request body
     * @param method request method
     * @param headers headers
     * @param timeout timeout
     * @return {@link HttpResponse} object
     * @throws HttpException2 if there is an error with request (URL, parameters and etc.)
     * @throws IOException if there is an error occurs during
     * request sending (e.g., connection issues or socket is not closed)
     *
     */
    public HttpResponse execute(String url, Map<String, String> parameters,
                                byte[] body, String method, Map<String, String> headers, int timeout)
            throws HttpException2, IOException {
        // Checks run URL first, then method; the method must equal "GET" or "POST" exactly, so
        // "post" throws.
        if (url == null || url.isEmpty()) {
            throw new HttpException2("URL cannot be empty");
        }
        if (method == null || method.isEmpty()) {
            throw new HttpException2("Method cannot be empty");
        } else {
            if (!method.equals(HttpClient.METHOD_GET) && !method.equals(HttpClient.METHOD_POST)) {
                throw new HttpException2("Method " + method + " not supported");
            }
        }
        String preparedUrl = url;
        if (parameters != null && !parameters.isEmpty()) {
            preparedUrl += "?" + buildQuery(parameters);
        }
        return sendRequest(preparedUrl, body, method, headers, timeout);
    }

    private static String buildQuery(Map<String, String> parameters) throws HttpException2 {
        // Each pair is encoded and followed by '&', then the last '&' is cut off: {a=1, b=x y}
        // gives "a=1&b=x+y&" then "a=1&b=x+y", in the map's iteration order. A null key or value
        // aborts the whole query.
        StringBuffer data = new StringBuffer();
        try {
            for (String key : parameters.keySet()) {
                if (key == null) {
                    throw new HttpException2("Keys cannot be null");
                }
                String value = parameters.get(key);
                if (value == null) {
                    throw new HttpException2("Values cannot be null");
                }
                data.append(encode(key)).append('=').append(encode(value)).append('&');
            }
            int length = 0;
			// Guards an empty buffer so substring gets 0 rather than -1.
			if(data.length() > 0){
				length = data.length() - 1;
			}
            return data.substring(0, length);
        } finally {
            // substring has already produced an independent String, so clearing the buffer here
            // does not touch the returned value.
            data.delete(0, data.length());
        }
    }

    private static String encode(String data) throws HttpException2 {
        try {
            // Form encoding with UTF-8: "a b&c" becomes "a+b%26c".
            return data == null ? "" : URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new HttpException2("Failed to encode data", e);
        }
    }

    private HttpResponse sendRequest(String url, byte[] body, String method, 
                                     Map<String, String> headers, int timeout)
            throws HttpException2, IOException {

        // setFollowRedirects is a static, process-wide switch that affects connections created
        // afterwards; with logging on it is left as it was.
        if (!LogConfig.logEnabled) {
            HttpsURLConnection.setFollowRedirects(false);
        }

        HttpURLConnection conn = null;
        try {
            URL nativeUrl = new URL(url);
            // Runs before openConnection, so a rejected URL never opens a connection.
            checkSecure(nativeUrl);
            conn = (HttpURLConnection) nativeUrl.openConnection();
            conn.addRequestProperty("Connection", "Close");
            // Order matters: the method, doOutput and streaming mode must be set, and headers
            // applied, before writeBody calls getOutputStream, which opens the connection
            // implicitly.
            configureConnection(conn, method, timeout);
            applyHeaders(conn, headers);
            writeBody(conn, body);
            if(LogConfig.logEnabled){
				Log.d(LOG_TAG,"URL:"+url);
				Log.i(LOG_TAG,"execute - conn.connect()");
				Log.d(LOG_TAG,"RequestMethod:"+conn.getRequestMethod());
				Log.d(LOG_TAG,"ConnectTimeout:"+conn.getConnectTimeout());
				Log.d(LOG_TAG,"ReadTimeout: "+conn.getReadTimeout());
	        }
            // If writeBody already connected, this call has no effect.
            conn.connect();
            return readResponse(conn);
        } finally {
            // Runs on success and on failure; by then readResponse has copied the whole body into
            // memory.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpResponse readResponse(HttpURLConnection connection) throws IOException {
        // Header fields are read by index until both key and value are null. The status line
        // usually sits at index 0 with a null key and is skipped; a repeated header keeps only its
        // last value because put overwrites.
        Map<String, String> headers = new ConcurrentHashMap<String, String>();
        for (int i = 0; true; i++) {
            String key = connection.getHeaderFieldKey(i);
            String value = connection.getHeaderField(i);
            if (key == null && value == null) {
                break;
            }
            if (key != null) {
                headers.put(key, value);
            }
        }

        int status = connection.getResponseCode();
        String statusMessage = connection.getResponseMessage();
        if(LogConfig.logEnabled){
            	Log.i(LOG_TAG, "httpStatus  : " + status);
				Log.i(LOG_TAG, "httpMessage : " + statusMessage);
        }
        byte[] body;
        BufferedInputStream bis;
        try {
            // For error statuses getInputStream throws IOException, so the body is read from the
            // error stream instead.
            bis = new BufferedInputStream(connection.getInputStream());
        } catch (IOException e) {
            // An error status without a body has no error stream: the body is then empty.
            InputStream error = connection.getErrorStream();
            bis = new BufferedInputStream(error != null ? error : new ByteArrayInputStream(new byte[0]));
        }
        body = readAll(bis);
        try {
            bis.close();
        } catch (IOException ex) {
            if(LogConfig.logEnabled){
            	Log.w(LOG_TAG, "Failed to close input stream", ex);
            }
        }

        // Only acts when logging is on; an exception from it propagates, and no response is
        // returned.
        logResponse(connection, headers, body);
        
        return new HttpResponse(headers, body, status, statusMessage);
    }

	private void logResponse(HttpURLConnection connection,
			Map<String, String> headers, byte[] body) throws UnsupportedEncodingException,
			SSLPeerUnverifiedException {
		if(LogConfig.logEnabled){
			if(connection instanceof HttpsURLConnection){
				HttpsURLConnection urlConnection = (HttpsURLConnection) connection;
				// Logs one entry per certificate in the chain the server presented.
				Certificate[] certificates = urlConnection.getServerCertificates();
				for (Certificate certificate : certificates){
					Log.i(LOG_TAG,"Cert Type : " + certificate.getType());
					Log.i(LOG_TAG,"Cert Hash Code : " + certificate.hashCode());
					Log.i(LOG_TAG,"Cert Public Key Algorithm : " + certificate.getPublicKey().getAlgorithm());
					Log.i(LOG_TAG,"Cert Public Key Format : " + certificate.getPublicKey().getFormat());               
				}
			}
			Set<Entry<String, String>> entrySet = headers.entrySet();
			for (Entry<String, String> entry : entrySet) {	
				Log.i(LOG_TAG,"ResponseHeader:"+entry.getKey()+"="+entry.getValue());
			}
			// The body is decoded as UTF-8 for logging whatever Content-Type the server sent.
			String encoding = "UTF-8";
			String responseBody = new String(body, encoding);
			Log.i(LOG_TAG,"-Response Body-");	
			Log.i(LOG_TAG,responseBody);
		}
	}

    /**
     * A null body sends nothing. Otherwise the fixed-length mode sets Content-Length to
     * body.length and must be chosen before connecting. An IOException while writing is only
     * logged, and sendRequest still goes on to connect and read.
     */
    private void writeBody(HttpURLConnection conn, byte[] body) {
        if (body != null) {
        	if(LogConfig.logEnabled){
        		Log.i(LOG_TAG,"Body:"+new String(body));
        	}

            OutputStream out = null;
            conn.setFixedLengthStreamingMode(body.length);
            try {
                out = conn.getOutputStream();
                out.write(body);
                out.flush();
            } catch (IOException ex) {
            	if(LogConfig.logEnabled){
            		Log.w(LOG_TAG, "Failed to retrieve body. Cause: "+ex.getMessage());
            	}
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException closeEx) {
                    	if(LogConfig.logEnabled){
                    		Log.w(LOG_TAG, "Failed to close output stream", closeEx);
                    	}
                    }
                }
            }
        }
    }

    /**
     * setRequestProperty replaces any earlier value for the same key, so a caller-supplied
     * "Connection" header replaces the "Close" added in sendRequest.
     */
    private void applyHeaders(HttpURLConnection conn, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if(LogConfig.logEnabled){
            		Log.i(LOG_TAG,"Header:"+key+":"+value);
                }
                conn.setRequestProperty(key, value);
            }
        }
    }

    /**
     * Only https URLs get the hostname verifier and SSL setup. An HttpException2 from setupSsl is
     * rethrown as a ProtocolException with a fixed message and no cause, to fit this method's
     * throws clause. The timeout applies to connecting and, separately, to each read; doOutput is
     * set only for POST.
     */
    private void configureConnection(HttpURLConnection conn, String method, int timeout)
            throws ProtocolException {
        // configure connection
        String protocol = conn.getURL().getProtocol();
        if ("https".equals(protocol)) {
            HttpsURLConnection conns = (HttpsURLConnection) conn;
            setupHostnameVerifier(conns);
            try {
                setupSsl(conns);
            } catch (HttpException2 e) {
                throw new ProtocolException("Fail to setup");
            }
        }
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        conn.setRequestMethod(method);
        if (method.equals(METHOD_POST)) {
            conn.setDoOutput(true);
        }
		
    }

    /**
     * When StringTable.strings has entries, an SSLContext is built with a single
     * PinningTrustManager and no key managers; otherwise the platform default factory is used.
     * Either factory is wrapped in SSLSocketFactoryWrapper before being set, and any setup
     * exception becomes an HttpException2 carrying only its message.
     */
    private void setupSsl(HttpsURLConnection connection) throws HttpException2 {
        SSLSocketFactory factory = null;

		if(factory == null){
			try {
	            if(StringTable.strings!=null && StringTable.strings.length>0){
	                TrustManager[] tms = {new PinningTrustManager(null)};
	                SSLContext sc = SSLContext.getInstance("");
	                sc.init(null, tms, null);
	                factory = sc.getSocketFactory();
	            }else{
	                factory = HttpsURLConnection.getDefaultSSLSocketFactory();
	            }
	        } catch (NoSuchAlgorithmException e) {
	            throw new HttpException2(e.getMessage());
	        } catch (KeyManagementException e) {
	            throw new HttpException2(e.getMessage());
	        } catch (KeyStoreException e) {
	            throw new HttpException2(e.getMessage());
	        }
		}

		connection.setSSLSocketFactory(new com.calnelio.tee.agentlibrary.ssl.SSLSocketFactoryWrapper(factory));
        
    }

    private void setupHostnameVerifier(HttpsURLConnection connection) {
        // The strict verifier requires the certificate names to match the host, with a wildcard
        // covering one label only.
        X509HostnameVerifier verifier = org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;

        connection.setHostnameVerifier(verifier);
    }

    /**
     * Any protocol other than exactly "https", including "http", needs UNSECURE_CONNECTIONS; https
     * passes without asking the policy.
     */
    private void checkSecure(URL url) throws HttpException2 {
        String protocol = url.getProtocol();
        if (!"https".equals(protocol)) {
            if (!this.securityPolicy.allows(SecurityPolicy.SecurityOption.UNSECURE_CONNECTIONS)) {
                throw new HttpException2("Unsecure connections are not allowed");
            }
        }
    }

    /**
     * Reads 1024-byte chunks until read returns -1. An OutOfMemoryError while collecting them is
     * turned into an IOException so callers handle it like any other read failure.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        byte[] buff = new byte[1024];
        ByteArrayOutputStream res = new ByteArrayOutputStream(1024);
        int len = input.read(buff);
        try {
            while (len != -1) {
                res.write(buff, 0, len);
                len = input.read(buff);
            }
            return res.toByteArray();
        } catch (OutOfMemoryError e) {
            throw new IOException("Response body is too huge", e);
        }
    }

    /**
     * Each cookie helper works on the store of the manager installed in the static block; a cookie
     * added here is sent by later requests whose URI it matches.
     */
    public static void addCookie(URI uri, HttpCookie cookie){
    	CookieStore cookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
    	cookieStore.add(uri, cookie);
    }

    /**
     * Returns the store's cookies matching the URI, in the form CookieStore.get yields them.
     */
    public static List<HttpCookie> getCookies2(URI uri){
        CookieStore cookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
        return cookieStore.get(uri);
    }

    public static List<HttpCookie> getAllCookies(){
    	CookieStore cookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
    	List<HttpCookie> cookies= cookieStore.getCookies();
    	return cookies;
    }

    /**
     * Returns the store's result, true when anything was removed.
     */
    public static boolean clearCookies(){
    	CookieStore cookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
    	return cookieStore.removeAll();
    }

    /**
     * Removes each cookie that get(uri) reports, one remove call per cookie.
     */
    public static void removeCookies(URI uri){
        CookieStore cookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
        List<HttpCookie> cookies = cookieStore.get(uri);
        for (HttpCookie cookie:cookies) {
            cookieStore.remove(uri, cookie);
        }
    }
    
}
