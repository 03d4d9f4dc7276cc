package com.github.garrevik.moauth.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sets the Content-Type header of every request, replacing the one the body brought.
 */
public class ContentTypeInterceptor implements Interceptor {

    private final String contentType;

    public ContentTypeInterceptor(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Content-Type", contentType).build());
    }
}
