package com.caltelix.mia.interactors.onboarding;

import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.exceptions.OnboardingMIAException;
import com.caltelix.mia.interactors.splash.SplashInteractor;
import com.caltelix.mia.model.PinResponse;

import rx.Observable;

/******************************************
 * @Module : Onboarding
 * @description: Onboarding interface
 */
public interface IOnboarding extends SplashInteractor {

    /********************************************
     * @description: response handler of PIN request
     */
    interface PinRequestFinishedListener {
        /********************************************
         * @description: trigger in case of PIN received successfully
         */
        void onPinReceived(String pin, String challenge, String hashedOnboardingId);

        /********************************************
         * @description: trigger in case of error
         */
        void onPinRequestFailure(MIAException throwable);
    }

    /********************************************
     * @description: response handler of client credentials request
     */
    interface ClientCredentialsSentListener {
        /********************************************
         * @description: trigger in case of client credentials being sent successfully
         */
        void onClientCredentialsSent(String onboardingId, String clientId);

        /********************************************
         * @description: trigger in case of error during the process of sending client credentials
         */
        void onClientCredentialsError(MIAException error);
    }

    /********************************************
     * @description: response handler of the request for onboarding finish
     */
    interface OnboardingFinishedListener {
        /********************************************
         * @description: trigger in case of onboarding being finished successfully
         */
        void onOnboardingSuccess();

        /********************************************
         * @description: trigger in case of error during the process of finishing
         */
        void onOnboardingFailure(MIAException error);
    }

    /********************************************
     * @description: request a PIN from server by the onboarding ID of the url scheme
     */
    Observable<PinResponse> requestPin();

    /********************************************
     * @description: send encrypted client credentials to server for the hashed onboarding id
     */
    void sendClientCredentials(PinResponse response, String clientId, ClientCredentialsSentListener listener) throws OnboardingMIAException;

    /********************************************
     * @description: finish onboarding by calling the onboarding/successful endpoint
     */
    void finishOnboarding(String onboardingId, String appId, OnboardingFinishedListener listener) throws MIAException;
}
