/*
 * Splash presenter contract: an onboarding check for a user, and detaching the view.
 */
package com.caltelix.mia.presenters.splash;

public interface SplashPresenter {

    void onPresenterDestroyed();

    void isOnboarded(String userId);
}
