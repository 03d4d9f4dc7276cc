package com.caltelix.mia.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import androidx.appcompat.widget.Toolbar;

import com.calnelio.hosts.TrustonicStandIn;
import com.caltelix.mia.db.DataBaseManager;
import com.caltelix.mia.mia.R;
import com.jallazo.inblue.hosts.KeyringStandIn;
import com.jallazo.inblue.hosts.VehicleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * The vehicle jobs of a card (A11, A12, A13, B4), driven as the user drives them, with all the start's
 * stand-ins: the MIB backend, the vehicle platform, the phone's TEE and the pool car's BLE
 * transceiver, which stands near the phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KeyringStandIn.class, TrustonicStandIn.class},
        instrumentedPackages = {"com.jallazo.inblue.keyring.gto.sdk", "com.welrotec.tee.trustonic.device"})
public class VehicleJobsTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(true);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void openOnThePoolCarUnlocksItOverBluetoothAndLogsTheCommandAndBluetoothOffDisconnectsIt() throws Exception {
        VehicleStandIn car = phone.hosts.vehicles.get(0);
        phone.onboarded().steps("tap:Pool car", "until:Connected", "tap:Open");
        await(() -> !car.isLocked() && loggedCommands() == 1);

        phone.steps("bluetooth:off", "until:Not connected", "bluetooth:on", "until:Connected");
    }

    @Test
    public void retryAfterTheMibBackendWasUnreachableAtStartUpCompletesTheStartUp() throws Exception {
        // at start-up the MIB backend is unreachable: nothing listens on its port
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("mib.getenv.url.prod", "http://127.0.0.1:" + closedPort);
        phone.onboarded().steps("until:Network problem");
        assertTrue(repairShown());

        phone.hosts.mib.pointSdkHere();
        phone.steps("tap:Retry", "tap:Pool car", "until:Connected");
        assertFalse(repairShown());
    }

    /** Whether the toolbar's menu, prepared anew, offers the repair. */
    private boolean repairShown() throws Exception {
        Activity main = phone.start.top();
        main.invalidateOptionsMenu();
        phone.steps("wait:0");
        return main.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.menu_item_repair).isVisible();
    }

    private static int loggedCommands() {
        try (Cursor logs = DataBaseManager.getInstance().getQueryObservableForLogging("acme").blockingFirst().run()) {
            return logs.getCount();
        }
    }

    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            phone.steps("wait:200");
        }
        assertTrue(condition.getAsBoolean());
    }
}
