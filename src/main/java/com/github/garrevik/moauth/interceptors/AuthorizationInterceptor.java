package com.github.garrevik.moauth.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sets the Authorization header of every request to the value given, e.g. the client's Basic
 * credentials for the token endpoint.
 */
public class AuthorizationInterceptor implements Interceptor {

    private final String authorization;

    public AuthorizationInterceptor(String authorization) {
        this.authorization = authorization;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Authorization", authorization).build());
    }
}
