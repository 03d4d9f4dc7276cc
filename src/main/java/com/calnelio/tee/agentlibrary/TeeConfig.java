/*
 * Groups a ServiceConfig with an SP id; both loaders return it and TeeConfigStore.saveConfig
 * persists it.
 */
package com.calnelio.tee.agentlibrary;

public class TeeConfig {

    private ServiceConfig serviceConfig;
    private int spId;

    public TeeConfig(ServiceConfig serviceConfig, int spId) {
        this.serviceConfig = serviceConfig;
        this.spId = spId;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public int getSpId() {
        return spId;
    }
}
