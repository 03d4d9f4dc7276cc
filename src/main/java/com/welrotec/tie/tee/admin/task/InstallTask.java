/*
 * Runs TA installation on an AsyncTask. doInBackground calls install off the main thread, and
 * onPostExecute passes its result to finish on the main thread. install wraps the payloads in an
 * InstallPayload, checks the registered service's status and whether the TA is installed, then
 * sends notifications through the service given to the constructor. finish saves
 * TEE_ENABLE_PROV_SUCCESSFUL or TEE_ENABLE_PROV_FAILED through TeeState's device info and tells
 * the listener the outcome. A CmpException makes install return false. With a null notification no
 * service call is made, install returns true, and success is saved.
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
 * This task installs the TA in background and notifies the caller
 * asynchronously in post <code>Listener</code> after completing background task.
 *
 */
public class InstallTask extends AsyncTask<byte[], Void, Boolean>
{

    /**
     * One bundle serves the whole task, so each sendInfoMessage call overwrites its type and
     * message keys.
     */
    private Bundle bundle = new Bundle();
    private Message message;
    private ITeeAdminNotification notification;
    private TeeAdminService adminService;
    private ISpPaService service;

    /**
     * Listener constructor
     */
    public InstallTask(final ITeeAdminNotification notification, final ISpPaService service, final TeeAdminService adminService)
    {
        this.notification = notification;
        this.service = service;
        this.adminService = adminService;
    }

    /**
     * Background Async Task to install a TA with provision data
     *
     * @param payloads
     */
    @Override
    protected Boolean doInBackground(final byte[]... payloads)
    {
        return install(payloads);
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(final Boolean installCompleted)
    {
        finish(installCompleted);
    }

    protected Boolean install(final byte[]... payloads)
    {
        boolean taInstalled;

        try {
            final InstallPayload payload = new InstallPayload(this, payloads);
            if (notification != null) {
                // status starts at -1 so that, with no registered service, it differs from 2 and
                // the plain notification below is still sent.
                int status = -1;
                ISpPaService registeredService = TeeState.INSTANCE.getService();
                if (registeredService != null) {
                    status = registeredService.getStatus();
                }
                // The plain notification goes out unless the registered service reports status 2.
                if (status != 2) {
                    service.sendNotification(notification);
                }
                // The payload is sent only when the TA is not installed. Otherwise status is read
                // again, and notifyEnd(0) is called directly when it is 2.
                taInstalled = adminService.isTAInstalled();
                if (!taInstalled) {
                    registeredService.getApiVersion();
                    service.sendNotificationWithData(notification, payload);
                } else {
                    if (registeredService != null) {
                        status = registeredService.getStatus();
                    }
                    if (status == 2) {
                        notification.notifyEnd(0);
                    }
                }
            }
        } catch (CmpException e) {
            // The error code and text go into the info bundle. Returning false makes finish save
            // TEE_ENABLE_PROV_FAILED and report RUN_FAILED.
            sendInfoMessage("error code " + e.getErrorCode() + "; " + e.getMessage());
            e.printStackTrace();
            return false; // failed
        }
        return true; // success
    }

    protected void finish(final Boolean installCompleted)
    {
        // Persist Installation Completion
        ITeeDeviceInfo teeInfo = TeeState.INSTANCE.getDeviceInfo();
        // The Boolean is unboxed. It comes from install, which returns only true or false, never
        // null.
        if (installCompleted) {
            teeInfo.save(TEE_STATUS.TEE_ENABLE_PROV_SUCCESSFUL);
        } else {
            teeInfo.save(TEE_STATUS.TEE_ENABLE_PROV_FAILED);
        }

        // Notify ITeeAdminNotification about TA Installation
        if (notification != null) {
            // The listener hears the result only after the status has been saved, so it can read
            // the new state.
            notification.onTaskFinished(installCompleted ? ITeeAdminNotification.TaskResult.RUN_SUCCESS
                    : ITeeAdminNotification.TaskResult.RUN_FAILED);
        }
    }

    private void sendInfoMessage(final String msgStr)
    {
        message = new Message();

        bundle.putString("type", "info");
        bundle.putString("message", msgStr);
        message.setData(bundle);
    }
}
