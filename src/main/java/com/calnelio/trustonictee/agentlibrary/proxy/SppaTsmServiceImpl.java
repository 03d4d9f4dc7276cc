/*
 * Runs sessions between a Root PA service binding and a remote TSM endpoint. The constructor loads
 * the merged config and registers for provisioning progress. release binds to Root PA, and it must
 * run before any session so that rootPaConnection is set. Each notification entry point calls
 * runSession, which builds an enrollment, update or unenrollment request from device info and
 * sends it through SpPaConnector. It then loops through TSM commands until the TSM finishes. A
 * busy flag under busyLock lets only one binding or session run at a time. NotificationForwarder
 * posts callbacks to the main looper, and setContextId can schedule a delayed stop.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.c.b.e.c.InvokeResult;
import com.c.b.e.c.SuidHolder;
import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.AppConfigLoader;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.ISpPaService;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.ServiceConfig;
import com.calnelio.tee.agentlibrary.TeeConfig;
import com.calnelio.tee.agentlibrary.TeeConfigStore;
import com.calnelio.tee.agentlibrary.TeeMessage;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.tee.agentlibrary.util.SystemInfo;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.DeviceInfo2;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaRequestFactory;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaResponse;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.TsmRequest;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The main implementation of TSM connectivity for the Trustonic TEE.
 */
public class SppaTsmServiceImpl implements ISpPaService, ProvisioningMonitor.ProgressListener {
    private static final String TAG = "SppaTsmService";
    /**
     * Used to bind the Root PA service and to read device info for requests.
     */
    private final transient Context context;
    /**
     * Read by the session entry points and getters; it stays null if loading threw IOException in
     * the constructor.
     */
    private transient TeeConfig config;
    /**
     * Shared binding that supplies device info and the SUID, runs TSM commands and releases the
     * per-process lock.
     */
    private transient RootPaConnection rootPaConnection;
    /**
     * The forwarder of the most recent runSession; it is never cleared, so onProgress keeps
     * reaching the last caller between sessions.
     */
    private transient NotificationForwarder notification;
    /**
     * Holds the payload of the latest *WithData call until the next one overwrites it; every
     * ENROLLMENT or UPDATE request built in runSession includes whatever it holds.
     */
    private transient byte[] payloadData;
    /**
     * runSession resets it to false before sending, and runSessionLoop aborts with 5101 when it
     * finds it true.
     */
    transient Boolean stopSessionFlag = false;
    /** Guards stopSessionFlag: the flag's boxed value changes, so it is no lock of its own. */
    final Object stopSessionLock = new Object();
    /**
     * True while release or runSession holds the service; read and written only under busyLock,
     * and a second caller is turned away rather than queued.
     */
    private transient Boolean isBusy = false;
    private final Object busyLock = new Object();
    /**
     * Arms a one-shot delayed stop for setContextId; runSession disarms it in its finally block.
     */
    final transient SessionStopScheduler sessionStopScheduler = new SessionStopScheduler();

