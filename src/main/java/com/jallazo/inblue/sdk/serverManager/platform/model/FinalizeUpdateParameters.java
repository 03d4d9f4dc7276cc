package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Request body for PlatformApi.finalizeUpdate. All fields are set once in the constructor.
 */
public class FinalizeUpdateParameters {

    private final String taUpdateCode;
    private final MonitoringInfos monitoringInfos;

    public FinalizeUpdateParameters(String taUpdateCode, MonitoringInfos monitoringInfos) {
        this.taUpdateCode = taUpdateCode;
        this.monitoringInfos = monitoringInfos;
    }

    /**
     * Timestamps of the update's connections, passed through as strings (null when unknown).
     */
    public static class MonitoringInfos {

        String securedConnectionStartTimestamp;
        String securedConnectionEndTimestamp;
        String nonSecuredConnectionStartTimestamp;
        String nonSecuredConnectionEndTimestamp;

        public MonitoringInfos(String securedConnectionStartTimestamp, String securedConnectionEndTimestamp,
                               String nonSecuredConnectionStartTimestamp, String nonSecuredConnectionEndTimestamp) {
            this.securedConnectionStartTimestamp = securedConnectionStartTimestamp;
            this.securedConnectionEndTimestamp = securedConnectionEndTimestamp;
            this.nonSecuredConnectionStartTimestamp = nonSecuredConnectionStartTimestamp;
            this.nonSecuredConnectionEndTimestamp = nonSecuredConnectionEndTimestamp;
        }
    }
}
