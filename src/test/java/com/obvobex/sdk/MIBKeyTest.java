package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obvobex.hosts.MibBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MIBKeyTest {

    private static final long DAY = 24L * 3600 * 1000;
    private MibBackend mib;

    @After
    public void tearDown() {
        mib.close();
        System.clearProperty("mib.getenv.url.prod");
    }

    private static Date days(int n) {
        return new Date(System.currentTimeMillis() + n * DAY);
    }

    @Test
    public void theServersKeysAreSortedAndSplitByTheirTimeWindows() throws Exception {
        Context context = MibHost.phone();
        mib = new MibBackend().pointSdkHere();
        mib.addApp(MibHost.SDK_TOKEN, "SP-MIA", "PROD", "mia-push");
        mib.addKey("anna", "0A0A", days(2), days(9), "veh-future", "active");
        mib.addKey("anna", "0B0B", days(-10), days(-1), "veh-past", "active");
        mib.addKey("anna", "0C0C", days(-1), days(1), "veh-now", "active");
        mib.addKey("anna", "0D0D", days(-1), days(1), "veh-gone", "deleted");
        mib.addKey("ben", "0E0E", days(-1), days(1), "veh-ben", "active");

        final boolean[] configured = new boolean[1];
        MIBEnv.getInstance().init(context, MibHost.SDK_TOKEN, MIBEnv.MIBEnvironment.PROD, new Action2() {
            @Override
            void execute() {
                configured[0] = true;
            }
        }, new Callback<MIBException>() {
            @Override
            public void onResult(MIBException error) {
            }
        });
        MibHost.await(() -> configured[0], 10000);

        final List<MIBKey> keys = new ArrayList<>();
        new KeysRequest(context, "anna", null) {
            @Override
            void deliverKeys(ArrayList<MIBKey> delivered) {
                keys.addAll(delivered);
            }

            @Override
            void deliverError(MIBException error) {
            }
        }.launch();
        MibHost.await(() -> !keys.isEmpty(), 10000);

        assertEquals(3, keys.size());
        assertEquals("0B0B", keys.get(0).getTransceiverID());
        assertEquals(MIBKey.Availability.EXPIRED, keys.get(0).getAvailability());
        assertEquals("0C0C", keys.get(1).getTransceiverID());
        assertEquals(MIBKey.Availability.AVAILABLE, keys.get(1).getAvailability());
        assertEquals("0A0A", keys.get(2).getTransceiverID());
        assertEquals(MIBKey.Availability.NOT_YET_AVAILABLE, keys.get(2).getAvailability());

        // with no vehicle on the phone yet, the keys still to come are awaited; the expired one is not
        MIBTa ta = MIBTa.getInstance();
        ta.classifyKeys(new MIBVehicleTable(), new ArrayList<>(keys));
        List<MIBKey> awaited = ta.getKeysByCategory(MIBTa.KeyCategory.AWAITED);
        assertEquals(2, awaited.size());
        assertEquals("0C0C", awaited.get(0).getTransceiverID());
        assertEquals("0A0A", awaited.get(1).getTransceiverID());
    }
}
