package com.caltelix.mia.jobs;

import static org.junit.Assert.assertTrue;

import com.caltelix.mia.activities.BaseActivity;
import com.caltelix.mia.db.DataBaseManager;
import com.caltelix.mia.hosts.Hosts;
import com.caltelix.mia.hosts.Start;
import com.caltelix.mia.hosts.TenantServer;
import com.caltelix.mia.logging.poblemreport.ProblemReportManager;
import com.caltelix.mia.networking.client.OnboardingClient;
import com.github.garrevik.moauth.Authenticator;
import com.obvobex.hosts.AndroidKeyStoreStandIn;
import com.obvobex.sdk.MIBManager;
import com.obvobex.sdk.MIBVehicle;

/**
 * A phone for a job test: the app in a new process (the process-wide singletons that an app leaves in this JVM are
 * cleared before and after, as a new process would have none), the tenant-server
 * stand-in, and the start's stepping to drive the app as its user. The MIB backend is not set up,
 * so the MIB SDK's start-up ends at once; a phone with hosts has all the start's stand-ins (Hosts)
 * on free ports, the vehicles with them.
 */
final class Phone implements AutoCloseable {

    static final String[] ONBOARD_ACME = {"until:Continue", "tap:btn_onboarding_continue", "tap:btn_opt_in_accept",
            "until:1357", "type:et_pin2=2466", "tap:btn_pin_submit", "until:Main entrance"};

    final TenantServer tenant;
    final Hosts hosts;
    final Start start = new Start();

    Phone() throws Exception {
        this(false);
    }

    Phone(boolean withHosts) throws Exception {
        forgetProcess();
        AndroidKeyStoreStandIn.install();
        hosts = withHosts ? Hosts.start(0, 0) : null;
        tenant = withHosts ? hosts.tenant : new TenantServer();
    }

    /** Clears the process-wide singletons, as a new process would have none. */
    private static void forgetProcess() throws ReflectiveOperationException {
        MIBManager.destroyService(null);
        clear(MIBManager.class, "instance");
        for (String sdkSingleton : new String[] {"MIBBleManager", "MIBTa", "MIBCommand", "MIBEnv", "SharedSecureSettings"}) {
            clear(Class.forName("com.obvobex.sdk." + sdkSingleton), "instance");
        }
        clear(Class.forName("com.obvobex.sdk.SharedSecureSettings"), "prefs");
        clear(Class.forName("com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin"), "instance");
        clear(Class.forName("com.welrotec.tie.tee.admin.PrefsTeeDeviceInfo"), "prefs");
        clear(Class.forName("com.welrotec.tie.tee.admin.PrefsTeeDeviceInfo"), "editor");
        for (String vehicles : new String[] {"previousVehicles", "currentVehicles"}) {
            java.lang.reflect.Field table = MIBVehicle.class.getDeclaredField(vehicles);
            table.setAccessible(true);
            table.getType().getMethod("clear").invoke(table.get(null));
        }
        clear(Authenticator.class, "INSTANCE");
        clear(OnboardingClient.class, "INSTANCE");
        clear(DataBaseManager.class, "instance");
        clear(ProblemReportManager.class, "INSTANCE");
        clear(BaseActivity.class, "TENANT_ID");
        System.clearProperty("mib.getenv.url.prod");
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field singleton = type.getDeclaredField(field);
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    String link(String tenantId) {
        return tenant.invitationLink(tenantId, tenantId + "-invite-alice");
    }

    /** Starts the app from the tenant's invitation link. */
    Phone openLink(String tenantId) throws Exception {
        start.launch(link(tenantId));
        return this;
    }

    /** The app started by the link and the user onboarded to acme. */
    Phone onboarded() throws Exception {
        return openLink("acme").steps(ONBOARD_ACME);
    }

    Phone steps(String... steps) throws Exception {
        for (String step : steps) {
            start.step(step);
        }
        return this;
    }

    /** The install's device id, as the app made and stored it. */
    static String deviceId() {
        return org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()
                        .getString(com.caltelix.mia.utils.GlobalConstants.SHARED_PREFERENCE_FILE), 0)
                .getString("device_id", null);
    }

    void assertShows(String text) {
        assertTrue(start.texts().toString(), start.shows(text));
    }

    @Override
    public void close() {
        if (hosts != null) {
            hosts.close();
        } else {
            tenant.close();
        }
        try {
            forgetProcess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
