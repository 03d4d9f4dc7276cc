/*
 * Starts the stand-ins for the servers and devices that can't be had, on this machine, for the start and the tests: a
 * tenant's servers on the loopback port given by -Dtenant.port (default 18480), which invitation links and QR codes
 * name; the MIB backend and log ingestion on -Dmib.port (default 18481), which the MIB SDK reaches through the
 * mib.getenv.url.* and mib.logs.url settings set here, with the app registered under its SDK token; the vehicle
 * platform server, which the vehicle SDK reaches through the inblue.platform.url setting; the phone's Trustonic TEE
 * with its trusted-app management service (TrustonicStandIn); Firebase messaging's token;
 * the phone's AndroidKeyStore, which the MIB SDK keeps its settings key in; and for each vehicle of the tenant data its
 * BLE transceiver, advertising every second, with a virtual key that the platform grants and the MIB backend lists for
 * the vehicle's key users. It prints the invitation link and QR code text of each invitation in the tenant data.
 * The keyring trusted application and the TEE device are Robolectric shadows: the class that runs the app declares
 * {@code @Config(shadows = {KeyringStandIn.class, TrustonicStandIn.class}, instrumentedPackages = {...})}.
 */
package com.caltelix.mia.hosts;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.calnelio.hosts.TrustonicStandIn;
import com.jallazo.inblue.hosts.KeyringStandIn;
import com.jallazo.inblue.hosts.PlatformStandIn;
import com.jallazo.inblue.hosts.VehicleStandIn;
import com.jallazo.inblue.hosts.VirtualKey;
import com.obvobex.hosts.AndroidKeyStoreStandIn;
import com.obvobex.hosts.FirebaseStandIn;
import com.obvobex.hosts.MibBackend;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class Hosts implements AutoCloseable {

    private static final long DAY = 24 * 3600 * 1000L;
    /** KeyMetaData's rights: start, trunk, driver door, other doors, remote diagnostic. */
    private static final int ALL_RIGHTS = 0xF8;

    public final TenantServer tenant;
    public final MibBackend mib;
    public final PlatformStandIn platform;
    public final List<VehicleStandIn> vehicles = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            vehicles.forEach(VehicleStandIn::advertise);
            main.postDelayed(this, 1000);
        }
    };

    private Hosts(TenantServer tenant, MibBackend mib, PlatformStandIn platform) {
        this.tenant = tenant;
        this.mib = mib;
        this.platform = platform;
    }

    public static Hosts start() throws Exception {
        return start(Integer.getInteger("tenant.port", 18480), Integer.getInteger("mib.port", 18481));
    }

    /** On the given loopback ports (0: any free one). */
    public static Hosts start(int tenantPort, int mibPort) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TenantServer tenant = new TenantServer(tenantPort);
        System.out.println("[start] tenant servers at " + tenant.url());
        for (String[] invitation : tenant.invitations()) {
            System.out.println("[start] invitation " + invitation[1] + " link: " + tenant.invitationLink(invitation[0], invitation[1]));
            System.out.println("[start] invitation " + invitation[1] + " QR code: " + tenant.invitationQrCode(invitation[0], invitation[1]));
        }
        MibBackend mib = new MibBackend(mibPort).pointSdkHere();
        System.out.println("[start] MIB backend and log ingestion at " + mib.url());
        mib.addApp(app.getString(app.getResources().getIdentifier("mib_sdk_token", "string", app.getPackageName())),
                "SP-MIA", "PROD", "mia-push");
        AndroidKeyStoreStandIn.install();
        KeyringStandIn.reset();
        System.setProperty("robolectric.bindRealServices", "true");
        FirebaseStandIn.token(app, "fcm-token-of-this-phone");
        PlatformStandIn platform = new PlatformStandIn();
        TrustonicStandIn.start(app, platform);
        mib.setDeploymentTokens(platform::newDeploymentToken);
        Hosts hosts = new Hosts(tenant, mib, platform);
        long now = System.currentTimeMillis();
        List<String> granted = new ArrayList<>();
        for (String[] key : tenant.vehicleKeys()) {
            String cidpu = key[0].toUpperCase(Locale.ROOT);
            mib.addKey(key[1], cidpu, new Date(now - DAY), new Date(now + 30 * DAY), "vehicle-" + cidpu.substring(56), "active");
            if (!granted.contains(cidpu)) {
                granted.add(cidpu);
                byte[] secret = MessageDigest.getInstance("SHA-256").digest(("vehicle " + cidpu).getBytes(StandardCharsets.UTF_8));
                platform.grantKey(cidpu, secret, new Date(now - DAY), new Date(now + 30 * DAY), ALL_RIGHTS);
                hosts.vehicles.add(new VehicleStandIn(app, String.format("AA:00:00:00:00:%02X", granted.size()), 4,
                        new VirtualKey(cidpu, secret)));
                System.out.println("[start] vehicle " + cidpu + " advertising, key users " + key[1]);
            }
        }
        hosts.main.post(hosts.advertising);
        return hosts;
    }

    @Override
    public void close() {
        main.removeCallbacks(advertising);
        tenant.close();
        mib.close();
        platform.stop();
        TrustonicStandIn.stop();
        System.clearProperty("robolectric.bindRealServices");
    }
}
