package com.jallazo.inblue.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.calnelio.hosts.TrustonicStandIn;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;

import com.jallazo.inblue.hosts.KeyringStandIn;

import com.jallazo.inblue.hosts.VehicleStandIn;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PlatformFireBaseCloudMessagingListenerService;
import com.jallazo.inblue.splocalization.sdk.LocSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * The vehicle SDK's jobs through InBlueLib, as the MIB SDK calls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KeyringStandIn.class, TrustonicStandIn.class},
        instrumentedPackages = {"com.jallazo.inblue.keyring.gto.sdk", "com.welrotec.tee.trustonic.device"})
public class InBlueLibTest {

    private SdkHarness sdk;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void initBindsTheServiceAndReportsTheTaNotDeployed() throws Exception {
        sdk.init();

        assertTrue(sdk.lib.isInitialized());
        assertEquals(InBlueLib.State.TA_NOT_DEPLOYED, sdk.lib.getCurrentState());
        assertEquals("6.8.9-sid20200106-n0.PROD", sdk.lib.getVersion());
        JSONObject identification = new JSONObject(sdk.lib.getIdentificationData());
        assertEquals(36, identification.getString("appInstallationId").length());
        assertEquals(SdkHarness.FCM_TOKEN, identification.getString("pushToken"));
    }

    @Test
    public void finishBeforeTheServiceConnectsReleasesTheBinding() {
        sdk.lib.init(sdk.app, SdkHarness.SP_CODE, InBlueLib.Environment.PROD);

        sdk.lib.finish(sdk.app);

        assertTrue(shadowOf(sdk.app).getBoundServiceConnections().isEmpty());
    }

    private static final String CIDPU = "0A1B2C3D4E5F60718293A4B5C6D7E8F90A1B2C3D4E5F60718293A4B5C6D7E8F9";
    private static final String CIDPU_2 = "1122334455667788990011223344556677889900112233445566778899001122";
    private static final byte[] SECRET = "32-byte secret of vehicle and TA".getBytes();
    private static final long DAY = 24 * 3600 * 1000L;

    private void grantKey(String cidpu) {
        long now = System.currentTimeMillis();
        sdk.platform.grantKey(cidpu, SECRET, new Date(now - DAY), new Date(now + DAY), SdkHarness.ALL_RIGHTS);
    }

    /** A ready SDK holding a key for CIDPU. */
    private void readyWithKey() throws Exception {
        grantKey(CIDPU);
        sdk.init();
        sdk.installTa();
        sdk.setFirstPin();
        // the MIB SDK asks for the keys once the TA is ready
        sdk.lib.refreshVirtualKeys();
        SdkHarness.await(() -> sdk.vehicle(CIDPU) != null);
    }

    @Test
    public void taInstallThroughThePlatformAndTheTee() throws Exception {
        sdk.init();

        sdk.installTa();

        assertTrue(sdk.lib.isDeploymentCompleted());
        assertTrue(sdk.states.toString(), sdk.states.indexOf(InBlueLib.State.TA_INSTALLING)
                < sdk.states.indexOf(InBlueLib.State.TA_PERSONALIZING));
        assertTrue(sdk.errors.toString(), sdk.errors.isEmpty());
    }

    @Test
    public void taUninstallRemovesItFromTheTee() throws Exception {
        sdk.init();
        sdk.installTa();
        String taId = HexStringHelper.convertBytesToHex(TaAdmin.getInstance(sdk.app).getTaId());
        assertTrue(TrustonicStandIn.isInstalled(taId));

        sdk.lib.uninstallTa();

        SdkHarness.await(() -> sdk.lastState() == InBlueLib.State.TA_NOT_DEPLOYED);
        assertFalse(TrustonicStandIn.isInstalled(taId));
    }

    @Test
    public void deploymentTokenNotFromThePlatformIsRefused() throws Exception {
        sdk.init();

        sdk.lib.setIdentificationData("{\"token\":\"not-from-the-platform\"}");

        SdkHarness.await(() -> sdk.errors.contains(InBlueLib.Error.TA_DEPLOYMENT));
        SdkHarness.await(() -> sdk.lastState() == InBlueLib.State.TA_NOT_DEPLOYED);
    }

