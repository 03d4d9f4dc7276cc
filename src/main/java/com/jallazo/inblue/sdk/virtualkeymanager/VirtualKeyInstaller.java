package com.jallazo.inblue.sdk.virtualkeymanager;

import io.reactivex.Observable;

import java.util.Date;

/**
 * VirtualKeyInstaller interface grouping the VK's installation methods
 */
public interface VirtualKeyInstaller {

    int VERSION_CODE = 1107;

    boolean isReady();

    void refresh();

    /**
     * Returns current state (used for bootstrap mode)
     *
     * @return current state of the sdk
     */
    BootstrapState getBootstrapState();

    String getDeviceFingerprint();

    String getBrand();

    String getModel();

    String getSerial();

    /**
     * Installs target VK.
     *
     * @param hexBytes hexString of the target key
     * @return Observable notified of install events
     */
    Observable<InstallEvent> installKey(HexBytes hexBytes);

    /**
     * Updates the installed VK with a new consent.
     *
     * @param hexBytes hexstring of the new consent
     * @return Observable notified of install events
     */
    Observable<InstallEvent> updateKey(HexBytes hexBytes);

    Observable<Integer> provision(ProvisioningData provisioningData);

    /**
     * Observe log messages
     *
     * @return Observable notified of log messages
     */
    Observable<String> observeLog();

    /**
     * Uninstalls the VK.
     *
     * @return Observable notified of install events
     */
    Observable<InstallEvent> uninstallKey();

    /**
     * Both constants are 0, so a 0 value cannot tell unset from default.
     */
    int UNSET_VALUE = 0;
    int DEFAULT_VALUE = 0;


    enum InstallState {
        INSTALLING,
        UPDATING,
        TA_DOWNLOADED,
        INSTALLATION_SUCCESS,
        INSTALLATION_ERROR,
        UNINSTALLING,
        UNINSTALLATION_SUCCESS,
        UNINSTALLATION_ERROR
    }

    /**
     * Install event; start and end times stay null when the two-argument constructor is used.
     */
    final class InstallEvent {
        private final InstallState state;
        /**
         * Boxed progress, which may be null.
         */
        private final Integer progress;
        private Date endTime;
        private Date startTime;

        InstallEvent(InstallState state, Integer progress) {
            this.state = state;
            this.progress = progress;
        }

        /**
         * Dates are stored and returned as passed, so they are shared with the caller.
         */
        InstallEvent(InstallState state, Integer progress, Date startTime, Date endTime) {
            this.state = state;
            this.progress = progress;
            this.endTime = endTime;
            this.startTime = startTime;
        }

        public InstallState getState() {
            return state;
        }

        public Integer getProgress() {
            return progress;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

    }

}
