/*
 * Hands out an OkHttp builder that the caller configures and builds. When secure is set, the
 * builder is plain OkHttp with its default certificate and host name checks. Otherwise it gets a
 * TLS socket factory whose trust manager accepts every certificate chain, and a host name verifier
 * that accepts every host.
 */
package com.caltelix.mia.networking;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

@SuppressWarnings("SameParameterValue")
public class OkHttpClientFactory {

    /**
     * Generates an OkHttp Client
     *
     * @param secure whether certificates and host names are verified
     * @return the OkHttp builder
     */
    public static OkHttpClient.Builder getOkHttpClient(boolean secure) {
        try {
            if (secure) {
                return new OkHttpClient.Builder();
            }
            // Create a trust manager that does not validate certificate chains
            return generateUnsafeClient();
        } catch (Exception e) {
            // Checked errors from setting up the SSL context are rethrown unchecked, so callers
            // need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static OkHttpClient.Builder generateUnsafeClient() throws NoSuchAlgorithmException, KeyManagementException {
        // A single trust manager whose check methods return without throwing, which accepts any
        // chain, and which names no accepted issuers.
        final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };

        // Install the all-trusting trust manager
        final SSLContext sslContext = SSLContext.getInstance("SSL");
        // Trust decisions come from the array above, and passing null for the key managers leaves
        // key selection to the provider's defaults.
        sslContext.init(null, trustAllCerts, new SecureRandom());

        // Create an ssl socket factory with our all-trusting manager
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkHttp needs the same trust manager next to the socket factory, so it is taken from the
        // array's only entry.
        builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
        // Returning true accepts any host name, whether or not it matches the certificate.
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
        return builder;
    }
}
