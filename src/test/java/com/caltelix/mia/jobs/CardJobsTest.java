package com.caltelix.mia.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.caltelix.mia.activities.feedback.FeedbackActivity;
import com.caltelix.mia.activities.main.MainActivity;
import com.caltelix.mia.db.DataBaseManager;
import com.caltelix.mia.interactors.main.MainInteractorImpl;
import com.caltelix.mia.model.CommandData;
import com.caltelix.mia.model.LoggingModel;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.rxlocation.RxLocation;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The jobs of an onboarded card (A8-A10, A14-A16, A19, B1-B4), driven as the user drives them,
 * against the tenant-server stand-in. The phone stands near the head office: the entrance, the
 * yard gate and the pool car are within the key radius, the airport car park is not.
 */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone().onboarded();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void keysWithinReachComeFirstByDistanceAndTheOthersAreMarkedOutOfRange() throws Exception {
        phone.steps("until:Not in range");
        List<String> keys = phone.start.texts();

        assertTrue(keys.toString(), keys.indexOf("Main entrance") < keys.indexOf("Pool car"));
        assertTrue(keys.toString(), keys.indexOf("Pool car") < keys.indexOf("Yard gate"));
        assertTrue(keys.toString(), keys.indexOf("Yard gate") < keys.indexOf("Car park barrier"));
        assertEquals("Not in range", keys.get(keys.indexOf("Car park barrier") + 1));
    }

    @Test
    public void turningThePhoneKeepsTheAppRunningAndTheKeysShowing() throws Exception {
        boolean[] processEnded = {false};
        SecurityManager before = System.getSecurityManager();
        // System.exit would end this JVM: as a phone ends only the app's process, here it is only noted
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                processEnded[0] = true;
                throw new SecurityException("the app ended its process");
            }
        });
        try {
            phone.start.top().recreate();
            phone.steps("wait:500", "until:Main entrance");
        } finally {
            System.setSecurityManager(before);
        }

        assertFalse("the app ended its process", processEnded[0]);
        assertTrue(phone.start.top() instanceof MainActivity);
    }

    @Test
    public void resourceDetailsShowTheResourceAndKeepItsFavouriteAndMapLink() throws Exception {
        phone.steps("tap:Main entrance", "until:Favourite", "tap:switch_fav", "tap:link_location_map");

        phone.assertShows("Marienplatz 1");
        phone.assertShows("Yes");
        phone.assertShows("Main entrance added to favourites");
    }

    @Test
    public void onlineChannelsCommandTheResourceServer() throws Exception {
        phone.steps("tap:Main entrance", "until:Close", "tap:Open", "until:Done", "back");
        // Back on the list, its refresh shows a progress dialog that takes the taps until the answer arrives.
        await(() -> !phone.start.shows("Updating…"));
        phone.steps("tap:Yard gate", "until:Open gate", "tap:Open gate");
        await(() -> phone.tenant.commands().size() == 2);

        List<JsonObject> commands = phone.tenant.commands();
        assertEquals("door-controller", commands.get(0).get("provider").getAsString());
        assertEquals("open", commands.get(0).get("value").getAsString());
        assertEquals("gate-1", commands.get(1).get("resourceId").getAsString());
    }

    @Test
    public void aResourceOutsideItsTimeFenceCannotBeCommanded() throws Exception {
        phone.steps("tap:All keys", "tap:Car park barrier", "until:Open", "tap:Open", "wait:1000");

        assertTrue(phone.tenant.commands().isEmpty());
    }

    @Test
    public void scannedResourceQrCodeOpensItsDetailsOrTellsWhyNot() throws Exception {
        phone.steps("tap:scannerFragment", "scan:{\"resourceId\":\"door-1\",\"qrId\":\"qr-door-1-old\"}",
                "until:deactivated", "tap:button1", "tap:scannerFragment",
                "scan:{\"resourceId\":\"door-1\",\"qrId\":\"qr-door-1\"}", "until:Favourite");

        phone.assertShows("Main entrance");
    }

    @Test
    public void resourceQrCodesThatCannotBeUsedNowAreRefusedEachWithItsReason() throws Exception {
        phone.steps("tap:scannerFragment", "scan:{\"resourceId\":\"door-1\",\"qrId\":\"qr-door-9\"}",
                "until:does not exist", "tap:button1", "tap:scannerFragment",
                "scan:{\"resourceId\":\"barrier-1\",\"qrId\":\"qr-barrier-1\"}", "until:may not use");

        assertFalse(phone.start.shows("Favourite"));
    }

    @Test
    public void companyTabShowsTheCardsCompanyAndOwner() throws Exception {
        phone.steps("tap:companyOverviewFragment");

        phone.assertShows("ACME Facilities");
        phone.assertShows("alice@example.org");
    }

    @Test
    public void problemReportFromTheSettingsReachesTheTenant() throws Exception {
        phone.steps("menu:menu_item_settings", "tap:Report a problem", "type:et_user_input=The gate sticks",
                "tap:button2");
        await(() -> !phone.tenant.reports().isEmpty());

        assertTrue(phone.start.top() instanceof FeedbackActivity);
        assertEquals("The gate sticks", phone.tenant.reports().get(0).get("message").getAsString());
    }

    @Test
    public void locationTurnedOffBlocksTheScreenUntilItIsOnAgain() throws Exception {
        phone.steps("gps:off", "until:turn on location");
        phone.steps("gps:on");

        assertFalse(phone.start.shows("turn on location"));
    }

    @Test
    public void offlineCommandLogIsUploadedByTheWorkerOnTheNextStart() throws Exception {
        phone.start.launch(null);
        phone.steps("until:ACME Facilities");
        LoggingModel log = new LoggingModel();
        log.setTenantId("acme");
        log.setResourceId("car-1");
        log.setCommandData(new CommandData("logging", "open", System.currentTimeMillis(), true));
        DataBaseManager.getInstance().insertLogEntry(log);
        phone.steps("wait:500");
        await(() -> !phone.tenant.commands().isEmpty());

        JsonObject sent = phone.tenant.commands().get(0);
        assertEquals("logging", sent.get("provider").getAsString());
        assertEquals("car-1", sent.get("resourceId").getAsString());
    }

    /** An interactor as the main screen makes one for its presenter. */
    private MainInteractorImpl interactor() {
        Activity main = phone.start.top();
        return new MainInteractorImpl(Phone.deviceId(), true,
                new RxLocation(main, (LocationManager) main.getSystemService(Context.LOCATION_SERVICE)));
    }

    @Test
    public void aRefreshedResourceFarFromThePhoneIsOutOfReach() {
        Resource barrier = interactor().fetchResource("acme", "barrier-1").toBlocking().first();

        assertFalse(barrier.isKeyInAccessableRadius());
    }

    @Test
    public void aResourceRefreshEndsWithTwoCardsOnboarded() throws Exception {
        phone.steps("link:" + phone.link("globex"), "until:Continue", "tap:btn_onboarding_continue",
                "tap:btn_opt_in_accept", "until:8024", "type:et_pin2=6135", "tap:btn_pin_submit", "until:ACME");

        List<Resource> door = interactor().fetchResource("acme", "door-1").timeout(10, TimeUnit.SECONDS)
                .toList().toBlocking().single();

        assertEquals("Main entrance", door.get(0).getName());
    }

    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            phone.steps("wait:200");
        }
        assertTrue(condition.getAsBoolean());
    }
}
