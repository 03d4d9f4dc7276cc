/*
 * Retrofit interface that POSTs a form-encoded grant_type to oauth/token relative to the client's
 * base URL, returning a TokenResult either as a Call or as an RxJava Observable.
 */
package com.github.garrevik.moauth.api;

import com.github.garrevik.moauth.TokenResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface AuthenticationService {

    @FormUrlEncoded
    @POST("oauth/token")
    Call<TokenResult> authenticateSync(@Field("grant_type") String grantType);

    @FormUrlEncoded
    @POST("oauth/token")
    Observable<TokenResult> authenticate(@Field("grant_type") String grantType);
}
