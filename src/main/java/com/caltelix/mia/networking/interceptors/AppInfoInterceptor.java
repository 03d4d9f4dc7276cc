/*
 * Stamps every outgoing OkHttp request with headers describing the client: the Android OS release,
 * a fixed app version string, and the SDK and TA versions read from the MIBManager singleton.
 * getInstance hands out one shared interceptor, and OkHttp calls intercept once per request, which
 * rebuilds the request before passing it down the chain.
 */
package com.caltelix.mia.networking.interceptors;

import android.os.Build;

import com.obvobex.sdk.MIBManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A header interceptor that adds some information about the current app to the request.
 * In particular, adds the information about the version.
 */
public class AppInfoInterceptor implements Interceptor {

    private static AppInfoInterceptor INSTANCE;

    private AppInfoInterceptor() { }

    /**
     * Creates the instance on first call under a class lock, and later calls return that same
     * object.
     */
    public static AppInfoInterceptor getInstance() {
        if (INSTANCE == null) {
            synchronized (AppInfoInterceptor.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AppInfoInterceptor();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        MIBManager mibManager = MIBManager.getInstance();
        String taVersion;
        String mibVersion;

        // The TA version is only asked for once the manager reports itself initialized. An
        // uninitialized manager or a RuntimeException both fall back to "N/A", so the header is
        // still sent.
        if (mibManager.isInitialized()) {
            try {
                taVersion = mibManager.getTAVersion();
            } catch (RuntimeException e) {
                taVersion = "N/A";
            }
        } else {
            taVersion = "N/A";
        }

        try {
            mibVersion = mibManager.getMibSDKVersion();
        } catch (RuntimeException e) {
            mibVersion = "N/A";
        }

        Request request = chain.request()
                .newBuilder()
                .addHeader("x-app-os", "Android " + Build.VERSION.RELEASE)
                .addHeader("x-app-app-version", "3.7.0-prod")
                .addHeader("x-app-api-version", "N/A")
                .addHeader("x-app-mib-sdk-version", mibVersion)
                .addHeader("x-app-mib-ta-version", taVersion)
                .build();
        return chain.proceed(request);
    }

}
