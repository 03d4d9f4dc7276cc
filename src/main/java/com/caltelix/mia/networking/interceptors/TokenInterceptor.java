/*
 * Adds an Authorization header whose value comes from the given Authenticator at the moment each
 * request is intercepted.
 */
package com.caltelix.mia.networking.interceptors;

import com.github.garrevik.moauth.Authenticator;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A header interceptor that adds the correct auth header to the
 * request.
 */
public class TokenInterceptor implements Interceptor {

  private static final String TAG = TokenInterceptor.class.getSimpleName();
  private static final String HEADER_AUTH = "Authorization";

  private Authenticator authenticator;

  public TokenInterceptor(Authenticator authenticator) {
    this.authenticator = authenticator;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    // The token is fetched for every request rather than stored, so a refreshed token is used on
    // the next call. It is sent as is, with no scheme prefix added.
    String accessToken = authenticator.retrieveAccessToken();
    Request request = chain.request()
        .newBuilder()
        .addHeader(HEADER_AUTH, accessToken)
        .build();

    return chain.proceed(request);
  }

}
