package com.jallazo.inblue.keyring.gto.sdk.taadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calnelio.hosts.TrustonicStandIn;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.jallazo.inblue.hosts.PlatformStandIn;
import com.welrotec.tie.tee.admin.TeeAdminService;
import com.welrotec.tie.tee.admin.constant.TEE_STATUS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The TEE admin as TeeManager runs it: detection of the phone's TEE and the TA install through
 * TeeAdminService's task, against the Trustonic stand-in and its TSM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrustonicStandIn.class,
        instrumentedPackages = {"com.jallazo.inblue.keyring.gto.sdk", "com.welrotec.tee.trustonic.device"})
public class TaAdminTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformStandIn platform;

    @Before
    public void setUp() throws Exception {
        // a new process: no TA admin yet, and the stored statuses read from this application
        for (String[] singleton : new String[][] {{TaAdmin.class.getName(), "instance"},
                {"com.welrotec.tie.tee.admin.PrefsTeeDeviceInfo", "prefs"},
                {"com.welrotec.tie.tee.admin.PrefsTeeDeviceInfo", "editor"}}) {
            java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        platform = new PlatformStandIn();
        TrustonicStandIn.start(app, platform);
    }

    @After
    public void tearDown() {
        TrustonicStandIn.stop();
        platform.stop();
    }

    /**
     * TeeManager takes the TA admin on its own thread while the main looper runs: the Trustonic
     * agent binds the Root PA service then.
     */
    private TaAdmin taAdmin() throws Exception {
        Future<TaAdmin> admin = Executors.newSingleThreadExecutor().submit(() -> TaAdmin.getInstance(app));
        idleUntil(admin::isDone);
        return admin.get();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void trustonicDetectedFirstWhenItsDeviceOpens() throws Exception {
        assertEquals(Utils.TEE_TYPE.TRUSTONIC_TEE, TaAdmin.getDeviceTeeType(app));
        assertEquals(Utils.TEE_TYPE.TRUSTONIC_TEE, TeeAdminService.INSTANCE.getSupportedTeeDevices().get(0));

        TaAdmin admin = taAdmin();

        assertFalse(admin.isTAInstalled());
        assertEquals(32, admin.getDeviceID().length); // SHA-256 of the TEE's SUID
        assertEquals(16, admin.getTeeId().length);
    }

    @Test
    public void installWithAConsentThePlatformNeverGaveIsRefused() throws Exception {
        TaAdmin admin = taAdmin();
        final List<Integer> ends = new ArrayList<>();
        final List<ProgressState> progress = new ArrayList<>();

        admin.installTA(new byte[32], new IInblueAdminNotification() {
            @Override
            public void notifyEnd(int status) {
                ends.add(status);
            }

            @Override
            public void notifyProgress(ProgressState state) {
                progress.add(state);
            }
        });
        idleUntil(() -> !ends.isEmpty());

        assertEquals(List.of(4), ends); // the TSM's status for a refused consent
        assertTrue(progress.contains(ProgressState.CONNECTING_SM));
        assertFalse(admin.isTAInstalled());
        // The status is stored after the end is notified.
        idleUntil(() -> TeeAdminService.INSTANCE.getDeviceTeeStatus() == TEE_STATUS.TEE_ENABLE_PROV_FAILED);
    }
}