    @Test
    public void keysInstalledWithTheTaAndOnRefresh() throws Exception {
        readyWithKey();
        assertEquals(1, sdk.lib.getVehicles().size());
        VirtualKey key = sdk.vehicle(CIDPU).getVirtualKey();
        assertTrue(key.isAuthorizedToStart() && key.isAuthorizedForRemoteDiagnostic());
        assertTrue(key.getEndDate().after(new Date()));

        grantKey(CIDPU_2);
        sdk.lib.refreshVirtualKeys();

        SdkHarness.await(() -> sdk.vehicle(CIDPU_2) != null);
        assertEquals(2, sdk.lib.getVehicles().size());
    }

    @Test
    public void unlockAndLockAVehicleInRange() throws Exception {
        readyWithKey();
        VehicleStandIn car = new VehicleStandIn(sdk.app, "AA:00:00:00:00:05", 4, new com.jallazo.inblue.hosts.VirtualKey(CIDPU, SECRET));
        sdk.lib.startScan();
        SdkHarness.await(() -> {
            car.advertise();
            return sdk.vehicle(CIDPU).getCommunicationStatus() == Vehicle.CommunicationStatus.IN_RANGE;
        });

        sdk.lib.unlock(sdk.vehicle(CIDPU));

        SdkHarness.await(() -> !car.isLocked());
        SdkHarness.await(() -> sdk.lib.getVehicles().get(0).getInsyncData() != null
                && !sdk.lib.getVehicles().get(0).getInsyncData().isLocked());
        SdkHarness.await(() -> {
            car.advertise();
            return sdk.vehicle(CIDPU).getLockStatus() == Vehicle.LockStatus.UNLOCKED;
        });

        sdk.lib.lock(sdk.vehicle(CIDPU));

        SdkHarness.await(car::isLocked);
        SdkHarness.await(() -> {
            car.advertise();
            return sdk.vehicle(CIDPU).getLockStatus() == Vehicle.LockStatus.LOCKED;
        });
    }

    /** A ready SDK with CIDPU's vehicle advertising in range. */
    private VehicleStandIn vehicleInRange() throws Exception {
        readyWithKey();
        VehicleStandIn car = new VehicleStandIn(sdk.app, "AA:00:00:00:00:05", 4,
                new com.jallazo.inblue.hosts.VirtualKey(CIDPU, SECRET));
        sdk.lib.startScan();
        SdkHarness.await(() -> {
            car.advertise();
            return sdk.vehicle(CIDPU).getCommunicationStatus() == Vehicle.CommunicationStatus.IN_RANGE;
        });
        return car;
    }

    @Test
    public void welcomeToABondedVehicleComingInRange() throws Exception {
        // a previous pairing left the phone bonded with the vehicle
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:00:00:00:00:05"))
                .setBondState(BluetoothDevice.BOND_BONDED);

        VehicleStandIn car = vehicleInRange();

        SdkHarness.await(() -> {
            car.advertise();
            return sdk.vehicle(CIDPU).isWelcomeDone();
        });
    }

    @Test
    public void pinSetBlockedByWrongTriesUnblockedWithThePuk() throws Exception {
        readyWithKey();
        assertEquals(3, sdk.lib.getPinCodeRemainingNumber());
        assertEquals(10, sdk.lib.getPukCodeRemainingNumber());

        sdk.lib.presentPinCode(sdk.vehicle(CIDPU), "12");
        SdkHarness.await(() -> sdk.errors.contains(InBlueLib.Error.WRONG_PIN_FORMAT));
        sdk.lib.presentPinCode(sdk.vehicle(CIDPU), SdkHarness.PIN);
        SdkHarness.await(() -> sdk.errors.contains(InBlueLib.Error.PIN_CODE_NOT_NEEDED)); // no vehicle asked for it

        for (int i = 0; i < 3; i++) {
            sdk.lib.setPinCode("111111", "222222");
        }
        SdkHarness.await(() -> sdk.lastState() == InBlueLib.State.PIN_CODE_BLOCKED);
        assertTrue(sdk.errors.contains(InBlueLib.Error.WRONG_PIN_CODE));
        assertTrue(sdk.errors.contains(InBlueLib.Error.PIN_CODE_BLOCKED));
        assertEquals(0, sdk.lib.getPinCodeRemainingNumber());

        sdk.lib.unblockPinCode("99999999");
        SdkHarness.await(() -> sdk.lib.getPukCodeRemainingNumber() == 9);
        sdk.lib.unblockPinCode(KeyringStandIn.getPuk());
        SdkHarness.await(() -> sdk.lastState() == InBlueLib.State.READY);
        assertEquals(3, sdk.lib.getPinCodeRemainingNumber());
    }

