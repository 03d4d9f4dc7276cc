/*
 * Wraps the onboarding service for one tenant, base URL and certificate setting, and shares that
 * wrapper as a singleton. The constructor builds an OkHttp client that adds a JSON content-type
 * header and the app info interceptor, then a Gson-based Retrofit proxy. The three request methods
 * match the steps of the onboarding exchange: requesting a challenge and PIN with a double-hashed
 * ID, sending encrypted client credentials, and reporting success with a signature. The first two
 * calls pass the stored tenant as a path segment, and the last passes it as a header.
 */
package com.caltelix.mia.networking.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.caltelix.mia.model.ClientCredentials;
import com.caltelix.mia.model.DoubleHashedOnboardingID;
import com.caltelix.mia.model.OnboardingId;
import com.caltelix.mia.model.PinResponse;
import com.caltelix.mia.model.SuccessfulOnboardingId;
import com.caltelix.mia.networking.OkHttpClientFactory;
import com.caltelix.mia.networking.api.OnboardingAPI;
import com.caltelix.mia.networking.interceptors.AppInfoInterceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Onboarding  client.
 */

public class OnboardingClient {
    public static final String TAG = OnboardingClient.class.getSimpleName();

    private static OnboardingClient INSTANCE = null;

    private String baseUrl;
    private String tenant;
    /**
     * This setting is part of the identity that getInstance checks, and it is passed to
     * OkHttpClientFactory when the HTTP client is built.
     */
    private boolean checkCertificate;

    private OnboardingAPI onboardingService;

    private OnboardingClient(String tenant, String baseUrl, boolean checkCertificate) {
        this.tenant = tenant;
        this.checkCertificate = checkCertificate;
        this.baseUrl = baseUrl;

        // A trailing slash is added because Retrofit requires one. getInstance applies the same
        // normalization before comparing, so the same URL given with or without the slash maps to
        // the same instance.
        if (!this.baseUrl.endsWith("/")) {
            this.baseUrl += "/";
        }

        Gson gson = new GsonBuilder().create();

        OkHttpClient client = OkHttpClientFactory.getOkHttpClient(this.checkCertificate)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {

                        Request newRequest = chain.request().newBuilder()
                                .addHeader("Content-Type", "application/json; charset=utf-8")
                                .build();

                        return chain.proceed(newRequest);
                    }
                })
                .addInterceptor(AppInfoInterceptor.getInstance())
                .build();

        Retrofit retrofit =  new Retrofit.Builder()
                .baseUrl(this.baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();

        this.onboardingService = retrofit.create(OnboardingAPI.class);
    }

    public static OnboardingClient getInstance(String tenant, String baseUrl, boolean checkCertificate) {
        // A different tenant, base URL or certificate setting replaces the shared instance. Callers still
        // holding the old instance keep sending with the old tenant.
        if (INSTANCE == null || !INSTANCE.tenant.equals(tenant) || INSTANCE.checkCertificate != checkCertificate
                || !INSTANCE.baseUrl.equals(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")) {
            INSTANCE = new OnboardingClient(tenant, baseUrl, checkCertificate);
        }
        return INSTANCE;
    }

    public Observable<PinResponse> requestPin(DoubleHashedOnboardingID dhONIB) {
        // The stored tenant fills the path, so callers never pass it. subscribeOn runs the request
        // on an IO thread.
        return onboardingService.requestChallengeAndPIN(tenant, dhONIB)
                .subscribeOn(Schedulers.io());
    }

    public Observable<OnboardingId> sendClientCredentials(ClientCredentials cc){
        return onboardingService.sendClientCredentials(tenant, cc)
                .subscribeOn(Schedulers.io());
    }

    public Observable<com.caltelix.mia.model.Response> sendOnboardingSucceeded(String signature, SuccessfulOnboardingId soid){
        // No scheduler is set here, so the request runs on whichever thread subscribes. The tenant
        // and the signature travel in the tenantId and Authorization headers.
        return onboardingService.sendOnboardingWasSuccessful(tenant, signature, soid);
    }
}
