package com.jallazo.inblue.sdk.serverManager.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.obvobex.hosts.FirebaseStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pushes from Firebase messaging to the SDK's streams: the messaging service relays each data
 * message as a local broadcast, which PushEventSource routes by its action type.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPathTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<PushData> deploymentRequests = new CopyOnWriteArrayList<>();
    private final List<PushRegistration> consents = new CopyOnWriteArrayList<>();
    private final List<Boolean> operations = new CopyOnWriteArrayList<>();
    private final List<KeyAvailableData> keys = new CopyOnWriteArrayList<>();
    private PlatformFireBaseCloudMessagingListenerService messaging;

    @Before
    public void setUp() throws Exception {
        handFirebaseAToken("token-of-this-phone");
        PushManager push = PushManager.getInstance();
        push.setToken(null);
        push.initialize(app).subscribe();
        long deadline = System.currentTimeMillis() + 5000;
        while (push.getToken() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        push.observeDeploymentRequests().subscribe(deploymentRequests::add);
        push.observeConsents().subscribe(consents::add);
        push.observeOperationAvailable().subscribe(operations::add);
        push.observeKeyAvailable().subscribe(keys::add);
        messaging = Robolectric.setupService(PlatformFireBaseCloudMessagingListenerService.class);
    }

    @Test
    public void eachActionReachesItsStream() {
        push("action_type", "ta_deployment_request", "platform_token", "t1");
        push("action_type", "ta_deployment_authorization", "platform_token", "t2", "ta_consent", "C0FFEE");
        push("action_type", "ta_operation_available");
        push("action_type", "key_available", "platform_token", "t3");

        assertEquals("t1", deploymentRequests.get(0).getToken());
        assertEquals("C0FFEE", consents.get(0).getConsent());
        assertEquals("t2", consents.get(0).getToken());
        assertEquals(1, operations.size());
        assertEquals(1, keys.size());
    }

    @Test
    public void incompletePushesAreDropped() {
        push("action_type", "ta_deployment_request");
        push("action_type", "ta_deployment_authorization", "platform_token", "t2");
        push("action_type", "key_available");
        push("action_type", "no_such_action", "platform_token", "t4");
        push("platform_token", "t5");

        assertTrue(deploymentRequests.isEmpty());
        assertTrue(consents.isEmpty());
        assertTrue(keys.isEmpty());
        assertTrue(operations.isEmpty());
    }

    @Test
    public void aNewTokenReplacesTheKnownOne() {
        messaging.onNewToken("refreshed-token");

        assertEquals("refreshed-token", PushManager.getInstance().getToken());
    }

    private void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("platform@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        messaging.onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handFirebaseAToken(String token) throws Exception {
        FirebaseStandIn.start(app);
        Context firebase = FirebaseApp.getInstance().getApplicationContext();
        String sender = FirebaseApp.getInstance().getOptions().getGcmSenderId();
        int appVersion = firebase.getPackageManager().getPackageInfo(firebase.getPackageName(), 0).versionCode;
        new File(ContextCompat.getNoBackupFilesDir(firebase), "com.google.android.gms.appid-no-backup").createNewFile();
        firebase.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|" + sender + "|*", "{\"token\":\"" + token + "\",\"appVersion\":\"" + appVersion
                        + "\",\"timestamp\":" + System.currentTimeMillis() + "}")
                .commit();
    }
}
