package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obvobex.hosts.MibBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MIBRemoteLogServiceTest {

    private MibBackend mib;

    @After
    public void tearDown() {
        MIBManager.storeRemoteLogEnabled(false);
        MIBLog.setLevel(MIBLog.Level.ERROR);
        if (mib != null) {
            mib.close();
        }
        System.clearProperty("mib.logs.url");
    }

    private int received(String text) {
        int n = 0;
        for (JsonObject line : mib.logLines()) {
            if (line.get("line").getAsString().contains(text)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aLogLineReachesTheIngestionServerThroughTheRestartAlarm() throws Exception {
        Context context = MibHost.phone();
        mib = new MibBackend().pointSdkHere();
        MIBManager.storeRemoteLogEnabled(true);
        MIBLog.init(context, true);
        MIBLog.setLevel(MIBLog.Level.INFO);

        MIBLog.logInfo("MIBTest", "door 42 opened");

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        MibHost.idle(100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(MIBRemoteLogService.class, started).create().startCommand(0, 1);

        MibHost.await(() -> received("/MIBTest/ door 42 opened") == 1, 10000);
        assertTrue(mib.logLines().get(0).get("app").getAsString().startsWith("com.caltelix.mia"));

        // a sent line leaves the queue once the answer is in: the next upload does not send it again
        MibHost.idle(500);
        MIBLog.logInfo("MIBTest", "door 42 closed");
        Robolectric.buildService(MIBRemoteLogService.class, started).create().startCommand(0, 2);
        MibHost.await(() -> received("/MIBTest/ door 42 closed") == 1, 10000);
        assertEquals(1, received("/MIBTest/ door 42 opened"));
    }

    @Test
    public void inTheBackgroundTheNextUploadWaitsTheBackgroundDelay() throws Exception {
        Context context = MibHost.phone();
        ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
        app.processName = context.getPackageName();
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED; // the app in the background
        shadowOf(activities).setProcesses(Collections.singletonList(app));
        MIBManager.Configuration.setDelayRemoteLogBackground(600000);
        MIBManager.Configuration.setDelayRemoteLogForeground(20000);

        long before = System.currentTimeMillis();
        new MIBRemoteLogServiceRestarter(context).scheduleAlarm();

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(600000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - before, 5000);
    }

    @Test
    public void anEmptyLogLineDoesNotCrashTheCaller() {
        MIBLog.setLevel(MIBLog.Level.VERBOSE);

        MIBLog.logVerbose("MIBTest", "", false);
    }
}
