package com.caltelix.mia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.caltelix.mia.mia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The onboarding screen's fragments (jobs A2, A3) in a host that stands where WelcomeActivity
 * stands: the welcome text with and without an invitation, and the PIN entry.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingFragmentsTest {

    public static class Host extends AppCompatActivity implements PinRequestFragment.OnButtonClickedListener {
        String registeredDigits;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.main_container);
            setContentView(container);
        }

        void show(Fragment fragment) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commitNow();
        }

        @Override
        public void onRegisterButtonClicked(String pin) {
            registeredDigits = pin;
        }

        @Override
        public void onResendPinButtonClicked() {
        }
    }

    private static String welcomeText(Host host, boolean withInvitation) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("withButton", withInvitation);
        fragment.setArguments(arguments);
        host.show(fragment);
        return ((TextView) host.findViewById(R.id.tv_welcome)).getText().toString();
    }

    @Test
    public void welcomeTextFollowsTheInvitation() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertEquals(host.getString(R.string.welcome_with_invitation), welcomeText(host, true));
        assertEquals(host.getString(R.string.welcome_without_invitation), welcomeText(host, false));
    }

    @Test
    public void pinIsSubmittedOnlyWithBothParts() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        PinRequestFragment fragment = new PinRequestFragment();
        host.show(fragment);
        fragment.setPin("12");
        EditText received = host.findViewById(R.id.et_pin1);
        EditText typed = host.findViewById(R.id.et_pin2);
        assertEquals("12", received.getText().toString());

        host.findViewById(R.id.btn_pin_submit).performClick();
        assertNotNull(typed.getError());
        assertNull(host.registeredDigits);

        typed.setText("3456");
        host.findViewById(R.id.btn_pin_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3456", host.registeredDigits);
    }
}
