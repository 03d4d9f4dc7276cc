/*
 * Task notification listener whose callbacks all do nothing. notifyProgress forwards to
 * handleProgress, which is empty here and public, so a subclass can override it to react to
 * progress. It keeps the TeeSetupRunner it is built with in params.
 */
package com.welrotec.tie.tee.admin;

import com.welrotec.tie.tee.admin.task.ITeeAdminNotification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;

/**
 * Silent task listener that ignores all notifications.
 */
class QuietTaskListener implements ITeeAdminNotification {

    final TeeSetupRunner params;

    QuietTaskListener(TeeSetupRunner tsl) {
        this.params = tsl;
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
    }
}
