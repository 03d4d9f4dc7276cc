package com.caltelix.mia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltelix.mia.activities.main.MainActivity;
import com.caltelix.mia.activities.welcome.WelcomeActivity;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start and onboarding jobs (A1-A7), driven as the user drives them, against the tenant-server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobsTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void launcherWithoutCardsShowsTheWelcomeScreenWithoutOnboarding() throws Exception {
        phone.start.launch(null);
        phone.steps("until:scan its QR code");

        assertTrue(phone.start.top() instanceof WelcomeActivity);
        assertFalse(phone.start.shows("Continue"));
    }

    @Test
    public void invitationLinkAndPinOnboardTheDeviceAndShowTheCardsKeys() throws Exception {
        phone.onboarded();

        assertTrue(phone.start.top() instanceof MainActivity);
        phone.assertShows("ACME Facilities");
        String[] onboarded = SecurePreferences.getStringValue(Phone.deviceId() + ":isOnboarded", "").split(",");
        assertEquals("acme", onboarded[onboarded.length - 1]);
        assertEquals("alice", SecurePreferences.getStringValue("acme:extUserID", null));
    }

    @Test
    public void aResentPinComesWithANewChallengeThatTheCredentialsAreEncryptedFor() throws Exception {
        phone.openLink("acme").steps("until:Continue", "tap:btn_onboarding_continue", "tap:btn_opt_in_accept",
                "until:1357", "tap:btn_resend_pin", "wait:500", "type:et_pin2=2466", "tap:btn_pin_submit",
                "until:Main entrance");

        assertTrue(phone.start.top() instanceof MainActivity);
    }

    @Test
    public void aWrongPinIsRefusedAndNothingIsOnboarded() throws Exception {
        phone.openLink("acme").steps("until:Continue", "tap:btn_onboarding_continue", "tap:btn_opt_in_accept",
                "until:1357", "type:et_pin2=2467", "tap:btn_pin_submit", "wait:1000");

        assertTrue(phone.start.top() instanceof WelcomeActivity);
        assertEquals("", SecurePreferences.getStringValue(Phone.deviceId() + ":isOnboarded", ""));
    }

    @Test
    public void aTenantServerThatIsGoneWhenThePinIsSentShowsTheNoConnectionError() throws Exception {
        phone.openLink("acme").steps("until:Continue", "tap:btn_onboarding_continue", "tap:btn_opt_in_accept",
                "until:1357");

        phone.tenant.close();
        phone.steps("type:et_pin2=2466", "tap:btn_pin_submit", "until:No connection to the server.");

        assertTrue(phone.start.top() instanceof WelcomeActivity);
        assertEquals("", SecurePreferences.getStringValue(Phone.deviceId() + ":isOnboarded", ""));
    }

    @Test
    public void cancelledOnboardingLeavesTheWelcomeScreenWithoutButtons() throws Exception {
        phone.openLink("acme").steps("until:Continue", "tap:btn_onboarding_cancel");

        assertTrue(phone.start.top() instanceof WelcomeActivity);
        phone.assertShows("scan its QR code");
        assertFalse(phone.start.shows("Continue"));
    }

    @Test
    public void scannedInvitationQrCodeOnboardsAsTheLinkDoes() throws Exception {
        phone.start.launch(null);
        phone.steps("until:scan its QR code", "tap:qrcodeActionButton",
                "scan:" + phone.tenant.invitationQrCode("globex", "globex-invite-alice"),
                "tap:btn_onboarding_continue", "tap:btn_opt_in_accept", "until:8024", "type:et_pin2=6135",
                "tap:btn_pin_submit", "until:Lab door");

        phone.assertShows("Globex Labs");
    }

    @Test
    public void cardRefreshOffboardsATenantThatEndedTheUsersAccess() throws Exception {
        phone.onboarded().steps("link:" + phone.link("globex"), "until:Continue", "tap:btn_onboarding_continue",
                "tap:btn_opt_in_accept", "until:8024", "type:et_pin2=6135", "tap:btn_pin_submit", "until:ACME",
                "back", "until:Globex Labs");

        phone.tenant.endMemberships("globex");
        phone.steps("pull:swipeToRefresh", "until:has been removed", "tap:button1");

        phone.assertShows("ACME Facilities");
        assertFalse(phone.start.shows("Globex Labs"));
        assertFalse(SecurePreferences.getStringValue(Phone.deviceId() + ":isOnboarded", "").contains("globex"));
    }
}
