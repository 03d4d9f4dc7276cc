package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jallazo.inblue.sdk.InBlueLib;
import com.obvobex.hosts.MibBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MIBEnvTest {

    private Context context;
    private MibBackend mib;

    @Before
    public void setUp() throws Exception {
        context = MibHost.phone();
        mib = new MibBackend().pointSdkHere();
        mib.addApp(MibHost.SDK_TOKEN, "SP-MIA", "PROD", "mia-push");
        mib.addApp("integ-token", "SP-MIA", "STAGE", "mia-push");
        mib.addApp("odd-token", "SP-MIA", "MARS", "mia-push");
    }

    @After
    public void tearDown() {
        mib.close();
        System.clearProperty("mib.getenv.url.prod");
    }

    /** What init reports: null once configured, else the error. */
    private MIBException[] init(String token, MIBEnv.MIBEnvironment environment) throws InterruptedException {
        final MIBException[] outcome = new MIBException[1];
        final boolean[] done = new boolean[1];
        MIBEnv.getInstance().init(context, token, environment, new Action2() {
            @Override
            void execute() {
                done[0] = true;
            }
        }, new Callback<MIBException>() {
            @Override
            public void onResult(MIBException error) {
                outcome[0] = error;
                done[0] = true;
            }
        });
        MibHost.await(() -> done[0], 10000);
        return outcome;
    }

    @Test
    public void fetchesTheEnvironmentAndKeepsItForWhenTheServiceIsDown() throws Exception {
        assertEquals(null, init(MibHost.SDK_TOKEN, MIBEnv.MIBEnvironment.PROD)[0]);
        MIBEnv env = MIBEnv.getInstance();
        assertTrue(env.isConfigured());
        assertEquals(mib.url(), env.getEnvUrl());
        assertEquals("SP-MIA", env.getSpCode());
        assertEquals("mia-push", env.getAppPushName());
        assertEquals(InBlueLib.Environment.PROD, env.getInBlueEnvironment());
        String clientId = env.getClientId2();

        mib.close();
        assertEquals(null, init(MibHost.SDK_TOKEN, MIBEnv.MIBEnvironment.PROD)[0]);
        assertTrue(env.isConfigured());
        assertEquals(clientId, env.getClientId2());
    }

    @Test
    public void refusesWhatDoesNotFitTheEnvironment() throws Exception {
        assertEquals(MIBError.Name.MISMATCH_PLATFORM_AND_SDK_TYPES, init(MibHost.SDK_TOKEN, MIBEnv.MIBEnvironment.INTEG)[0].getName());
        assertEquals(MIBError.Name.MISMATCH_PLATFORM_AND_SDK_TYPES, init("integ-token", MIBEnv.MIBEnvironment.PROD)[0].getName());
        assertEquals(MIBError.Name.PLATFORM_ID_UNKNOWN, init("odd-token", MIBEnv.MIBEnvironment.PROD)[0].getName());

        MIBException unknownToken = init("no-such-token", MIBEnv.MIBEnvironment.PROD)[0];
        assertEquals(MIBError.Name.MIB_API_ERROR, unknownToken.getName());
        assertEquals(401, ((MIBExceptionApi) unknownToken).getHttpCode());
        assertTrue(!MIBEnv.getInstance().isConfigured());

        System.clearProperty("mib.getenv.url.prod");
        assertEquals(MIBError.Name.ENV_URL_EMPTY, init(MibHost.SDK_TOKEN, MIBEnv.MIBEnvironment.PROD)[0].getName());
    }
}
