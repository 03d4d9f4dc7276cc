/*
 * Wraps a Retrofit AuthenticationService that requests client-credentials tokens for one tenant.
 * The constructor builds an OkHttp client whose network interceptors add the tenant, the form
 * content type and Basic credentials to every call, so the service methods only pass the grant
 * type. Results come back either as an Observable subscribed on the io scheduler or as a blocking
 * Response.
 */
package com.github.garrevik.moauth;

import android.util.Log;

import com.caltelix.mia.networking.interceptors.TenantInterceptor;
import com.github.garrevik.moauth.api.AuthenticationService;
import com.github.garrevik.moauth.interceptors.AuthorizationInterceptor;
import com.github.garrevik.moauth.interceptors.ContentTypeInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.schedulers.Schedulers;

public class OAuthClient {

    private String baseUrl;
    private String tenant;
    private String clientId;
    private String clientSecret;
    private AuthenticationService authService;
    private boolean validateCertificate;

    private static OAuthClient INSTANCE;

    public OAuthClient(String tokenUrl, String tenantId, String clientId, String clientSecret, boolean validateCertificate) {
        this.validateCertificate = validateCertificate;
        this.baseUrl = tokenUrl.endsWith("/") ? tokenUrl : tokenUrl + "/";
        this.tenant = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;

        Gson gson = new GsonBuilder().create();

        // The Basic header is built once here from clientId and clientSecret, and all calls share
        // 30 second connect, read and write timeouts.
        final OkHttpClient client = OkHttpClientFactory.getOkHttpClient(validateCertificate)
                .addNetworkInterceptor(TenantInterceptor.getInstance(tenantId))
                .addNetworkInterceptor(new ContentTypeInterceptor("application/x-www-form-urlencoded"))
                .addNetworkInterceptor(new AuthorizationInterceptor(Credentials.basic(clientId, clientSecret)))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();

        authService = retrofit.create(AuthenticationService.class);
    }

    public Observable<TokenResult> authenticateWithClientCredentials() {
        Log.i("OAuthClient", "Requesting token for tenant " + tenant);
        // The Observable is cold: no request is sent until something subscribes.
        return this.authService.authenticate("client_credentials")
                .subscribeOn(Schedulers.io());
    }

    public Response<TokenResult> syncAuthentication() throws IOException {
        // Blocks the calling thread. A non-2xx status still returns a Response; only transport
        // failures throw IOException.
        return authService.authenticateSync("client_credentials").execute();
    }
}
