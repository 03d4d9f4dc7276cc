/*
 * Records wall-clock timestamps for a single vehicle command and summarizes them as a
 * Vehicle.CommandInfo. markSent must be called first, because it clears the earlier command's
 * state; the auth and success marks then fill in the rest. getLastInfo reports the auth duration
 * only when the command succeeded, otherwise -1. For example, auth started at 1000 and completed
 * at 1250 gives 250.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

public class CommandTracker {

    private static final String TAG = CommandTracker.class.getSimpleName();

    private long sentAt;
    private long authStartedAt;
    private long authCompletedAt;
    private boolean succeeded;

    private void reset() {
        LogManager.i(TAG, "reset");

        succeeded = false;
        sentAt = 0;
        authStartedAt = 0;
        authCompletedAt = 0;
    }

    public Vehicle.CommandInfo getLastInfo() {

        Vehicle.CommandInfo lastCommandInfo;
        float timeToAuth;

        // If success was marked but one of the auth marks was not, the difference uses a zero
        // timestamp and is not a real duration.
        if (succeeded) {
            // The long difference is converted to float, so very large values lose precision.
            timeToAuth = authCompletedAt - authStartedAt;
        }
        else {
            timeToAuth = -1;
        }

        // The last argument is the current time at this call, not a recorded completion time.
        lastCommandInfo = new Vehicle.CommandInfo(succeeded, timeToAuth, sentAt, System.currentTimeMillis());

        LogManager.i(TAG, "getLastInfo(): " + lastCommandInfo);

        return lastCommandInfo;
    }

    public void markSent(){
        reset();
        sentAt = System.currentTimeMillis();
        LogManager.i(TAG, "cmdSent()" + sentAt);
    }

    public void markSuccess(){
        LogManager.i(TAG, "cmdSuccess()");
        succeeded = true;
    }

    public void markAuthStarted(){
        authStartedAt = System.currentTimeMillis();
        LogManager.i(TAG, "authenticating: " + authStartedAt);
    }

    public void markAuthCompleted(){
        authCompletedAt = System.currentTimeMillis();
        LogManager.i(TAG, "authenticated: " + authCompletedAt);
    }
}
