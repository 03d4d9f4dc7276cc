/*
 * Runs as a StopTimer's task. It sets the service's stopRequested flag while holding
 * stopRequestedLock, then clears the timer's scheduled flag outside that lock.
 */
package com.welrotec.teecompatibility.bsa;

import android.util.Log;

class SessionStopper implements Runnable {

  final BsaService.StopTimer owner;

  SessionStopper(BsaService.StopTimer owner) {
    this.owner = owner;
  }

  public void run() {
    synchronized (this.owner.service.stopRequestedLock) {
      if (com.calnelio.tee.agentlibrary.LogConfig.logEnabled) {
        Log.d("BsaService", "Stop session triggered");
      }
      this.owner.service.stopRequested = true;
    }
    this.owner.scheduled = false;
  }
}
