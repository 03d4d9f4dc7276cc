/*
 * Task notification listener whose callbacks have no effect. notifyProgress forwards to
 * handleProgress, an empty public method that a subclass can override, and notifyEnd ignores its
 * error code. It keeps the TeeSetupRunner given to its constructor in params.
 */
package com.welrotec.tie.tee.admin;

import com.welrotec.tie.tee.admin.task.ITeeAdminNotification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;

/**
 * Silent task listener that ignores all notifications.
 */
class SilentTaskNotification implements ITeeAdminNotification {

    final TeeSetupRunner params;

    SilentTaskNotification(TeeSetupRunner params) {
        this.params = params;
    }

    @Override
    public void notifyProgress(ProgressState progressIndicator) {
        handleProgress(progressIndicator);
    }

    public void handleProgress(ProgressState progressIndicator) {
    }

    @Override
    public void notifyEnd(int errorCode) {
    }

    @Override
    public void onTaskFinished(TaskResult taskResult) {
        if (TaskResult.RUN_SUCCESS == taskResult) {



        } else if (TaskResult.RUN_FAILED == taskResult) {


        }
    }
}
