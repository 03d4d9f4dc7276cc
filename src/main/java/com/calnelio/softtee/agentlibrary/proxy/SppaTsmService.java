/*
 * Runs SPPA sessions between the device's TEE session and a remote server, reporting progress and
 * results to a caller's Notification. The public entry points map to three request types
 * (enrollment, update, unenrollment) and all go through runSession. runSession claims the isBusy
 * flag under the instance lock, builds a request from device info and the stored payload, and
 * calls connectAndProcess. That method sends the first request through SpPaConnector, and
 * processResponse then answers each TSM command with TsmCommandProcessor until the server reports
 * FINISHED, returns a non-zero status, or a stop request sets stopSessionFlag. Callbacks are
 * reposted to the main looper, and settings come from the stored and app-bundled configuration
 * merged in the constructor.
 */
package com.calnelio.softtee.agentlibrary.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welrotec.teecompatibility.bsa.BsaService;
import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.calnelio.softtee.agentlibrary.proxy.protocol.DeviceInfo2;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaRequestFactory;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaResponse;
import com.calnelio.softtee.agentlibrary.proxy.protocol.TsmRequest;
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
import com.calnelio.tee.agentlibrary.Utils.TEE_TYPE;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SppaTsmService implements ISpPaService {
    private static final String TAG = "SppaTsmService";

    private final transient Context context;
    private transient TeeSession teeSession;
    private transient NotificationHandler notification;
    /**
     * True while a session runs; read and written only inside synchronized(this), so a second
     * runSession caller is turned away with code 5107.
     */
    private transient Boolean isBusy = false;
    /**
     * Set only by the two data-taking entry points and never cleared, so cancelNotification and
     * processNotificationWithInfo reuse whatever an earlier call stored, or null if none did.
     */
    private transient byte[] payload = null;
    private transient TEE_TYPE teeType = TEE_TYPE.WELROTEC_SOFTTEE;
    /**
     * Stays null when loading throws IOException, and every method that reads the service config
     * dereferences it.
     */
    private transient TeeConfig sessionSettings;
    /**
     * Cleared by runSession before connecting and read by processResponse before each round; any
     * access goes through stopSessionLock.
     */
    transient Boolean stopSessionFlag = false;
    /** Guards stopSessionFlag: the flag's boxed value changes, so it is no lock of its own. */
    final Object stopSessionLock = new Object();
    final transient SessionStopper sessionStopper = new SessionStopper();

    private BsaService bootstrapper = null;

    public SppaTsmService(Context context) {
        this.context = context;
        try {
            // The stored config is the base; when the app-bundled config exists,
            // Utils.mergeRecords combines the two, otherwise the stored one is used alone.
            TeeConfig teeConfig = TeeConfigStore.loadConfig(context, TEE_TYPE.WELROTEC_SOFTTEE);
            TeeConfig teeConfigAPK = AppConfigLoader.loadConfig(context, TEE_TYPE.WELROTEC_SOFTTEE);
            if (teeConfigAPK != null) {
                this.sessionSettings = Utils.mergeRecords(teeConfig, teeConfigAPK);
            } else {
                this.sessionSettings = teeConfig;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        bootstrapper = new BsaService(context);
    }

    @Override
    public void release() {
        // teeSession is assigned only here, in getSignedParams and in resetSession, so one of
        // these must run before getTeeMessage, getTaStatus, getProtocolVersion or the bootstrap
        // paths, which dereference it.
        teeSession = TeeSession.getInstance();
    }

    @Override
    public TeeMessage getTeeMessage() throws CmpException {
        // Pairs the service id from the config with the bytes from getRootPaVersion; a null from
        // the TEE session becomes CmpException 5204.
        int serviceVersion = this.sessionSettings.getServiceConfig().getServiceId();
        byte[] deviceId = this.teeSession.getRootPaVersion();
        if (deviceId == null) {
            throw new CmpException("Failed to retrieve device id", 5204);
        } else {
            return new TeeMessage(deviceId, serviceVersion);
        }
    }

    @Override
    public String getServiceName() {
        return Utils.getServiceVersion();
    }

    @Override
    public byte[] getServiceBytes() {
        return sessionSettings.getServiceConfig().getTaId();
    }

    @Override
    public int getTaStatus(byte[] uuid) {
        return teeSession.checkResult(uuid);
    }

    @Override
    public int installBinary(byte[] binary) {
        return SoftTeeAdmin.getInstance()._setUserData(binary);
    }

    @Override
    public int setLogLevel(byte logLevel) {
        // Has no effect and returns -1 for every level.
        return -1;
    }

    @Override
    public byte[] getSignedParams() {
        // Refreshes the singleton itself, so this method needs no earlier call.
        teeSession = TeeSession.getInstance();
        byte[] suid = teeSession.getRootPaVersion();

        if (LogConfig.logEnabled) {
            Log.i(TAG, "suid Hex: " + HexStringHelper.convertBytesToHex(suid));
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Returns the 32-byte SHA-256 of the version bytes; a null there makes digest throw
            // NullPointerException, which is caught so the caller gets an empty array instead.
            return digest.digest(suid);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
        return new byte[0];
    }


    @Override
    public void processNotificationWithInfo(Notification notification, ServiceConfig sessionParameters) throws CmpException {

        if (LogConfig.logEnabled) {
            Log.i(TAG, "Perform enrollment");
        }

        ServiceConfig serviceParameters = this.sessionSettings.getServiceConfig();

        boolean isBootstrapped = true;

        // Bootstrapping runs only when isSupported returns false, with the TEE id set from
        // getRootPaVersion before start is called.
        if (!bootstrapper.isSupported()) {
            SoftTeeAdmin.getInstance().setTeeId(teeSession.getRootPaVersion());

            NotificationHandler iNotification = new NotificationHandler(notification);
            isBootstrapped = bootstrapper.start(iNotification, serviceParameters.getSeUrl(), serviceParameters.getServiceId());
        }

        // When bootstrap is already done, no bootstrap is tried and isBootstrapped stays true, so
        // the enrollment session still runs.
        if (isBootstrapped) {
            runSession(notification, serviceParameters, SpPaRequest.Type.ENROLLMENT);
        }
    }

    @Override
    public void sendNotification(Notification notification) throws CmpException {

        ServiceConfig serviceParameters = this.sessionSettings.getServiceConfig();

        // Unlike processNotificationWithInfo, bootstraps without checking isSupported and runs no
        // session afterwards; a false result from start becomes CmpException 5001.
        SoftTeeAdmin.getInstance().setTeeId(teeSession.getRootPaVersion());

        if (LogConfig.logEnabled) {
            Log.i(TAG, "bootstrap started");
        }

        NotificationHandler iNotification = new NotificationHandler(notification);
        boolean isBootstrapped = bootstrapper.start(iNotification, serviceParameters.getSeUrl(), serviceParameters.getServiceId());

        if (LogConfig.logEnabled) {
            Log.i(TAG, "bootstrap exitted");
        }

        if (!isBootstrapped) {
            throw new CmpException("Error during bootstrap", 5001);
        }
    }

    @Override
    public int getStatus() {
        return bootstrapper.getErrorCode();
    }

    @Override
    public int getApiVersion() {
        return bootstrapper.getVersion();
    }

    @Override
    public void sendNotificationWithData(Notification notification, DataPayload sessionParameters) throws CmpException {
        if (LogConfig.logEnabled) {
            Log.i(TAG, "Perform enrollment");
        }

        // Stores the payload before the ENROLLMENT request is built, since runSession reads it
        // from the field.
        this.payload = sessionParameters.getPayload();

        this.runSession(notification, this.sessionSettings.getServiceConfig(), SpPaRequest.Type.ENROLLMENT);
    }

    @Override
    public void cancelNotification(Notification notification) throws CmpException {
        if (LogConfig.logEnabled) {
            Log.i(TAG, "Perform enrollment");
        }

        // Sends UPDATE with whatever payload an earlier call left in the field.
        this.runSession(notification, this.sessionSettings.getServiceConfig(), SpPaRequest.Type.UPDATE);
    }

    @Override
    public void processNotificationWithData(Notification notification, DataPayload sessionParameters) throws CmpException {
        if (LogConfig.logEnabled) {
            Log.i(TAG, "Perform enrollment");
        }

        this.payload = sessionParameters.getPayload();

        this.runSession(notification, this.sessionSettings.getServiceConfig(), SpPaRequest.Type.UPDATE);
    }

    @Override
    public void processNotification(Notification notification) throws CmpException {
        if (LogConfig.logEnabled) {
            Log.i(TAG, "Perform enrollment");
        }

        // The unenrollment request is built without a payload.
        this.runSession(notification, this.sessionSettings.getServiceConfig(), SpPaRequest.Type.UNENROLLMENT);
    }

    @Override
    public int getProtocolVersion() {
        return teeSession.getStatusCode();
    }

    void resetSession(String appId) {
        // appId is not used; the call only refetches the TeeSession singleton.
        teeSession = TeeSession.getInstance();
    }

    void runSession(Notification notification, ServiceConfig sessionParameters, SpPaRequest.Type requestType) throws CmpException {
        final NotificationHandler handler = new NotificationHandler(notification);

        if (handler == null) {
            throw new IllegalArgumentException("Notification can not be null");
        } else {
            // The busy check and set happen in one locked block, so two concurrent callers cannot
            // both start; the loser gets notifyEnd(5107) and a plain return, not an exception.
            synchronized (this) {
                if (LogConfig.logEnabled) {
                    Log.d(TAG, "Checking if SPPA is busy...");
                }

                if (this.isBusy) {
                    if (LogConfig.logEnabled) {
                        Log.d(TAG, "SPPA is busy.");
                    }

                    handler.notifyEnd(5107);
                    return;
                }

                if (LogConfig.logEnabled) {
                    Log.d(TAG, "SPPA is not busy. Setting isBusy to true");
                }

                this.isBusy = true;
            }
            this.notification = handler;

            try {
                // An IllegalArgumentException from here is not a CmpException, so it skips
                // notifyEnd and reaches the caller directly, while the finally block still clears
                // isBusy.
                this.validateParameters(sessionParameters);
                // Fetches the TeeSession again before buildDeviceInfo, so the device info comes
                // from the current singleton.
                this.resetSession(sessionParameters.getSeUrl());
                DeviceInfo2 deviceInfo = this.teeSession.buildDeviceInfo(this.context);
                // Stays null only for a type outside the three handled ones, and is then passed on
                // unchanged.
                SpPaRequest request = null;

                if (requestType == SpPaRequest.Type.ENROLLMENT) {
                    request = SpPaRequestFactory.createEnrollment(sessionParameters.getServiceId(), deviceInfo, this.payload);
                } else if (requestType == SpPaRequest.Type.UNENROLLMENT) {
                    request = SpPaRequestFactory.createUnenrollment(sessionParameters.getServiceId(), deviceInfo);
                } else if (requestType == SpPaRequest.Type.UPDATE) {
                    request = SpPaRequestFactory.createUpdate(sessionParameters.getServiceId(), deviceInfo, this.payload);
                } else {
                    Log.e(TAG, "This should never executed");
                }

                // Clears any stop request left over before this session connects, so only a stop
                // requested during this run aborts it.
                synchronized (this.stopSessionLock) {
                    this.stopSessionFlag = false;
                }

                this.connectAndProcess(this.notification, sessionParameters, request);
            } catch (CmpException e) {
                int errorCode = e.getErrorCode();

                // For codes 5003, 5001, 5006 or 1105, the TEE session is reset only when the
                // bootstrap status is 2 and the TA status is 0. Example: 5006 with bootstrap
                // status 2 and getTaStatus 0 triggers teeSession.reset(); the same code with
                // status 1 does not.
                if ((errorCode == 5003 ||
                        errorCode == 5001 ||
                        errorCode == 5006 ||
                        errorCode == 1105 ) &&
                        SoftTeeAdmin.getInstance()._bootstrapStatus() == 2) {
                    if (isDeviceRegistered()) {
                        teeSession.reset();
                    }
                }

                if (LogConfig.logEnabled) {
                    Log.e(TAG, "Error encountered: " + errorCode, e);
                }

                // The caller is told twice: the code goes to notifyEnd and is then rethrown inside
                // a new CmpException.
                this.notification.notifyEnd(errorCode);
                throw new CmpException("startSession operation failed", errorCode);
            } finally {
                // Cancels any pending stop so it cannot fire after this session ends; isBusy is
                // cleared after that, under the same lock that set it.
                this.sessionStopper.cancel();
                synchronized (this) {
                    if (LogConfig.logEnabled) {
                        Log.d(TAG, "SPPA session finished. Setting isBusy to false");
                    }

                    this.isBusy = false;
                }
            }

        }
    }

    private boolean isDeviceRegistered() {
        byte[] taId = this.getServiceBytes();
        // A null TA id counts as not registered, and only a status of exactly 0 counts as
        // registered.
        return taId != null && this.getTaStatus(taId) == 0;
    }

    @Override
    public void setContextId(long delay) {
        // Stop requests are ignored unless a session is running; SessionStopper also drops repeat
        // requests while one is still scheduled.
        synchronized (this) {
            if (!this.isBusy) {
                if (LogConfig.logEnabled) {
                    Log.d(TAG, "SpPa is not running. Stop session request failed.");
                }

                return;
            }
        }

        if (LogConfig.logEnabled) {
            Log.d(TAG, "Scheduling session stop for " + delay + "ms");
        }

        this.sessionStopper.schedule(delay);
    }

    private void processResponse(SpPaResponse response, ServiceConfig clientConfig, TeeMessage teeMessage) throws CmpException {
        if (LogConfig.logEnabled) {
            Log.d(TAG, "processSpPaResponse started...");
            Log.i(TAG, "Perform loop");
        }
        // A non-zero session id ends processing silently, with no exception, so connectAndProcess
        // then reports success with notifyEnd(0).
        long result = teeSession.getSessionId();
        if (result != 0) {
            if (LogConfig.logEnabled) {
                Log.e(TAG, "Error encountered during InitializeContext nResult: " + result);
            }
            return;
        }
        teeSession.getMemoryFree();
        teeSession.setCounter(0);
        if (result != 0L) {
            if (LogConfig.logEnabled) {
                Log.e(TAG, "Error encountered during OpenSession nResult: " + result);
            }
            return;
        }
        boolean bRunning = true;
        SpPaRequest request = null;
        // The loop continues while the server status is 0, processTsmRequest has returned a
        // request, and the server has not sent FINISHED.
        while (response.getStatus() == 0 && bRunning && response.getTsmRequest().getTsmCmd() != TsmRequest.TsmCommand.FINISHED) {
            //SPPA Stop session checker
            synchronized (this.stopSessionLock) {
                if (LogConfig.logEnabled) {
                    Log.d(TAG, "stopSessionFlag:" + this.stopSessionFlag);
                }
                if (this.stopSessionFlag) {
                    if (LogConfig.logEnabled) {
                        Log.d(TAG, "Stopping session");
                    }
                    throw new CmpException("Session was stopped", 5101);
                }
            }

            // Passing the previous request lets processTsmRequest return it again when the command
            // processor yields nothing, so that request is re-sent.
            request = processTsmRequest(response, request, response.getSir());

            if (request == null) {
                bRunning = false;
                continue;
            }

            try {
                response = SpPaConnector.sendRequest(request, clientConfig, teeMessage);
            } catch (CmpException qsee) {
                if (LogConfig.logEnabled) {
                    Log.d(TAG, "processSpPaResponse: throws exception");
                }

                // On a send failure, connect and then disconnect run before the original exception
                // is rethrown unchanged.
                teeSession.connect();

                teeSession.disconnect();

                Log.d(TAG, "Throwing SpPaException");
                throw qsee;
            }

        }
        teeSession.connect();
        teeSession.disconnect();
        // A non-zero server status ends the session with that status as the error code.
        if (response.getStatus() != 0) {
            throw new CmpException("Response server is not okay", response.getStatus());
        }
    }

    private SpPaRequest processTsmRequest(SpPaResponse response, SpPaRequest request, long sir) throws CmpException {
        if (LogConfig.logEnabled) {
            Log.i(TAG, "Perform processTsmRequest");
        }

        TsmRequest tsmRequest = response.getTsmRequest();

        // A response without a TSM request fails with 5108; FINISHED sends the FINISHED progress
        // and returns null, which stops the loop.
        if (tsmRequest == null) {
            throw new CmpException("Tsm request can not be null", 5108);
        } else if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.FINISHED)) {
            notification.notifyProgress(ProgressState.FINISHED);
            return null;
        } else {
            SpPaRequest spPaRequest = TsmCommandProcessor.process(tsmRequest, teeSession, response, sir, response.getServiceVersion(), this.notification);
            return spPaRequest != null ? spPaRequest : request;
        }
    }

    private void connectAndProcess(Notification notification, ServiceConfig sessionParameters, SpPaRequest request) throws CmpException {
        notification.notifyProgress(ProgressState.CONNECTING_SM);

        // Built once and reused for the first send and for every later send inside
        // processResponse.
        TeeMessage teeMessage = getTeeMessage();
        SpPaResponse response = SpPaConnector.sendRequest(request, sessionParameters, teeMessage);
        this.processResponse(response, sessionParameters, teeMessage);
        // Reached only when the first send and processResponse complete without throwing.
        notification.notifyEnd(0);
    }

    private void validateParameters(ServiceConfig sessionParameters) {
        if (sessionParameters == null) {
            throw new IllegalArgumentException("SessionParameters can not be null");
        } else if (sessionParameters.getSeUrl() != null && sessionParameters.getTsmUrl() != null) {
        } else {
            throw new IllegalArgumentException("Service Enabler and Tsm urls can not be null");
        }
    }

    /**
     * Turns each callback into a Message on the main looper, so the wrapped Notification is called
     * on the main thread whatever thread the session runs on. Any message whose what is not 101 is
     * treated as progress.
     */
    private class NotificationHandler implements Handler.Callback, Notification {
        private static final String TAG = "InternalNotification";
        private static final int MSG_END = 101;
        private static final int MSG_PROGRESS = 102;
        private final transient Handler handler;
        private final transient Notification delegate;

        public NotificationHandler(Notification notification) {
            // The looper comes from AndroidContextResolver, not from the Context held by the outer
            // class.
            this.handler = new Handler(AndroidContextResolver.getContext().getMainLooper(), this);
            this.delegate = notification;
        }

        @Override
        public void notifyEnd(int returnCode) {
            if (LogConfig.logEnabled) {
                Log.d(TAG, "Received notifyEnd: " + returnCode);
            }

            Message message = new Message();
            // 101 matches MSG_END, and handleMessage dispatches on this value.
            message.what = 101;
            message.arg1 = returnCode;
            this.handler.sendMessage(message);
        }

        @Override
        public void notifyProgress(ProgressState progress) {
            if (LogConfig.logEnabled) {
                Log.d(TAG, "Received notifyProgress: " + progress);
            }

            Message message = new Message();
            // 102 matches MSG_PROGRESS; handleMessage casts obj back to ProgressState.
            message.what = 102;
            message.obj = progress;
            this.handler.sendMessage(message);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (LogConfig.logEnabled) {
                Log.d(TAG, "Handling message:" + msg.what + " Thread:" + Thread.currentThread().getName());
            }

            if (msg.what == 101) {
                int returnCode = msg.arg1;
                Log.d(TAG, "Return code:" + msg.arg1);
                this.delegate.notifyEnd(returnCode);
            } else {
                if (LogConfig.logEnabled) {
                    Log.d(TAG, "Progress:" + msg.obj);
                }

                ProgressState progress = (ProgressState) msg.obj;
                this.delegate.notifyProgress(progress);
            }

            return true;
        }
    }

    /**
     * Holds at most one pending stop: schedule does nothing while scheduled is true, and cancel
     * clears it. Both methods lock on this object.
     */
    class SessionStopper {
        final transient SppaTsmService owner = SppaTsmService.this;
        transient boolean scheduled = false;
        private transient ScheduledThreadPoolExecutor executor;

        private SessionStopper() {
        }

        synchronized void schedule(long timeout) {
            if (LogConfig.logEnabled) {
                Log.d(TAG, "triggered?" + this.scheduled);
            }

            if (!this.scheduled) {
                // Each schedule creates a fresh single-thread executor, delayed by the given
                // number of milliseconds.
                this.executor = new ScheduledThreadPoolExecutor(1);
                this.executor.schedule(new StopSessionTask(this), timeout, TimeUnit.MILLISECONDS);
                this.scheduled = true;
            }
        }

        synchronized void cancel() {
            if (this.scheduled) {
                // shutdownNow drops the task if it is still waiting for its delay and interrupts
                // it if it is already running.
                this.executor.shutdownNow();
                this.scheduled = false;
            }
        }
    }
}
