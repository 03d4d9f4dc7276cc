/*
 * Declares one Retrofit call that posts ValidationSyncRequestData to v1/ecus/synchronize, the path
 * PlatformApi.synchronizeEcus also uses, without an Authorization header, and returns the full
 * Retrofit Response.
 */
package com.jallazo.inblue.sdk.serverManager.platform.api;

import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncVal;
import com.jallazo.inblue.sdk.serverManager.platform.model.ValidationSyncRequestData;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ValidationSyncApi {

    @POST("v1/ecus/synchronize")
    @Headers({
            "Content-Type: application/json",
            "Accept: text/html"})
    Observable<Response<PlatformSyncVal>> synchronize(@Body ValidationSyncRequestData syncRequestData);
}
