/*
 * Callbacks the splash presenter uses to navigate, report an error or hand over onboarded tenants.
 */
package com.caltelix.mia.activities.splash;

import android.content.Context;

public interface SplashActivityView {
    void navigateToHome(String tenantId);

    void navigateToWelcomeActivity();

    Context getContext();

    void showError(String message);

    void authenticateAndNavigate(String tenantId);
}
