package com.caltelix.mia.networking.api;

import com.caltelix.mia.model.ClientCredentials;
import com.caltelix.mia.model.DoubleHashedOnboardingID;
import com.caltelix.mia.model.OnboardingId;
import com.caltelix.mia.model.PinResponse;
import com.caltelix.mia.model.Response;
import com.caltelix.mia.model.SuccessfulOnboardingId;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 *  These methods implements the internal onboarding service.
 */
public interface OnboardingAPI {
    /**
     * Request Challenge
     *
     * @param tenant the tenant (organization) within the services are executed.
     * @param dhon DoubleHashedONIB.
     *
     * @return Challenge response with tenant_pub_key, challenge and mapping_pin.
     */
    @Headers("Content-Type: application/json")
    @POST("onboarding/{tenantId}/challengeAndPin")
    Observable<PinResponse> requestChallengeAndPIN(@Path("tenantId") String tenant, @Body DoubleHashedOnboardingID dhon);

    /**
     * Send Public Key and the md_nonce
     *
     * @param tenant the tenant (organization) within the services are executed.
     * @param cc encrypted user credentials
     *
     * @return TENANT-DOHASHED ONIB, both values are base64 encoded
     */
    @Headers("Content-Type: application/json")
    @POST("onboarding/{tenantId}/sendClientCredentials")
    Observable<OnboardingId> sendClientCredentials(@Path("tenantId") String tenant, @Body ClientCredentials cc);

    /**
     * Inform onboarding Succeded
     *
     * @param tenant the tenant (organization) within the services are executed.
     * @param signature SHA256withRSA(<nonce>,<device_private_key>)
     * @param soid TripleHashedONIB
     *
     * @return the server response.
     */
    @Headers("Content-Type: application/json")
    @POST("onboarding/successful")
    Observable<Response> sendOnboardingWasSuccessful(@Header("tenantId") String tenant, @Header("Authorization") String signature, @Body SuccessfulOnboardingId soid);
}
