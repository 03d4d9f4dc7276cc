/*
 * Starts the stand-ins for the servers that can't be had, on this machine, for the start: a tenant's servers on the
 * loopback port given by -Dtenant.port (default 18480), which invitation links and QR codes name.
 */
package com.caltelix.mia.hosts;

import java.io.IOException;

public final class Hosts implements AutoCloseable {

    public final TenantServer tenant;

    private Hosts(TenantServer tenant) {
        this.tenant = tenant;
    }

    public static Hosts start() throws IOException {
        TenantServer tenant = new TenantServer(Integer.getInteger("tenant.port", 18480));
        System.out.println("[start] tenant servers at " + tenant.url());
        return new Hosts(tenant);
    }

    @Override
    public void close() {
        tenant.close();
    }
}
