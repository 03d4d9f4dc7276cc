/*
 * Uninstalls the TA on an AsyncTask that takes no input. uninstall first fills the info bundle.
 * Then, if a notification is given and the admin service reports the TA installed, it hands the
 * notification to processNotification. finish, run through onPostExecute, saves
 * TEE_ENABLE_PROV_NOT_DONE through TeeState's device info on success and tells the listener the
 * outcome.
 */
package com.welrotec.tie.tee.admin.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.welrotec.tie.tee.admin.ITeeDeviceInfo;
import com.welrotec.tie.tee.admin.TeeAdminService;
import com.welrotec.tie.tee.admin.TeeState;
import com.welrotec.tie.tee.admin.constant.TEE_STATUS;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.ISpPaService;

/**
 * This task try to uninstall an installed TA.
 *
 */
public class UninstallTask extends AsyncTask<Void, Void, Boolean>
{

    private Bundle bundle = new Bundle();
    private Message message;
    private ITeeAdminNotification notification;
    private ISpPaService service;
    private TeeAdminService adminService;

    /**
     * Listener constructor
     */
    public UninstallTask(final ITeeAdminNotification notification, final ISpPaService service, final TeeAdminService adminService)
    {
        this.notification = notification;
        this.service = service;
        this.adminService = adminService;
    }

    /**
     * Background Async Task to uninstall a TA
     *
     * @param param
     */
    @Override
    protected Boolean doInBackground(final Void... param)
    {
        return uninstall(param);
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(final Boolean installCompleted)
    {
        finish(installCompleted);
    }

    protected Boolean uninstall(final Void... param)
    {
        sendInfoMessage("---- Uninstall Service -----");

        try {
            if (notification != null) {
                // If the TA is not installed, nothing is sent and the result is still true. finish
                // then saves TEE_ENABLE_PROV_NOT_DONE and reports RUN_SUCCESS.
                if (adminService.isTAInstalled()) {
                    service.processNotification(notification);
                }
            }
        } catch (CmpException e) {
            return false; // failed
        }
        return true; // success
    }

    protected void finish(final Boolean uninstallCompleted)
    {
        ITeeDeviceInfo teeInfo = TeeState.INSTANCE.getDeviceInfo();
        // On failure, the stored status is left as it was; only the listener learns of it.
        if (uninstallCompleted) {
            teeInfo.save(TEE_STATUS.TEE_ENABLE_PROV_NOT_DONE);
        }

        // Notify listener about TA uninstallation
        if (notification != null) {
            notification.onTaskFinished(uninstallCompleted ? ITeeAdminNotification.TaskResult.RUN_SUCCESS
                    : ITeeAdminNotification.TaskResult.RUN_FAILED);
        }
    }

    /**
     * Sets type "info" and the text in the shared bundle and attaches the bundle to a fresh
     * Message held in the message field.
     */
    private void sendInfoMessage(final String msgStr)
    {
        message = new Message();

        bundle.putString("type", "info");
        bundle.putString("message", msgStr);
        message.setData(bundle);
    }
}
