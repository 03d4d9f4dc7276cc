/*
 * Declares the Retrofit endpoints the SDK calls on the platform. They cover queued TA operations,
 * finalizing deployments and updates, consent, registration and diagnostic data, patching an
 * operation result, and ECU synchronization. Each method returns an RxJava Observable of a
 * Retrofit Response, so callers see the HTTP status and headers as well as the decoded body. Paths
 * without a leading slash resolve under the base URL's path. Paths that start with a slash resolve
 * from the host root.
 */
package com.jallazo.inblue.sdk.serverManager.platform.api;

import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromSmartphone;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeDeploymentParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeUpdateParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.PatchTaOperationReturn;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformDiagData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformRegistrationData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncRequestData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncVal;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationReturnParameters;

import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PlatformApi {

    /**
     * This method and five others send a literal "Authorization: NULL" header; only
     * finalizeDeployment and provideGtoData leave it out.
     */
    @GET("v1/taOperations/fifo")
    @Headers({"Authorization: NULL"})
    Observable<Response<TaOperationFromPlatform>> fetchFifoOperations(@Query("appInstallationId") String appInstallationId);

    @POST("v2/apps/finalizeDeployment")
    @Headers({
            "Content-Type: application/json",
            "Accept: text/html"})
    Observable<Response<TaOperationFromPlatform>> finalizeDeployment(@Body FinalizeDeploymentParameters finalizeDeploymentParameters);

    /**
     * The leading slash drops the base URL's path: with a base path of /api/, this call goes to
     * /v1/apps/{id}/finalizeUpdate on that host, while finalizeDeployment goes to
     * /api/v2/apps/finalizeDeployment.
     */
    @POST("/v1/apps/{appInstallationId}/finalizeUpdate")
    @Headers({"Authorization: NULL",
            "Content-Type: application/json",
            "Accept: text/html"})
    Observable<Response<TaOperationFromPlatform>> finalizeUpdate(
            @Path("appInstallationId") String appInstallationId,
            @Body FinalizeUpdateParameters finalizeUpdateParameters);

    @GET("/v1/apps/{appInstallationId}/newConsent")
    @Headers({"Authorization: NULL"})
    Observable<Response<ConsentFromPlatform>> getNewConsent(@Path("appInstallationId") String appInstallationId);

    @POST("v1/apps/provideGtoData")
    @Headers({
            "Content-Type: application/json",
            "Accept: text/html"})
    Observable<Response<ConsentFromSmartphone>> provideGtoData(@Body PlatformRegistrationData platformRegistrationData);

    /**
     * match is sent as the standard If-Match header, which makes the PATCH conditional on the
     * value the caller supplies.
     */
    @PATCH("v1/taOperations/{taOperationId}")
    @Headers({"Authorization: NULL",
            "Content-Type: application/json",
            "Accept: text/html"})
    Observable<Response<PatchTaOperationReturn>> patchTaOperation(
            @Path("taOperationId") String taOperationId,
            @Body TaOperationReturnParameters body,
            @Header("If-Match") String match);

    /**
     * Response<Void> means no body is decoded, so callers can only inspect the status and headers.
     */
    @POST("v1/apps/remoteDiag/{appInstallationId}")
    @Headers({
            "Authorization: NULL",
            "Content-Type: application/json",
            "Accept: text/html"})
    Observable<Response<Void>> sendRemoteDiag(
            @Path("appInstallationId") String appInstallationId,
            @Body PlatformDiagData diagPushData);

    /**
     * This uses the same path as ValidationSyncApi.synchronize, but adds the Authorization header
     * and posts PlatformSyncRequestData.
     */
    @POST("v1/ecus/synchronize")
    @Headers({
            "Authorization: NULL",
            "Content-Type: application/json",
            "Accept: text/html"})
    Observable<Response<PlatformSyncVal>> synchronizeEcus(@Body PlatformSyncRequestData syncRequestData);
}
