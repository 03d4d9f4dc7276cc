package com.welrotec.tie.tee.admin.task;

import com.calnelio.tee.agentlibrary.proxy.Notification;

/**
 * Listen for successful or failed completion or activity in the TEE without assuming a specific operation.
 *
 */
public interface ITeeAdminNotification extends Notification
{
    enum TaskResult
    {
        /**
         * The tasks here report only RUN_SUCCESS or RUN_FAILED.
         */
        NOT_RUN, RUN_SUCCESS, RUN_FAILED
    }

    void onTaskFinished(final TaskResult taskResult);
}
