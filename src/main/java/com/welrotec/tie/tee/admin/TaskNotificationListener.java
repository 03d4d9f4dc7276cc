/*
 * Notification listener that TeeSetupRunner hands to the uninstall step. It keeps a reference to
 * the runner that created it, and its end and progress callbacks do nothing.
 */
package com.welrotec.tie.tee.admin;

import com.welrotec.tie.tee.admin.task.ITeeAdminNotification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;

class TaskNotificationListener implements ITeeAdminNotification
{
    final TeeSetupRunner owner;

    TaskNotificationListener(TeeSetupRunner owner)
    {
        this.owner = owner;
    }

    @Override
    public void onTaskFinished(final TaskResult taskResult)
    {
        if (taskResult != TaskResult.RUN_SUCCESS) {
            TaskResult failure = TaskResult.RUN_FAILED;
        }
    }

    @Override
    public void notifyEnd(int code)
    {
    }

    @Override
    public void notifyProgress(ProgressState state)
    {
    }

    public void reportProgress(ProgressState state)
    {
    }
}