    public SppaTsmServiceImpl(Context context) {
        this.context = context;
        // The chip config is the base, and an app key config is merged over it when present. On
        // IOException the error is only printed and config stays null.
        try {
            TeeConfig chipConfig = TeeConfigStore.loadConfig(context, Utils.TEE_TYPE.TRUSTONIC_TEE);
            TeeConfig keyConfig = AppConfigLoader.loadConfig(context, Utils.TEE_TYPE.TRUSTONIC_TEE);
            if(keyConfig != null) {
                config = Utils.mergeRecords(chipConfig, keyConfig);
            }else{
                config = chipConfig;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Registers this instance as ProgressListener, so provisioning progress values arrive at
        // onProgress.
        ProvisioningMonitor.INSTANCE.register(context, this);

    }

    @Override
    public int getStatus(){
        return 0;
    }

    @Override
	public int getApiVersion(){
		return 0;
	}


	/**
	 * Returns -1, while getStatus and getApiVersion return 0.
	 */
	@Override
	public int getProtocolVersion(){
		return -1;
	}


	/**
	 * Binds to the Root PA service at the configured SE URL while holding the busy flag, so it
	 * cannot overlap a session.
	 */
	@Override
	public void release() {
		synchronized (busyLock) {
            if(LogConfig.logEnabled) {
                Log.d(TAG, "Checking if SPPA is busy...");
            }
            // A busy service makes this call return with no error and no binding attempt.
            if (isBusy) {
                if(LogConfig.logEnabled) {
                    Log.d(TAG, "SPPA is busy.");
                }
                return;
            } else {
                if(LogConfig.logEnabled) {
                    Log.d(TAG, "SPPA is not busy. Setting isBusy to true");
                }
                isBusy = true;
            }
        }
		// The finally block clears isBusy even when validateParameters throws, so bad parameters
		// do not leave the service marked busy.
		try {
			final ServiceConfig sessionParameters = this.config.getServiceConfig();
			validateParameters(sessionParameters);
			// Only the SE URL is used here; the TSM URL is only checked for null.
			connectRootPa(sessionParameters.getSeUrl());
		} finally {
			synchronized (busyLock) {
	            if(LogConfig.logEnabled) {
	                Log.d(TAG, "SPPA session finished. Setting isBusy to false");
	            }
	            isBusy = false;
	        }
		}
	}


    /**
     * Starts no session and sends no callback to the notification.
     */
    @Override
    public void sendNotification(Notification notification)
    {
    }


    /**
     * Stores the payload first, because runSession reads payloadData when it builds the ENROLLMENT
     * request.
     */
    @Override
    public void sendNotificationWithData(Notification notification, ISpPaService.DataPayload data) throws CmpException {
        if(LogConfig.logEnabled) {
            Log.i(TAG, "Perform enrollment");
        }
        payloadData = data.getPayload();
        runSession(notification, this.config.getServiceConfig(), SpPaRequest.Type.ENROLLMENT);
    }

    /**
     * Runs an UPDATE session with whatever payloadData holds from an earlier call.
     */
    @Override
	public void cancelNotification(Notification notification) throws CmpException {
        if(LogConfig.logEnabled) {
            Log.i(TAG, "Perform enrollment");
        }
        runSession(notification, this.config.getServiceConfig(), SpPaRequest.Type.UPDATE);
	}

    /**
     * Runs an UNENROLLMENT session, whose request carries no payload.
     */
    @Override
	public void processNotification(Notification notification) throws CmpException {
        if(LogConfig.logEnabled) {
            Log.i(TAG, "Perform enrollment");
        }
        runSession(notification, this.config.getServiceConfig(), SpPaRequest.Type.UNENROLLMENT );
	}

    /**
     * Stores the payload, then runs an UPDATE session that carries it.
     */
    @Override
	public void processNotificationWithData(Notification notification, DataPayload data) throws CmpException {
        if(LogConfig.logEnabled) {
            Log.i(TAG, "Perform enrollment");
        }
        payloadData = data.getPayload();
        runSession(notification, this.config.getServiceConfig(), SpPaRequest.Type.UPDATE);
	}

	/**
	 * The session uses this.config's service config and builds an ENROLLMENT request with the
	 * stored payloadData.
	 */
	@Override
	public void processNotificationWithInfo(Notification notification,
                                            ServiceConfig teeConfig) throws CmpException {
        if(LogConfig.logEnabled) {
            Log.i(TAG, "Perform enrollment");
        }
        runSession(notification, this.config.getServiceConfig(), SpPaRequest.Type.ENROLLMENT);
	}


	@Override
	public int installBinary(byte[] binary) {
		return 0;
	}


	/**
	 * contextId is used as the delay in milliseconds before the stop; the request is ignored when
	 * no session holds the busy flag.
	 */
	@Override
	public void setContextId(long contextId) {
		synchronized (busyLock) {
			if (!isBusy) {
				if(LogConfig.logEnabled) {
                    Log.d(TAG, "SpPa is not running. Stop session request failed.");
                }
				return;
			}
		}
		if(LogConfig.logEnabled) {
            Log.d(TAG, "Scheduling session stop for " + contextId + "ms");
        }
		// While a stop is already armed, scheduleStop ignores this call, so the first delay
		// stands.
		this.sessionStopScheduler.scheduleStop(contextId);
	}


	@Override
	public String getServiceName() {
		return Utils.getServiceVersion();
	}


	@Override
	public int setLogLevel(byte logLevel) {
		return 0;
	}


	@Override
	public byte[] getServiceBytes() {
		return this.config.getServiceConfig().getTaId();
	}


	/**
	 * Fetches the SUID from the Root PA service and returns its SHA-256 digest, which is 32 bytes.
	 */
	@Override
	public byte[] getSignedParams() throws CmpException {
		final SuidHolder holder = new SuidHolder();
		InvokeResult result = null;
		try {
		    // When the binding has no service yet, result stays null and the check below raises
		    // 5204.
		    if(rootPaConnection.getService() != null) {
                result = rootPaConnection.getService().fetchSuid(holder);
                Log.i("SpPaTSMService", "rootPaConnection.getRootPAService() is not null");
            } else {
                Log.i("SpPaTSMService", "rootPaConnection.getRootPAService() is null");
            }
		} catch (RemoteException e) {
			if(LogConfig.logEnabled) {
                Log.e(TAG, "Failed to retrieve device id", e);
            }
			// A remote failure gets the same code, 5204, as an unsuccessful result.
			throw new CmpException("Failed to retrieve device id", 5204, e);
		}
		if (result == null || !result.isSuccess()) {
			throw new CmpException("Failed to retrieve device id",
                    5204);
		}
		Log.d(TAG, "Leaving getTeeId");

		final byte[] suid = holder.getSuid();
		Log.i(TAG, "suid Hex: " + HexStringHelper.convertBytesToHex(suid));
		MessageDigest mDigest = null;
		try {
			// Every Java platform must provide SHA-256, so this lookup is not expected to fail.
			mDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
		}
		return mDigest.digest(suid);
	}


	@Override
	public int getTaStatus(byte[] taId) {
		return 0;
	}


	/**
	 * Pairs the raw SUID, which unlike in getSignedParams is not digested, with the configured
	 * service id; sendRequest sends this message with every TSM request of a session.
	 */
	@Override
	public TeeMessage getTeeMessage() throws CmpException {
		final int serviceId = this.config.getServiceConfig().getServiceId();
		// Fails with 5201 before any remote call when the Root PA binding is missing.
		if (!rootPaConnection.isBound()) {
			throw new CmpException("Root PA Service is not ready",
                    5201);
		}
		final SuidHolder holder = new SuidHolder();
		final InvokeResult invoke;
		try {
			invoke = rootPaConnection.getService().fetchSuid(holder);
		} catch (RemoteException e) {
			if(LogConfig.logEnabled) {
                Log.e(TAG, "Failed to retrieve device id", e);
            }
			throw new CmpException("Failed to retrieve device id",
                    5204, e);
		}
		if (!invoke.isSuccess()) {
			throw new CmpException("Failed to retrieve device id",
                    5204);
		}
		return new TeeMessage(holder.getSuid(), serviceId);
	}

    /**
     * Maps the four known provisioning values to progress states; for example, 300 becomes
     * CREATING_ROOT_CONTAINER, and any other value such as 200 is only logged.
     */
    @Override
    public void onProgress(int value) {
        final ProgressState progress;
        if(value == 100) {
            progress = ProgressState.CONNECTING_ROOT;
        } else if(value == 300) {
            progress = ProgressState.CREATING_ROOT_CONTAINER;
        } else if(value == 500) {
            progress = ProgressState.CREATING_SP_CONTAINER;
        } else if(value == 1000) {
            progress = ProgressState.FINISHED_PROVISIONING;
        } else {
            progress = null;
            if(LogConfig.logEnabled) {
                Log.d(TAG, "Provisioning Progress: " + value);
            }
        }
        if(progress != null) {
            if(LogConfig.logEnabled) {
                Log.d(TAG, "Provisioning Progress: " + value + ":" + progress);
            }
            // Null until the first runSession, so progress that arrives earlier is logged but not
            // delivered.
            if(notification != null){
                notification.notifyProgress(progress);
            }
        }
    }


    void connectRootPa(final String rootPaLocation) {
        // RootPaConnection is a shared instance. It is bound when not bound yet or after the service
        // disconnected, and later calls reuse the existing binding.
        rootPaConnection = RootPaConnection.getInstance();
        if(!rootPaConnection.isBound()) {
            rootPaConnection.setContext(context);
            rootPaConnection.bindToRootPa(rootPaLocation);
        }
    }

    /**
     * Runs one full TSM session: it takes the busy flag, builds the request of the given type,
     * sends it and loops through the TSM commands. Success and CmpException failures reach the
     * caller through notifyEnd, and cleanup runs in finally.
     */
    void runSession(final Notification notification, final ServiceConfig sessionParameters, final SpPaRequest.Type type) throws CmpException {
        // Wraps the caller's notification so that every callback is posted to the main looper
        // instead of running on this thread.
        final NotificationForwarder forwarder = new NotificationForwarder(notification);
        if (forwarder == null) {
            throw new IllegalArgumentException("Notification can not be null");
        }
        synchronized (busyLock) {
            if(LogConfig.logEnabled) {
                Log.d(TAG, "Checking if SPPA is busy...");
            }
            if (isBusy) {
                if(LogConfig.logEnabled) {
                    Log.d(TAG, "SPPA is busy.");
                }
                // A rejected call reports 5107 through notifyEnd and returns without throwing,
                // unlike failures inside the session.
                forwarder.notifyEnd(5107);
                return;
            } else {
                if(LogConfig.logEnabled) {
                    Log.d(TAG, "SPPA is not busy. Setting isBusy to true");
                }
                isBusy = true;
            }
        }
        // Published before the session starts, so onProgress and processTsmRequest reach this
        // caller.
        this.notification = forwarder;

        try {
            validateParameters(sessionParameters);
            SpPaRequest response = null;
            DeviceInfo2 deviceInfo = null;
            // Needs rootPaConnection to have been set by connectRootPa, that is, release must have
            // run earlier.
            deviceInfo = rootPaConnection.getDeviceInfo(context);
            // Only ENROLLMENT and UPDATE carry payloadData; an UNENROLLMENT request holds just the
            // service id and device info.
            if (type == SpPaRequest.Type.ENROLLMENT) {
                response = SpPaRequestFactory.createEnrollmentRequest(sessionParameters.getServiceId(), deviceInfo, payloadData);
            } else if (type == SpPaRequest.Type.UNENROLLMENT) {
                response = SpPaRequestFactory.createUnenrollmentRequest(sessionParameters.getServiceId(), deviceInfo);
            } else if (type == SpPaRequest.Type.UPDATE) {
                response = SpPaRequestFactory.createUpdateRequest(sessionParameters.getServiceId(), deviceInfo, payloadData);
            } else {
                Log.e(TAG, "This should never executed");
            }
            // Reset just before sending, so a stop set during an earlier session or while the
            // request was being built does not abort this one.
            synchronized (this.stopSessionLock) {
                this.stopSessionFlag = false;
            }
            sendRequest(this.notification, sessionParameters, response);
        } catch (CmpException sppaErrorCode) {
            int errorId = sppaErrorCode.getErrorCode();
            if(LogConfig.logEnabled) {
                Log.e(TAG, "Error encountered: " + errorId, sppaErrorCode);
            }
            this.notification.notifyEnd(errorId);
            throw new CmpException("startSession operation failed", errorId);
        } finally {
            // Cleanup runs in order: disarm the delayed stop, release the Root PA lock for this
            // process UID, then clear isBusy, so a new session can start only after both.
            this.sessionStopScheduler.cancelStop();
            releaseLock();
            synchronized (busyLock) {
                if(LogConfig.logEnabled) {
                    Log.d(TAG, "SPPA session finished. Setting isBusy to false");
                }
                isBusy = false;
            }
        }
    }

    /**
     * Alternates between running the TSM command and sending the resulting request. For example, a
     * response with status 0 and a non-FINISHED command yields a request, which is sent, and its
     * response drives the next round.
     */
    private void runSessionLoop(SpPaResponse message, final ServiceConfig sparams, final TeeMessage payload) throws CmpException {
        if(LogConfig.logEnabled) {
            Log.i(TAG, "Perform loop");
        }

        boolean keepRunning = true;
        SpPaRequest request = null;
        SpPaResponse lastResponse = null;

        // The loop ends on a non-zero status, a FINISHED command, or a null request from
        // processTsmRequest.
        while (message.getStatus() == 0 && keepRunning && (message.getTsmRequest()
                .getTsmCmd() != TsmRequest.TsmCommand.FINISHED)) {
            lastResponse = message;

            synchronized (stopSessionLock) {
                if(LogConfig.logEnabled) {
                    Log.d(TAG, "stopSessionFlag:" + stopSessionFlag);
                }
                // Checked once per round before the command runs, so a stop takes effect between
                // steps and not partway through one.
                if (this.stopSessionFlag) {
                    if(LogConfig.logEnabled) {
                        Log.d(TAG, "Stopping session");
                    }
                    throw new CmpException("Session was stopped", 5101);
                }
            }

            // The previous request is passed in so that it can be sent again when
            // TsmCommandProcessor yields no new request.
            request = processTsmRequest(lastResponse, request, lastResponse.getSir());
            if (request == null) {
                keepRunning = false;
            } else {
                // Every round reuses the TeeMessage that sendRequest fetched once.
                message = SpPaConnector.sendRequest(request, sparams, payload);
            }
        }
        // A non-zero status from the first or any later response becomes the error code of the
        // thrown CmpException.
        if (message.getStatus() != 0) {
            throw new CmpException("Response server is not okay", message.getStatus());
        }
    }

    /**
     * Returns null for FINISHED after posting FINISHED progress. Otherwise it returns the
     * processor's request, or lastRequest when that is null; in the first round lastRequest is
     * null, so a null from the processor ends the loop.
     */
    private SpPaRequest processTsmRequest(final SpPaResponse tsmResponse, SpPaRequest lastRequest, long sir) throws CmpException {
        if(LogConfig.logEnabled) {
            Log.i(TAG, "Perform processTsmRequest");
        }
        final TsmRequest tsmRequest = tsmResponse.getTsmRequest();
        // A response without a TSM request fails with 5108 instead of ending the loop.
        if (tsmRequest == null) {
            throw new CmpException("Tsm request can not be null", 5108);
        }
        if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.FINISHED)) {
            notification.notifyProgress(ProgressState.FINISHED);
            return null;
        }
        // Besides the Root PA service, the processor gets the SIR and service version from the
        // response and the current session's forwarder.
        SpPaRequest request = TsmCommandProcessor.process(tsmRequest, rootPaConnection.getService(), tsmResponse, sir, tsmResponse.getServiceVersion(), notification);
        if (request == null) {
            return lastRequest;
        }
        return request;
    }

