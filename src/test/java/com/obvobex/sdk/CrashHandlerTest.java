package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private static Throwable crashIn(String className, String method) {
        Throwable crash = new IllegalStateException("crash");
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, method, "X.java", 1)});
        return crash;
    }

    @Test
    public void aCrashInTheTaAdminRemovesTheTaFilesAndReachesThePreviousHandlerOnce() throws Exception {
        Context context = MibHost.phone();
        String dataDir = MIBHelpers.getDataDirPath(context);
        File taStore = new File(dataDir, "files/tee/ta.bin");
        File pinStore = new File(dataDir, "shared_prefs/SpFile.xml");
        taStore.getParentFile().mkdirs();
        pinStore.getParentFile().mkdirs();
        assertTrue(taStore.createNewFile() && pinStore.createNewFile());

        final List<Throwable> forwarded = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
        // doInit installs the handler on every init, a retryInit included
        CrashHandler.install(context);
        CrashHandler.install(context);

        Throwable other = crashIn("com.caltelix.mia.activities.main.MainActivity", "onResume");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), other);
        assertTrue(taStore.exists());

        Throwable taCrash = crashIn("com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin", "notifyProgress");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), taCrash);
        assertFalse(taStore.exists());
        assertFalse(pinStore.exists());
        assertEquals(2, forwarded.size());
        assertEquals(taCrash, forwarded.get(1));
    }
}
