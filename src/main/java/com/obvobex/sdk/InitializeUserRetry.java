/*
 * Runnable that re-runs the user initialization through the manager; a reported failure asks the
 * TA to retry the install at once, which counts toward its retry limit.
 */
package com.obvobex.sdk;

class InitializeUserRetry implements Runnable {

    final MIBTa ta;

    InitializeUserRetry(MIBTa instance) {
        this.ta = instance;
    }

    public void run() {
        try {
            MIBManager.getInstance().initializeUserInternal(
                    null,
                    new UserInitSuccessCallback(this),
                    new UserInitFailureCallback(this));
        }
        catch(MIBException exception) {
            // A synchronous exception is only logged, and no further retry is scheduled from here.
            MIBLog.logError(MIBTa.logTag, "Retry initialize user failed", exception);
        }
    }

    final void handleFailure(MIBException error) {
        MIBLog.logError(MIBTa.logTag, "initializeUser: failed");
        this.ta.retryInstall(true);
    }
}
