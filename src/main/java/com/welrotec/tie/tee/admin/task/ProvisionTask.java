/*
 * Runs TA provisioning on an AsyncTask. provision runs in the background, and finish, reached
 * through onPostExecute, does nothing with the result. provision wraps the payloads in a
 * ProvisionPayload. When a notification is given, it sends a plain notification only if the
 * registered service reports status 1, then passes the notification and payload to
 * processNotificationWithData. A CmpException yields false, and a null notification skips every
 * service call and yields true.
 */
package com.welrotec.tie.tee.admin.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.welrotec.tie.tee.admin.TeeState;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.ISpPaService;

/**
 * This task provisions the TA in background with the given payload.
 *
 */
public class ProvisionTask extends AsyncTask<byte[], Void, Boolean>
{

    private Bundle bundle = new Bundle();
    private Message message;
    private ITeeAdminNotification notification;
    private ISpPaService service;

    /**
     * Listener constructor
     */
    public ProvisionTask(final ITeeAdminNotification notification, final ISpPaService service)
    {
        this.notification = notification;
        this.service = service;
    }

    /**
     * Background Async Task to provision a TA with provision data
     *
     * @param payloads
     */
    @Override
    protected Boolean doInBackground(final byte[]... payloads)
    {
        return provision(payloads);
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(final Boolean provisionCompleted)
    {
        finish(provisionCompleted);
    }

    protected Boolean provision(final byte[]... payloads)
    {
        try {
            final ProvisionPayload payload = new ProvisionPayload(this, payloads);
            if (notification != null) {
                ISpPaService registeredService = TeeState.INSTANCE.getService();
                // With no registered service, status stays -1, so the plain notification is
                // skipped but the data call below still runs.
                int status = -1;
                if (registeredService != null) {
                    status = registeredService.getStatus();
                }
                // This is the reverse of InstallTask's test: here the plain notification goes out
                // only on status 1, not on every status other than 2.
                if (status == 1) {
                    service.sendNotification(notification);
                }
                service.processNotificationWithData(notification, payload);
            }
        } catch (CmpException e) {
            // The error is recorded in the info bundle, and false is returned. finish ignores that
            // value either way.
            sendInfoMessage("error code " + e.getErrorCode() + "; " + e.getMessage());
            e.printStackTrace();
            return false; // failed
        }
        return true; // success
    }

    /**
     * Neither a stored status nor a listener callback follows provisioning, unlike install and
     * uninstall.
     */
    protected void finish(final Boolean provisionCompleted)
    {
        // do nothing
    }

    private void sendInfoMessage(final String msgStr)
    {
        message = new Message();

        bundle.putString("type", "info");
        bundle.putString("message", msgStr);
        message.setData(bundle);
    }
}