    @Test
    public void diagnosticOfTheVehicleSentToThePlatform() throws Exception {
        VehicleStandIn car = vehicleInRange();
        sdk.lib.lock(sdk.vehicle(CIDPU));
        // the vehicle's status comes, then the SDK waits for its diagnostic
        SdkHarness.await(() -> sdk.lib.getVehicles().get(0).getInsyncData() != null);

        // remote diagnostic message: resets 1 and 2, 5 commands done, none failed, ...
        car.sendAppData(InBlueComLib.ApplicationId.ACCESS,
                new byte[]{0x07, 1, 2, 0, 5, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 1, 0, 3, 0, 4});

        SdkHarness.await(() -> !sdk.platform.getDiagnostics().isEmpty());
        JsonObject trx = sdk.platform.getDiagnostics().get(0).getAsJsonObject("trx_infos");
        assertEquals(CIDPU, trx.get("cidpu").getAsString());
        assertTrue(trx.get("diag").getAsString().contains("numberSuccessfulCommands=5"));
    }

    @Test
    public void pushAnnouncingAKeyInstallsIt() throws Exception {
        readyWithKey();
        grantKey(CIDPU_2);

        PlatformFireBaseCloudMessagingListenerService messaging =
                Robolectric.setupService(PlatformFireBaseCloudMessagingListenerService.class);
        messaging.onMessageReceived(new RemoteMessage.Builder("platform@fcm.googleapis.com")
                .addData("action_type", "key_available")
                .addData("platform_token", "announced")
                .build());

        SdkHarness.await(() -> sdk.vehicle(CIDPU_2) != null);
    }

    @Test
    public void insideTheVehicleFromItsRssiWhileStill() throws Exception {
        // the phone was calibrated in this vehicle before: -45 dBm on each advertising channel
        SharedPreferences.Editor calibration = sdk.app.getSharedPreferences("CALIBRATION_STORAGE_PREF_KEY", 0).edit();
        for (int channel = 0; channel < 3; channel++) {
            calibration.putFloat("CALIBRATION_" + CIDPU + "_CHANNEL_" + channel, -45f);
        }
        calibration.commit();
        VehicleStandIn car = vehicleInRange();
        assertEquals(Vehicle.CalibrationStatus.DONE, sdk.vehicle(CIDPU).getCalibrationStatus());

        // -50 dBm, weighted by the still phone's ponderator (-51.5 dBm), is above -45 - 8 dBm
        sdk.lib.setLocSettings(CIDPU, new LocSettings(-8f, -10f, 0.3f, 0.7f));
        sdk.accelerometer(0f, 0f, 9.8f);

        SdkHarness.await(() -> {
            car.advertise();
            return sdk.vehicle(CIDPU).isOnStartPosition();
        });
        assertEquals(-8f, sdk.lib.getLocSettings(CIDPU).getApproachOffset(), 0f);
    }

    @Test
    public void unpairRemovesTheVehiclesBond() throws Exception {
        VehicleStandIn car = vehicleInRange();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:00:00:00:00:05");
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);

        sdk.lib.unpair(sdk.vehicle(CIDPU));

        SdkHarness.await(() -> device.getBondState() == BluetoothDevice.BOND_NONE);
    }
}
