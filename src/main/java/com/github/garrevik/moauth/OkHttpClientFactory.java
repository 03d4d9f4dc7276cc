/*
 * Supplies an unbuilt OkHttp builder so callers can add interceptors and timeouts before calling
 * build(). With validateCertificate true it returns a default builder. Otherwise it returns a
 * builder whose TLS layer accepts any server certificate chain and any host name.
 */
package com.github.garrevik.moauth;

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

public class OkHttpClientFactory {

    public static OkHttpClient.Builder getOkHttpClient(boolean validateCertificate) {
        try {
            if(validateCertificate) {
                return new OkHttpClient.Builder();
            } else {
                return generateUnsafeClient();
            }
        } catch (Exception e) {
            // Checked exceptions from setting up the TLS context are rethrown as unchecked
            // exceptions, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static OkHttpClient.Builder generateUnsafeClient() throws NoSuchAlgorithmException, KeyManagementException {
        // The check methods return without throwing, so they accept every chain. The empty issuer
        // array lists no accepted issuers.
        final TrustManager[] trustAllManagers = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
                    }

                    @Override
                    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };

        final SSLContext sslContext = SSLContext.getInstance("SSL");

        // No key managers are passed, so the connection offers no client certificate.
        sslContext.init(null, trustAllManagers, new SecureRandom());
        // Create an ssl socket factory with our all-trusting manager
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        return new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllManagers[0])
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
    }
}
