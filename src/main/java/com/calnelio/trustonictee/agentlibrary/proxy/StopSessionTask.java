/*
 * Scheduled job that, under the owning service's stop-session lock, raises its stop-session flag
 * and then marks the scheduler as no longer holding a pending stop.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.util.Log;

import com.calnelio.tee.agentlibrary.LogConfig;

class StopSessionTask implements Runnable {

	final SppaTsmServiceImpl.SessionStopScheduler owner;

	StopSessionTask(SppaTsmServiceImpl.SessionStopScheduler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		synchronized (owner.outer.stopSessionLock) {
			if (LogConfig.logEnabled) {
				Log.d("SppaTsmService", "Stop session triggered");
			}
			owner.outer.stopSessionFlag = true;
		}
		owner.scheduled = false;
	}
}
