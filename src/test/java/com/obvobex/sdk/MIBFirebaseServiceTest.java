package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.jallazo.inblue.sdk.serverManager.pushmanager.KeyAvailableData;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.obvobex.hosts.FirebaseStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MIBFirebaseServiceTest {

    @Test
    public void tokensAndInBluePushesReachTheVehicleSdk() throws Exception {
        Context context = MibHost.phone();
        FirebaseStandIn.token(context, "fcm-token-1");
        assertEquals("fcm-token-1", PushManager.getInstance().getToken());

        PushManager.getInstance().initialize(context).subscribe(m -> { }, e -> { });
        final List<KeyAvailableData> keysAvailable = new ArrayList<>();
        PushManager.getInstance().observeKeyAvailable().subscribe(keysAvailable::add);
        MibHost.idle(500);

        Map<String, String> keyAvailable = new HashMap<>();
        keyAvailable.put("action_type", "key_available");
        keyAvailable.put("platform_token", "platform-token-1");
        FirebaseStandIn.push(context, "platform", keyAvailable);
        MibHost.await(() -> keysAvailable.size() == 1, 2000);

        Map<String, String> news = new HashMap<>();
        news.put("title", "Hello");
        FirebaseStandIn.push(context, "marketing", news);
        MibHost.idle(500);
        assertEquals(1, keysAvailable.size());
    }
}
