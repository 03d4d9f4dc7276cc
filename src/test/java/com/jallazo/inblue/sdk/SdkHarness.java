package com.jallazo.inblue.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.calnelio.hosts.TrustonicStandIn;
import com.google.firebase.FirebaseApp;
import com.jallazo.inblue.hosts.KeyringStandIn;
import com.jallazo.inblue.hosts.PlatformStandIn;
import com.obvobex.hosts.FirebaseStandIn;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The vehicle SDK as the MIB SDK runs it: an InBlueLib with a recording listener, bound to the real
 * InBlueService (declared in the manifest), against the platform stand-in, with a push token
 * handed to Firebase messaging. The keyring TA stand-in and the Trustonic TEE stand-in are the
 * test's configuration.
 */
final class SdkHarness implements InBlueLibListener {

    static final String SP_CODE = "VAL001FR";
    static final String FCM_TOKEN = "fcm-token-of-this-phone";
    static final String PIN = "000000";
    /** KeyMetaData's rights: start, trunk, driver door, other doors, remote diagnostic. */
    static final int ALL_RIGHTS = 0xF8;

    final Application app = RuntimeEnvironment.getApplication();
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final PlatformStandIn platform;
    final InBlueLib lib = new InBlueLib(this);

    final List<InBlueLib.State> states = new CopyOnWriteArrayList<>();
    final List<InBlueLib.Error> errors = new CopyOnWriteArrayList<>();
    final List<InBlueLib.KeyStatus> keyStatuses = new CopyOnWriteArrayList<>();
    final List<Vehicle> pinRequests = new CopyOnWriteArrayList<>();
    volatile List<? extends Vehicle> vehicles = new ArrayList<>();
    volatile boolean initialized;

    SdkHarness() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        KeyringStandIn.reset();
        handFirebaseAToken();
        platform = new PlatformStandIn();
        TrustonicStandIn.start(app, platform);
    }

    void stop() {
        if (lib.isInitialized()) {
            lib.finish(app);
        }
        platform.stop();
        TrustonicStandIn.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Binds the service and waits for the end of its initialization. */
    void init() {
        lib.init(app, SP_CODE, InBlueLib.Environment.PROD);
        await(() -> initialized);
    }

    /** The TA install and personalization that the MIB SDK starts with the platform's token. */
    void installTa() throws Exception {
        JSONObject identification = new JSONObject(lib.getIdentificationData());
        identification.put("token", platform.newDeploymentToken());
        lib.setIdentificationData(identification.toString());
        await(() -> lastState() == InBlueLib.State.PIN_CODE_NOT_SET);
    }

    /** The first PIN, as the MIB SDK sets it once the TA is personalized. */
    void setFirstPin() {
        lib.setPinCode(PIN, PIN);
        await(() -> lastState() == InBlueLib.State.READY);
    }

    /** The vehicle of this key in the last update, or null. */
    Vehicle vehicle(String cidpu) {
        for (Vehicle vehicle : vehicles) {
            if (vehicle.getCidpu().equalsIgnoreCase(cidpu)) {
                return vehicle;
            }
        }
        return null;
    }

    /** An accelerometer reading, as the phone's motion sensor gives it. */
    void accelerometer(float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{x, y, z}).build());
    }

    InBlueLib.State lastState() {
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    /**
     * Runs the main looper, its clock following the real one, until the condition holds, for at
     * most ten seconds.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Firebase messaging gets its registration token as it keeps it, so it needs no server.
     */
    private void handFirebaseAToken() throws Exception {
        FirebaseStandIn.start(app);
        Context firebase = FirebaseApp.getInstance().getApplicationContext();
        String sender = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        int appVersion = firebase.getPackageManager().getPackageInfo(firebase.getPackageName(), 0).versionCode;
        new File(ContextCompat.getNoBackupFilesDir(firebase), "com.google.android.gms.appid-no-backup").createNewFile();
        firebase.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|" + sender + "|*", "{\"token\":\"" + FCM_TOKEN + "\",\"appVersion\":\"" + appVersion
                        + "\",\"timestamp\":" + System.currentTimeMillis() + "}")
                .commit();
    }

    @Override
    public void onInitSuccess() {
        initialized = true;
    }

    @Override
    public void onKeyLoading(InBlueLib.KeyStatus status) {
        keyStatuses.add(status);
    }

    @Override
    public void onError(InBlueLib.Error error) {
        errors.add(error);
    }

    @Override
    public void onStateHasChanged(InBlueLib.State state) {
        states.add(state);
    }

    @Override
    public void onPinCodeRequested(Vehicle vehicle) {
        pinRequests.add(vehicle);
    }

    @Override
    public void onUpdate(List<? extends Vehicle> vehicles) {
        this.vehicles = vehicles;
    }
}
