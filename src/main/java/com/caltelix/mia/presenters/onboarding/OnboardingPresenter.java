/*
 * Contract for the onboarding presenter: it checks onboarding status, requests a PIN and sends
 * client credentials together with the entered PIN.
 */
package com.caltelix.mia.presenters.onboarding;

import com.caltelix.mia.interactors.splash.SplashInteractor;
import com.caltelix.mia.model.PinResponse;

public interface OnboardingPresenter {

    void checkIfUserOnboarded(String tenantId, SplashInteractor.CheckFinishedListener listener);

    void onDestroy();

    void requestPin();

    void sendClientCredentials(PinResponse pinResponse, String enteredPin);
}
