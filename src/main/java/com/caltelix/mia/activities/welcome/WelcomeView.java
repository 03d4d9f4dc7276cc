/*
 * Callbacks the onboarding presenter drives on the welcome screen: PIN display, errors, the
 * progress dialog, navigation, and two contexts, one application-wide and one tied to the screen.
 */
package com.caltelix.mia.activities.welcome;

import android.content.Context;

import com.caltelix.mia.exceptions.MIAException;

public interface WelcomeView {
    void showPinFragment(String challenge, String pin, String hashedOnboardingId);

    void showError(MIAException e);

    void navigateToCardsActivity();

    void showProgressDialog(String message);

    void hideProgressDialog();

    void navigateToOptInActivity();

    void showWelcomeFragment(boolean withButton);

    Context getAppContext();

    Context getContext();
}
