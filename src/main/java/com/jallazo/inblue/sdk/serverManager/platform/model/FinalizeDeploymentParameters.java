/*
 * Holds the request body for the finalize-deployment call: a token, a TA deployment code and a
 * nested MonitoringInfos record of timing and push-usage data. The outer fields are final and are
 * set only through the constructor, then read back through getters.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

public class FinalizeDeploymentParameters {

    private final String token;
    private final String taDeploymentCode;
    private final MonitoringInfos monitoringInfos;

    public MonitoringInfos getMonitoringInfos() {
        return monitoringInfos;
    }

    public String getTaDeploymentCode() {
        return taDeploymentCode;
    }

    public String getToken() {
        return token;
    }

    public FinalizeDeploymentParameters(String token, String taDeploymentCode, MonitoringInfos monitoringInfos) {
        this.token = token;
        this.taDeploymentCode = taDeploymentCode;
        this.monitoringInfos = monitoringInfos;
    }

    /**
     * Timing record of four timestamps, kept as strings in whatever format the caller supplies,
     * plus two push-usage flags. Its fields are package-private and not final, so code in this
     * package can change them after construction.
     */
    public static class MonitoringInfos {

        String consentRequestTimestamp;
        String taDownloadEndTimestamp;
        String taInstallationBeginTimestamp;
        String taInstallationEndTimestamp;

        boolean taDeploymentRequestPushUsed;
        boolean taDeploymentAuthorizationPushUsed;

        /**
         * Parameter order differs from field order. The second argument is
         * taInstallationBeginTimestamp and the third is taDownloadEndTimestamp, so callers must
         * pass the installation begin time before the download end time.
         */
        public MonitoringInfos(
                String consentRequestTimestamp,
                String taInstallationBeginTimestamp,
                String taDownloadEndTimestamp,
                String taInstallationEndTimestamp,
                boolean taDeploymentRequestPushUsed,
                boolean taDeploymentAuthorizationPushUsed
        ) {
            this.consentRequestTimestamp = consentRequestTimestamp;
            this.taInstallationBeginTimestamp = taInstallationBeginTimestamp;
            this.taDownloadEndTimestamp = taDownloadEndTimestamp;
            this.taInstallationEndTimestamp = taInstallationEndTimestamp;
            this.taDeploymentRequestPushUsed = taDeploymentRequestPushUsed;
            this.taDeploymentAuthorizationPushUsed = taDeploymentAuthorizationPushUsed;
        }

        public String getConsentRequestTimestamp() {
            return consentRequestTimestamp;
        }

        public String getTaDownloadEndTimestamp() {
            return taDownloadEndTimestamp;
        }

        public String getTaInstallationBeginTimestamp() {
            return taInstallationBeginTimestamp;
        }

        public String getTaInstallationEndTimestamp() {
            return taInstallationEndTimestamp;
        }

        public boolean isTaDeploymentAuthorizationPushUsed() {
            return taDeploymentAuthorizationPushUsed;
        }

        public boolean isTaDeploymentRequestPushUsed() {
            return taDeploymentRequestPushUsed;
        }
    }
}
