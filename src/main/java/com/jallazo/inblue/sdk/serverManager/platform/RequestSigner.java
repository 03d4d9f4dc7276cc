/*
 * Builds an INBLUE-HMAC-SHA256 Authorization header value for an OkHttp request.
 * buildAuthorizationHeader reads the X-Inblue-Date header and lowercases and sorts the header
 * names. It then builds a canonical request from the method, path, sorted query, headers,
 * signed-header list and payload hash, and hashes it. That hash is wrapped with the timestamp and
 * scope into a string to sign, and VirtualKeyService derives the signature from it. Each step
 * stores its result in instance fields that later steps read and the protected getters expose, so
 * an instance holds only the last request's values.
 */
package com.jallazo.inblue.sdk.serverManager.platform;

import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyService;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Headers;
import okhttp3.Request;

import okio.Buffer;

/**
 * Builds the INBLUE-HMAC-SHA256 Authorization header of a request.
 */

public class RequestSigner {

    private final String logTag = "Inblue.WSAuthentication";
    private String algorithm = "INBLUE-HMAC-SHA256";
    private String method;
    private String canonicalUri;
    private String canonicalQuery;
    private String canonicalHeaders;
    private String signedHeaders;
    private String payload;

    private String canonicalRequest;
    protected String date = "";
    protected String timestamp = "";
    private String hashedCanonicalRequest = "";
    private String stringToSign = "";
    private String signature = "";
    private VirtualKeyService credentials;

    public RequestSigner(VirtualKeyService virtualKeyService) {
        this.credentials = virtualKeyService;
    }

    /**
     * Replaces the one character at index with '%' plus charHex, so ("a b", 1, "20") gives
     * "a%20b".
     */
    private String encodeCharAt(String path, int index, String charHex) {
        StringBuilder sb = new StringBuilder(path);
        sb.deleteCharAt(index);
        sb.insert(index, "%" + charHex);
        return sb.toString();
    }

    private String buildStringToSign(String hashedCanonicalRequest, String scope) throws IOException {
        LogManager.i(this.logTag, "getStringToSign()");
        // Four parts joined by newlines, with no trailing newline: algorithm, full timestamp,
        // scope, and the hex hash of the canonical request.
        String stringToSign = (this.algorithm + "\n") + this.timestamp + "\n";
        stringToSign = stringToSign + scope + "\n";
        stringToSign = stringToSign + hashedCanonicalRequest;
        LogManager.i(this.logTag, "String To Sign: " + stringToSign);
        return stringToSign;
    }

    private String sha256Hex(String str) throws UnsupportedEncodingException {
        LogManager.i(this.logTag, "getHashedString()");
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(str.getBytes("UTF-8"));
        byte[] digest = md.digest();
        // BigInteger(1, …) reads the digest as positive, and %064x left-pads with zeros, so a
        // digest starting with zero bytes still gives 64 hex digits.
        return String.format("%064x", new BigInteger(1, digest)).toLowerCase();
    }

    private String collapseSpaces(String text) {
        // Only the space character is handled: leading spaces go, inner runs become one space, and
        // trailing spaces go, so "  a   b " becomes "a b".
        return text.replaceFirst("^[ ]*", "").replaceAll("[ ]+", " ").replaceFirst("[ ]+$", "");
    }

    private Request normalizeHeaders(Request request) {
        // The TreeSet lowercases and sorts the names and merges names that differ only in case.
        // OkHttp's get is case-insensitive and returns the last value, so a repeated header keeps
        // one value. The canonical steps below walk headers in this sorted, lowercase order.
        Set<String> headerNames = new TreeSet<>();
        Headers.Builder newHeaders = new Headers.Builder();
        Headers oldHeaders = request.headers();

        for(String name : oldHeaders.names()) {
            headerNames.add(name.toLowerCase());
        }

        for(String headerName : headerNames) {
            newHeaders.add(headerName, oldHeaders.get(headerName));
        }

        return request.newBuilder().headers(newHeaders.build()).build();
    }

    // Percent-encodes every character outside the unreserved set.
    private String uriEncode(String input) {
        String output = input;
        int i = 0;
        int j = 0;

        // j tracks the same character's position in output, which grows by two with each encoding.
        // For "a b", at i=1 and j=1 the space becomes %20, giving "a%20b", and j moves to 4, which
        // lands on b.
        while (i < input.length()) {
            Character ch = input.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && ch != '-' && ch != '_' && ch != '.' && ch != '~') {
                StringBuilder sb = new StringBuilder(output);
                sb.deleteCharAt(j);
                sb.insert(j, "%" + String.format("%02X", (int)ch));
                output = sb.toString();
                j += 2;
            }

            ++i;
            ++j;
        }