    /**
     * Asks Root PA to release the lock held for this process UID; failures are only logged, so
     * runSession's cleanup continues.
     */
    private void releaseLock() {
		if(rootPaConnection.getService() != null) {
			try {
				InvokeResult result = rootPaConnection.getService().releaseLock(SystemInfo.getProcessUid());
				if(LogConfig.logEnabled) {
                    Log.w(TAG, "Release lock success:" + result.isSuccess());
                }
			} catch (RemoteException e) {
				if(LogConfig.logEnabled) {
                    Log.w(TAG, "Failed to release lock from Root PA", e);
                }
			}
		}
	}

    /**
     * Checks the binding (5201), posts CONNECTING_SM, reads the SUID, sends the first request and
     * runs the TSM loop; notifyEnd(0) is posted only if the loop returns normally.
     */
    private void sendRequest(final Notification notification, final ServiceConfig sparams, final SpPaRequest request) throws CmpException {
        if (!rootPaConnection.isBound()) {
            throw new CmpException("Connection to the Root PA service has not been established", 5201);
        }
        notification.notifyProgress(ProgressState.CONNECTING_SM);
        final TeeMessage payload = getTeeMessage();
        final SpPaResponse resp = SpPaConnector.sendRequest(request, sparams, payload);
        runSessionLoop(resp, sparams, payload);
        notification.notifyEnd(0);
    }

