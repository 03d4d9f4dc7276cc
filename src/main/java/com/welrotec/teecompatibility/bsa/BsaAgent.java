/*
 * Starts bootstrap sessions from a process-wide singleton. startBootstrap makes sure the shared
 * BsaService transport exists, turns the connection spec into a ConnectionTarget, wraps the
 * caller's Notification in a NotificationRelay, and runs the session on a new SessionThread. The
 * relay reposts end and progress callbacks through a Handler on the main looper, so the caller's
 * listener runs on the main thread whichever thread reports the event.
 */
package com.welrotec.teecompatibility.bsa;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.proxy.ConnectionSpec2;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;

public final class BsaAgent {

	protected static final String TAG = "BootstrapAgent";
	/**
	 * Created lazily by ensureTransport and reused by every session this agent starts afterwards.
	 */
	transient BsaService		  transport;
	private static BsaAgent		  instance;

	public static synchronized BsaAgent getInstance() {
		if (instance == null) {
			instance = new BsaAgent();
		}
		return instance;
	}

	public void startBootstrap(Notification nf, ConnectionSpec2 spec) {
		ensureTransport();
		ConnectionTarget target = buildTarget(spec);
		NotificationRelay relay = new NotificationRelay(nf);
		new SessionThread(this, relay, target).start();
	}
	  
	public void setSessionTimeout(long timeout) {
		// Before the first startBootstrap the transport is still null, so the timeout is dropped
		// without effect.
		if (transport != null) {
			transport.scheduleStop(timeout);
		}
	}
	  
	private synchronized void ensureTransport() {
		if (this.transport == null) {
			this.transport = new BsaService(AndroidContextResolver.getContext());
		}
	}

  
	/**
	 * The spec's token becomes the target's starting URL and its port becomes the target's timeout
	 * value.
	 */
	private ConnectionTarget buildTarget(ConnectionSpec2 spec) {
		return new ConnectionTarget(spec.getToken(), spec.getPort());
	}

	// Forwards notifications to the wrapped listener on the main thread
	class NotificationRelay implements Handler.Callback, Notification
	{
		private final transient Handler		  handler;
		private final transient Notification  delegate;
		private static final String TAG = "InternalNotification";
		private static final int MSG_END = 101;
		private static final int MSG_PROGRESS = 102;

		public NotificationRelay(Notification notification)
		{
			// Passing this as the Handler callback makes handleMessage run on the main looper's
			// thread, not on the session thread.
			this.handler = new Handler(AndroidContextResolver.getContext().getMainLooper(), this);
			this.delegate = notification;		
		}

		public void notifyEnd(int returnCode) {
			if (LogConfig.logEnabled) {
				Log.d(TAG, "Received notifyEnd: " + returnCode);
			}
			Message msg = new Message();
			msg.what = MSG_END;
			msg.arg1 = returnCode;
			handler.sendMessage(msg);
		}

		public void notifyProgress(ProgressState progress) {
			if (LogConfig.logEnabled) {
				Log.d(TAG, "Received notifyProgress: " + progress);
			}
			Message msg = new Message();
			msg.what = MSG_PROGRESS;
			msg.obj = progress;
			handler.sendMessage(msg);
		}

		public boolean handleMessage(Message msg) {
			if (LogConfig.logEnabled)
				Log.d(TAG, "Handling message:" + msg.what + " Thread:" + Thread.currentThread().getName());
			// Any message other than MSG_END is treated as progress, so its obj must hold a
			// ProgressState.
			if (msg.what == MSG_END) {
				int returnCode = msg.arg1;
				Log.d(TAG, "Return code:" + msg.arg1);
				this.delegate.notifyEnd(returnCode);
			} else {
				if (LogConfig.logEnabled) { 
					Log.d(TAG, "Progress:" + msg.obj);
				}
				ProgressState progressresponse = (ProgressState)msg.obj;
				this.delegate.notifyProgress(progressresponse);
			}
			return true;
		}
	}
}
