package com.caltelix.mia.presenters.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.caltelix.mia.activities.splash.SplashActivityView;
import com.caltelix.mia.db.DataBaseManager;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.URLScheme;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The start's routing decision (job A1): which tenants the device is onboarded for, read from the
 * stored cards and else from the onboarding record in SecurePreferences. An empty answer sends the
 * splash screen to the welcome screen, a tenant list to the card list.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashPresenterImplTest {

    private static final String DEVICE_ID = "device-1";

    private static class SplashView implements SplashActivityView {
        boolean answered;
        String tenants;

        @Override
        public void authenticateAndNavigate(String tenantId) {
            answered = true;
            tenants = tenantId;
        }

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void navigateToHome(String tenantId) {
        }

        @Override
        public void navigateToWelcomeActivity() {
        }

        @Override
        public void showError(String message) {
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String onboardedTenants() throws InterruptedException {
        SplashView view = new SplashView();
        new SplashPresenterImpl(view).isOnboarded(DEVICE_ID);
        await(() -> view.answered);
        return view.tenants;
    }

    @Test
    public void tenantsComeFromTheStoredCardsElseFromTheOnboardingRecord() throws Exception {
        assertNull(onboardedTenants());

        SecurePreferences.setValue(DEVICE_ID + ":isOnboarded", ",t1,t2");
        assertEquals(",t1,t2", onboardedTenants());

        Card card = new Card(null, new CardMeta(), new ArrayList<>());
        card.setUrlScheme(new URLScheme("http://127.0.0.1:1", "http://127.0.0.1:2", "t3", "o", "u@example.org", null));
        DataBaseManager.getInstance().addOrUpdateCard(card);
        await(() -> DataBaseManager.getInstance().getCardByTenantId("t3") != null);
        assertEquals(",t3", onboardedTenants());
    }
}