        return output;
    }

    private String computeCanonicalRequestHash(Request request) throws IOException {
        LogManager.i(this.logTag, "getHashedCanonicalRequest()");
        this.method = request.method();
        this.canonicalUri = computeCanonicalUri(request);
        this.canonicalQuery = computeCanonicalQuery(request);
        this.canonicalHeaders = computeCanonicalHeaders(request);
        this.signedHeaders = computeSignedHeaders(request);
        this.payload = getPayload(request);
        String payloadHash = sha256Hex(this.payload);

        // When any header is present, the header block already ends in a newline, so a blank line
        // comes before the signed-header list.
        this.canonicalRequest = ((((((this.method + "\n") + this.canonicalUri + "\n") + this.canonicalQuery + "\n") + this.canonicalHeaders + "\n") + this.signedHeaders + "\n") + payloadHash);
        LogManager.i(this.logTag, "Canonical Header: \n" + this.canonicalRequest);
        return sha256Hex(this.canonicalRequest);
    }

    private String computeCanonicalUri(Request request) throws IOException {
        LogManager.i(this.logTag, "getCanonicalURIStringFromRequest()");
        return request.url().uri().getPath();
    }

    private String computeCanonicalQuery(Request request) throws IOException {
        LogManager.i(this.logTag, "getCanonicalQueryStringFromRequest()");
        Set<String> parameterNames = request.url().queryParameterNames();
        String canonicalQuery = "";
        // Keys are sorted, and queryParameter yields the first value of each name, so a repeated
        // name appears once. For example, b=2&a=1 becomes a=1&b=2 once the trailing & is cut.
        if(parameterNames.size() > 0) {
            Set<String> keys = new TreeSet<>();

            for(String name : parameterNames) {
                keys.add(name);
            }

            for(String key : keys) {
                canonicalQuery = canonicalQuery + uriEncode(key) + "=";
                canonicalQuery = canonicalQuery + uriEncode(request.url().queryParameter(key)) + "&";
            }

            if(canonicalQuery.length() > 0) {
                canonicalQuery = canonicalQuery.substring(0, canonicalQuery.length() - 1);
            }
        }

        return canonicalQuery;
    }

    private String computeCanonicalHeaders(Request request) throws IOException {
        LogManager.i(this.logTag, "getCanonicalHeadersFromRequest()");
        Headers headers = request.headers();
        int headersSize = headers.size();
        String canonicalHeaders = "";

        for(int i = 0; i < headersSize; ++i) {
            // Each header becomes "name:value\n", with runs of spaces in the value collapsed.
            if (!headers.name(i).equals("Authorization")) {
                canonicalHeaders = canonicalHeaders + headers.name(i).toLowerCase() + ":";
                canonicalHeaders = canonicalHeaders + this.collapseSpaces(headers.value(i)) + "\n";
            }
        }

        return canonicalHeaders;
    }

    private String computeSignedHeaders(Request request) {
        LogManager.i(this.logTag, "getSignedHeadersFromRequest()");
        Headers headers = request.headers();
        int headersSize = headers.size();
        String signedHeaders = "";

        for(int i = 0; i < headersSize; ++i) {
            if (!headers.name(i).equals("Authorization")) {
                signedHeaders = signedHeaders + headers.name(i).toLowerCase() + ";";
            }
        }

        // Drops the trailing ';', so headers host and x-inblue-date give "host;x-inblue-date".
        // With no headers the result is empty.
        if(signedHeaders.length() > 0) {
            signedHeaders = signedHeaders.substring(0, signedHeaders.length() - 1);
        }

        return signedHeaders;
    }

    protected String getCanonicalRequest() {
        return this.canonicalRequest;
    }

    protected String signWithCredentials(String stringToSign) {
        LogManager.i(this.logTag, "getSignedStringFromCredentialsManager()");
        // Key derivation uses the eight-character date, so this runs only after
        // buildAuthorizationHeader has set date.
        return credentials.deriveKey(stringToSign, this.date);
    }

    public String buildAuthorizationHeader(Request request) throws IOException {
        LogManager.i(logTag, "handleRequest()");
        byte[] challenge = credentials.getChallenge();
        String uuid = "";

        // Only the first 16 challenge bytes form the UUID, which gets a fixed suffix of zero
        // characters. With a null challenge, uuid stays empty and the scope starts with '/'.
        if ( challenge != null ) {
            // extract UUID
            uuid = Utils.getUuidFromByteArray(Arrays.copyOfRange(challenge, 0, 16)) + "00000000000000000000000000000000";
        }

        // Needs an X-Inblue-Date header of at least eight characters. The whole value is the
        // timestamp in the string to sign, and its first eight characters are the date used in the
        // scope and for key derivation.
        date = request.headers().get("X-Inblue-Date");
        timestamp = date;
        date = date.substring(0, 8);
        String scope = uuid + "/" + date + "/smartphone/request";
        // Must run before the header is assembled, since it sets the signedHeaders field read
        // below.
        hashedCanonicalRequest = computeCanonicalRequestHash(normalizeHeaders(request));

        stringToSign = buildStringToSign(hashedCanonicalRequest, scope);

        signature = signWithCredentials(stringToSign);
        // Resulting shape: INBLUE-HMAC-SHA256 Credential=<scope>,
        // SignedHeaders=host;x-inblue-date, Signature=<derived value>.
        String headerAuthorization = algorithm + " Credential=" + scope + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature;

        LogManager.i(logTag, "handleRequest() result: " + algorithm + " Credential=" + scope + ", SignedHeaders=" + signedHeaders);

        return headerAuthorization;
    }

    protected String getHashedCanonicalRequest() {
        return this.hashedCanonicalRequest;
    }

    protected String getPayload(Request request) throws IOException {
        LogManager.i(this.logTag, "getPayloadFromRequest()");

        try {
            Buffer buffer = new Buffer();
            // A null body raises NullPointerException, which is caught, so the payload becomes "".
            // The body is read with the platform default charset, while sha256Hex encodes it as
            // UTF-8.
            request.body().writeTo(buffer);
            return buffer.clone().readString(Charset.defaultCharset());
        } catch (IOException | NullPointerException e) {
            return "";
        }
    }

    protected String getSignature() {
        return this.signature;
    }

    protected String getStringToSign() {
        return this.stringToSign;
    }

    protected String getRequestPayload() {
        return this.payload;
    }
}
