package com.obvobex.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.obvobex.hosts.AndroidKeyStoreStandIn;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone as the MIB SDK finds it on a device: a key store, an ANDROID_ID; and a wait that runs the main looper
 * while the SDK's requests and timers go on.
 */
final class MibHost {

    static final String SDK_TOKEN = "sdk-token-mia";

    private MibHost() {
    }

    static Context phone() throws MIBException {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        SharedSecureSettings.init(context);
        return context;
    }

    /** Runs the main looper for ms of its clock. */
    static void idle(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs the main looper (its clock included) until the condition holds, for at most timeoutMs of that clock. */
    static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long waited = 0;
        while (!condition.getAsBoolean() && waited < timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            waited += 50;
        }
        assertTrue("condition not reached in " + timeoutMs + "ms", condition.getAsBoolean());
    }
}
