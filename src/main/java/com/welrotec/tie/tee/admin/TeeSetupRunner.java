package com.welrotec.tie.tee.admin;

import com.welrotec.tie.tee.admin.constant.TEE_STATUS;
import com.welrotec.tie.tee.admin.task.ITeeAdminNotification;
import com.calnelio.tee.agentlibrary.Utils;

/**
 * Prepares every supported TEE device and runs the TA installation, update and
 * uninstallation tasks on it.
 */
class TeeSetupRunner
{
    /**
     * Runs the TA setup tasks for each supported TEE device.
     */
    void runTaSetup()
    {
        // Devices are handled one after another with the same shared service instance.
        for (Utils.TEE_TYPE device : TeeAdminService.INSTANCE.getSupportedTeeDevices()) {
            // Preparing first is required: the status checked next is read for this device.
            TeeAdminService.INSTANCE.prepare(null, device);

            // Installation runs only when provisioning is still pending; update and uninstallation
            // run for every device.
            if (TeeAdminService.INSTANCE.getDeviceTeeStatus() == TEE_STATUS.TEE_ENABLE_PROV_NOT_DONE) {
                final ITeeAdminNotification installListener = new QuietTaskListener(this);
                TeeAdminService.INSTANCE.doTaInstallation(installListener);
            }

            final ITeeAdminNotification updateListener = new SilentTaskNotification(this);
            TeeAdminService.INSTANCE.doTaUpdate(updateListener);
            
            final ITeeAdminNotification uninstallListener = new TaskNotificationListener(this);
            TeeAdminService.INSTANCE.doTaUnInstallation(uninstallListener);
        }
    }
}
