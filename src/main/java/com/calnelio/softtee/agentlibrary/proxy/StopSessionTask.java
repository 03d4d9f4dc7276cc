package com.calnelio.softtee.agentlibrary.proxy;

import android.util.Log;

import com.calnelio.tee.agentlibrary.LogConfig;

/**
 * When run, raises the owning service's stop-session flag.
 */
class StopSessionTask implements Runnable {

    final SppaTsmService.SessionStopper state;

    StopSessionTask(SppaTsmService.SessionStopper stopper) {
        this.state = stopper;
    }

    // Raises the service's stop-session flag and marks the stopper as no longer scheduled
    @Override
    public void run() {

        synchronized (state.owner.stopSessionLock) {
            if (LogConfig.logEnabled) {
                Log.d("SppaTsmService", "Stop session triggered");
            }
            state.owner.stopSessionFlag = true;
        }

        // Cleared after the flag is set and outside the lock.
        state.scheduled = false;
    }
}