    /**
     * Throws IllegalArgumentException, not CmpException, so runSession's catch does not see it and
     * no notifyEnd is posted; the finally block still clears isBusy.
     */
    private void validateParameters(final ServiceConfig sparams) {
        if (sparams == null) {
            throw new IllegalArgumentException("SessionParameters can not be null");
        }
        if ((sparams.getSeUrl() == null) || (sparams.getTsmUrl() == null)) {
            throw new IllegalArgumentException("Service Enabler and Tsm urls can not be null");
        }
    }

    /**
     * A one-shot timer. scheduleStop creates a single-thread executor that runs StopSessionTask
     * after the delay, and cancelStop shuts it down; both methods are synchronized on this
     * scheduler.
     */
    class SessionStopScheduler {
        final transient SppaTsmServiceImpl outer = SppaTsmServiceImpl.this;
        private transient ScheduledThreadPoolExecutor executor;
        /**
         * Prevents arming twice; after cancelStop, the next scheduleStop creates a fresh executor.
         */
        transient boolean scheduled = false;

        synchronized void scheduleStop(long millis) {
            if(LogConfig.logEnabled) {
                Log.d(TAG, "triggered?" + this.scheduled);
            }
            // While armed, later calls keep the first delay; scheduleStop(5000) followed by
            // scheduleStop(100) still fires after 5000 ms.
            if (this.scheduled) {
                return;
            }
            this.executor = new ScheduledThreadPoolExecutor(1);
            this.executor.schedule(new StopSessionTask(this), millis, TimeUnit.MILLISECONDS);
            this.scheduled = true;
        }

