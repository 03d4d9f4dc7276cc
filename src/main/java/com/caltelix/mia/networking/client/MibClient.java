/*
 * Builds a shared Retrofit client that posts user initialization data to the MiB service. The
 * constructor normalizes the base URL, adds an interceptor that puts JSON and client
 * identification headers on every request, and creates the API proxy. getInstance rebuilds the
 * instance whenever a different base URL is requested, and initUserTA moves the call onto the IO
 * scheduler.
 */
package com.caltelix.mia.networking.client;

import com.google.gson.GsonBuilder;
import com.caltelix.mia.model.MibUserTA;
import com.caltelix.mia.networking.OkHttpClientFactory;
import com.caltelix.mia.networking.api.ObvoBexAPI;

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
 * Client singletons for MiB <=> TA communication
 */

public class MibClient {

    private static MibClient INSTANCE = null;
    private String baseUrl;
    private ObvoBexAPI mibService;

    private MibClient(String baseUrl) {
        this.baseUrl = baseUrl;

        // Retrofit rejects a base URL without a trailing slash, and relative paths such as
        // v2/apps/initialize resolve against it, so a slash is appended when it is absent.
        if (!this.baseUrl.endsWith("/")) {
            this.baseUrl += "/";
        }

        new GsonBuilder().serializeNulls().create();

        OkHttpClient client = OkHttpClientFactory.getOkHttpClient(true).addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The headers go on a new request built from the incoming one, and that new
                // request is what proceed passes down the chain.
                Request newRequest = chain.request().newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("accept", "application/json")
                    .addHeader("client-secret", "YOUR_CLIENT_SECRET")
                    .addHeader("x-ibm-client-id", "")
                    .build();

                return chain.proceed(newRequest);
            }
        }).build();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(this.baseUrl).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create()).client(client).build();
        this.mibService = retrofit.create(ObvoBexAPI.class);
    }

    public static MibClient getInstance(String baseUrl) {
        if (INSTANCE == null || !INSTANCE.baseUrl.equals(baseUrl)) {
            INSTANCE = new MibClient(baseUrl);
        }

        return INSTANCE;
    }

    /**
     * subscribeOn starts the HTTP call on an IO thread when subscribed. The retrofit Response
     * wrapper lets callers read the status code as well as the string body.
     */
    public Observable<retrofit2.Response<String>> initUserTA(MibUserTA user) {
        return mibService.initializeUser(user)
            .subscribeOn(Schedulers.io());
    }
}
