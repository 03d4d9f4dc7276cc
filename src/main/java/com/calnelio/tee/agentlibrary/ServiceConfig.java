/*
 * Holds one service's TSM and SE URLs, service id and optional TA id; only tsmUrl can change after
 * construction, through setTsmUrl.
 */
package com.calnelio.tee.agentlibrary;

public final class ServiceConfig {

    private final String seUrl;
    private String tsmUrl;
    private final int serviceId;
    private final byte[] taId;

    public ServiceConfig(final String tsmUrl, final String seUrl, final int serviceId,
            byte[] taId) {

        this.seUrl = seUrl;
        this.tsmUrl = tsmUrl;
        this.serviceId = serviceId;
        // The array is kept by reference and getTaId returns that same array, so changes a caller
        // makes to it show up in this config.
        this.taId = taId;
    }

    public ServiceConfig(final String tsmUrl, final String seUrl, final int serviceId) {

        this.seUrl = seUrl;
        this.tsmUrl = tsmUrl;
        this.serviceId = serviceId;
        this.taId = null;
    }

    public byte[] getTaId() {
        return taId;
    }

    public String getSeUrl() {
        return seUrl;
    }

    public String getTsmUrl() {
        return tsmUrl;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setTsmUrl(String tsm_url) {
        tsmUrl = tsm_url;
    }

}
