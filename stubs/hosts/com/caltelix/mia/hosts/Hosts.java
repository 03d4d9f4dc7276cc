/*
 * Starts the stand-ins for the servers that can't be had, on this machine, for the start: a tenant's servers on the
 * loopback port given by -Dtenant.port (default 18480), which invitation links and QR codes name; the MIB backend and
 * log ingestion on -Dmib.port (default 18481), which the MIB SDK reaches through the mib.getenv.url.* and mib.logs.url
 * settings set here. The phone's AndroidKeyStore, which the MIB SDK keeps its settings key in, is put in place too.
 */
package com.caltelix.mia.hosts;

import com.obvobex.hosts.AndroidKeyStoreStandIn;
import com.obvobex.hosts.MibBackend;

import java.io.IOException;

public final class Hosts implements AutoCloseable {

    public final TenantServer tenant;
    public final MibBackend mib;

    private Hosts(TenantServer tenant, MibBackend mib) {
        this.tenant = tenant;
        this.mib = mib;
    }

    public static Hosts start() throws IOException {
        TenantServer tenant = new TenantServer(Integer.getInteger("tenant.port", 18480));
        System.out.println("[start] tenant servers at " + tenant.url());
        MibBackend mib = new MibBackend(Integer.getInteger("mib.port", 18481)).pointSdkHere();
        System.out.println("[start] MIB backend and log ingestion at " + mib.url());
        AndroidKeyStoreStandIn.install();
        return new Hosts(tenant, mib);
    }

    @Override
    public void close() {
        tenant.close();
        mib.close();
    }
}
