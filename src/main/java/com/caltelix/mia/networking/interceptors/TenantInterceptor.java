/*
 * Adds a "tenant" header to each request in the OkHttp chain, using the tenant id given when the
 * interceptor was created.
 */
package com.caltelix.mia.networking.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TenantInterceptor implements Interceptor{

    private static TenantInterceptor INSTANCE;

    private String tenant;

    private TenantInterceptor(String tenant) {
        this.tenant = tenant;
    }

    /**
     * Reuses the cached instance only while the requested tenant equals its own. A different
     * tenant builds a new instance, and earlier holders keep the old one.
     */
    public static TenantInterceptor getInstance(String tenant) {
        if (INSTANCE == null || !INSTANCE.tenant.equals(tenant)) {
            INSTANCE = new TenantInterceptor(tenant);
        }
        return INSTANCE;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request()
                .newBuilder()
                .addHeader("tenant", tenant)
                .build();
        return chain.proceed(request);
    }
}