        synchronized void cancelStop() {
            if (!this.scheduled) {
                return;
            }
            // shutdownNow drops the pending task and interrupts one that is already running; the
            // executor is not reused.
            this.executor.shutdownNow();
            this.scheduled = false;
        }
    }

    /**
     * Moves callbacks onto the main thread: each call becomes a Message sent to a Handler on the
     * main looper, and handleMessage passes it to the target there in send order.
     */
    private class NotificationForwarder implements Handler.Callback, Notification {
        private static final String TAG = "InternalNotification";
        private static final int MSG_END = 101;
        private static final int MSG_PROGRESS = 102;
        /**
         * Created together with the forwarder, so AndroidContextResolver must already hold a
         * context at that moment.
         */
        private final transient Handler handler = new Handler(AndroidContextResolver.getContext().getMainLooper(), this);
        private final transient Notification target;

        public NotificationForwarder(Notification target) {
            this.target = target;
        }

        @Override
        public void notifyEnd(int returnCode) {
            if (LogConfig.logEnabled) {
                Log.d(TAG, "Received notifyEnd: " + returnCode);
            }
            Message message = new Message();
            message.what = MSG_END;
            // arg1 carries the code; for example, 5107 for a busy rejection or 0 for success.
            message.arg1 = returnCode;
            handler.sendMessage(message);
        }

        @Override
        public void notifyProgress(ProgressState progress) {
            if (LogConfig.logEnabled) {
                Log.d(TAG, "Received notifyProgress: " + progress);
            }
            Message message = new Message();
            message.what = MSG_PROGRESS;
            message.obj = progress;
            handler.sendMessage(message);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (LogConfig.logEnabled) {
                Log.d(TAG, "Handling message:" + msg.what + " Thread:" + Thread.currentThread().getName());
            }
            // Any what other than MSG_END is treated as progress, and its obj is cast to
            // ProgressState.
            if (msg.what == MSG_END) {
                final int retCode = msg.arg1;
                Log.d(TAG, "Return code:" + msg.arg1);
                target.notifyEnd(retCode);
            } else {
                if (LogConfig.logEnabled) {
                    Log.d(TAG, "Progress:" + msg.obj);
                }
                final ProgressState progress = (ProgressState) msg.obj;
                target.notifyProgress(progress);
            }
            // Returning true marks the message as handled, so the Handler does not fall back to
            // its own handleMessage.
            return true;
        }
    }
}
