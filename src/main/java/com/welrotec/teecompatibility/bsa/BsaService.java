/*
 * Runs a bootstrap session against a provisioning server. runSession uses a busy flag to refuse
 * overlapping sessions, builds a bootstrap request from device details and sends it.
 * runExchangeLoop then keeps answering server commands until the server status is nonzero, a
 * finished command arrives, or a stop is requested. Commands are handled by processTsmRequest,
 * which delegates to KpsCommandProcessor and the Bootstrapper. scheduleStop arms a one-shot timer
 * through StopTimer, and the loop checks stopRequested before each step.
 */
package com.welrotec.teecompatibility.bsa;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.welrotec.teecompatibility.bsa.protocol.BsaRequest;
import com.welrotec.teecompatibility.bsa.protocol.BsaRequestFactory;
import com.welrotec.teecompatibility.bsa.protocol.BsaResponse;
import com.welrotec.teecompatibility.bsa.protocol.DeviceInfo2;
import com.welrotec.teecompatibility.bsa.protocol.KpsRequest;
import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Service providing access to SoftTEE BootStrap activity
 *
 */
public class BsaService implements SessionHandler {
    private static final String TAG = "BsaService";
    private static final String OS_NAME = "android";
    /**
     * True while a session runs. It is read and written only under busyLock, so runSession and
     * scheduleStop see one consistent value.
     */
    private transient Boolean busy = false;
    private final transient Object busyLock = new Object();
    /**
     * The initial bootstrap request, stored by processRequest so the exchange loop starts from it.
     */
    private transient BsaRequest firstRequest;
    transient Boolean stopRequested = false;
    /** Guards stopRequested: the flag's boxed value changes, so it is no lock of its own. */
    final transient Object stopRequestedLock = new Object();
    /**
     * Starts true and is only read, by processRequest, which fails with the not-connected code
     * when it is false.
     */
    private transient boolean connected = true;

    private final transient Context context;

    final transient StopTimer stopTimer = new StopTimer();

    /**
     * Set at the start of each session. processTsmRequest uses it for progress callbacks.
     */
    private transient Notification notification;

    public BsaService(Context ctxt) {
        super();
        this.context = ctxt;
    }


    @Override
    public boolean start(Notification notification, String url, int timeout) {
        if (LogConfig.logEnabled) {
            Log.i(TAG, "Perform bootstrap");
        }
        return runSession(notification, new ConnectionTarget(url, timeout));
    }

    @Override
    public boolean isSupported() {
        boolean isBootstrapDone = false;
        int bootstrapStatus = SoftTeeAdmin.getInstance()._checkTeeStatus();
        // A status of -1 (all bits set) is thrown as a RuntimeException instead of returning
        // false. A status of 0 means bootstrap is done, and any other value means it is not done.
        if (bootstrapStatus == 0xffffffff) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "Bootstrap failed during checking bootstrap status");
            }
            throw new RuntimeException("Tamper detected during method call");
        } else if (bootstrapStatus == 0) {
            isBootstrapDone = true;
        }

        if (LogConfig.logEnabled) {
            if (isBootstrapDone) {
                Log.i(TAG, "Bootstrap is already done");
            } else {
                Log.i(TAG, "Bootstrap is not done yet");
            }
        }
        return isBootstrapDone;
    }

    @Override
    public int getErrorCode() {
        // Returns the raw status unchanged. Only the values 0 to 3 are logged; any other value
        // passes through silently.
        int bootstrapStatus = SoftTeeAdmin.getInstance()._bootstrapStatus();
        if (LogConfig.logEnabled) {
            if (bootstrapStatus == 0) {
                Log.i(TAG, "Bootstrap is not done yet");
            } else if (bootstrapStatus == 1) {
                Log.i(TAG, "Bootstrap is needed for Key rotation");
            } else if (bootstrapStatus == 2) {
                Log.i(TAG, "Bootstrap is already done");
            } else if (bootstrapStatus == 3) {
                Log.i(TAG, "Bootstrap is needed for Key rotation jump");
            }
        }
        return bootstrapStatus;
    }

    @Override
    public int getVersion() {
        return SoftTeeAdmin.getInstance()._preInstallation();
    }

    public CallerInfo createTeeCommand(int timeout) {
        byte[] teeId = SoftTeeAdmin.getInstance().getTeeId();

        return new CallerInfo(teeId, timeout);
    }

    /**
     * Request that the session is stopped.
     */
    void scheduleStop(long timeout) {
        // Arms the timer only while busy, under the same lock runSession holds when it cancels the
        // timer and clears busy. A stop is therefore either cancelled by that finally block or
        // refused afterwards.
        synchronized (busyLock) {
            if (!busy) {
                if (LogConfig.logEnabled) {
                    Log.d(TAG, "BSA is not running. Stop session request failed.");
                }
                return;
            }
            if (LogConfig.logEnabled) {
                Log.d(TAG, "Scheduling session stop for " + timeout + "ms");
            }
            stopTimer.schedule(timeout);
        }
    }

    /**
     * Run provisioning session
     * @param notification notification handler
     * @param target session connection parameters
     * @return true if the session completed
     */
    boolean runSession(Notification notification, ConnectionTarget target) {
        boolean result = false;
        synchronized (busyLock) {
            if (LogConfig.logEnabled) {
                Log.d(TAG, "Checking if BSA is busy...");
            }


            // A second caller is rejected with the busy code through its own notification and gets
            // false, without touching the running session.
            if (busy) {
                if (LogConfig.logEnabled) {
                    Log.d(TAG, "BSA is busy.");
                }
                notification.notifyEnd(BsaErrorCodes.ERROR_5107_BSA_BUSY);
                return false;
            } else {
                if (LogConfig.logEnabled) {
                    Log.d(TAG, "BSA is not busy. Setting isBusy to true");
                }
                busy = true;
            }
        }
        try {
            // This check comes after busy is set. The finally block still clears busy, so an
            // IllegalArgumentException here or in validateParams leaves the service able to start
            // again.
            if (notification == null) {
                throw new IllegalArgumentException("Notification can not be null");
            }
            this.notification = notification;
            validateParams(target);

            DeviceInfo2 deviceInfo = buildDeviceInfo(this.context);

            BsaRequest request = BsaRequestFactory.createBootstrapRequest(target.getTimeout(), deviceInfo);
            // A stop flag left set by an earlier session would otherwise abort this one at the
            // first loop check.
            synchronized (stopRequestedLock) {
                // Reinitialize stopSessionFlag for new Bootstrap session
                stopRequested = false;
            }

            processRequest(notification, target, request);
            result = true;

        } catch (BsaException e) {
            // Both server statuses and processing failures arrive here as BsaException. The code
            // is forwarded to notifyEnd, and the method returns false.
            int errorCode = e.getErrorCode();
            if (LogConfig.logEnabled) {
                Log.e(TAG, "Error encountered: " + errorCode, e);
            }
            notification.notifyEnd(errorCode);
        } finally {
            // Runs on every exit, including runtime exceptions, so a pending stop timer is shut
            // down and the next session can start.
            synchronized (busyLock) {
                stopTimer.cancel();
                if (LogConfig.logEnabled) {
                    Log.d(TAG, "BSA session finished. Setting isBusy to false");
                }
                busy = false;
            }
        }
        return result;
    }

    private DeviceInfo2 buildDeviceInfo(final Object context) {
        DeviceInfo2 deviceInfo = new DeviceInfo2();
        deviceInfo.setAbi(Build.CPU_ABI);
        deviceInfo.setOsVer(Build.VERSION.RELEASE);
        deviceInfo.setOs(OS_NAME);
        deviceInfo.setTeeId(SoftTeeAdmin.getInstance().getTeeId());

        return deviceInfo;
    }

    private void validateParams(ConnectionTarget target) {
        if (target == null) {
            throw new IllegalArgumentException("SessionParameters can not be null");
        }
        if (target.getUrl() == null) {
            throw new IllegalArgumentException("KPS url can not be null");
        }
    }

    private void processRequest(Notification notification, ConnectionTarget target, BsaRequest request) throws BsaException {
        if (!connected) {
            throw new BsaException("Connection to the SoftTEE service has not been established", BsaErrorCodes.ERROR_5201_NOT_CONNECTED);
        }
        notification.notifyProgress(ProgressState.CONNECTING_KPS);
        // The same caller info, holding the TEE id and the timeout, is sent with every request in
        // the session.
        CallerInfo callerInfo = this.createTeeCommand(target.getTimeout());
        firstRequest = request;
        BsaResponse response = BsaConnection.send(request, target, callerInfo);

        runExchangeLoop(response, target, callerInfo);

        notification.notifyProgress(ProgressState.FINISHED_BOOTSTRAP);
    }

    private void runExchangeLoop(BsaResponse response, ConnectionTarget target, CallerInfo callerInfo) throws BsaException {
        if (LogConfig.logEnabled) {
            Log.i(TAG, "Perform loop");
        }
        BsaRequest request = firstRequest;
        boolean continueTransaction = true;

        // Loops while the last response status is 0. Each turn checks the stop flag, computes the
        // next request, then sends it.
        while (response.getStatus() == 0 && continueTransaction) {

            synchronized (stopRequestedLock) {

                if (LogConfig.logEnabled) {
                    Log.d(TAG, "stopSessionFlag:" + stopRequested);
                }
                if (stopRequested) {
                    if (LogConfig.logEnabled) {
                        Log.d(TAG, "Stopping session");
                    }
                    // Propagates to runSession, which reports the stopped code through notifyEnd.
                    throw new BsaException("Session was stopped", BsaErrorCodes.ERROR_5101_SESSION_STOPPED);
                }
            }

            request = processTsmRequest(response, request, response.getSir());

            // A null request means the finished command was handled, so the loop exits without
            // sending anything more.
            if (request == null) {
                continueTransaction = false;
                continue;
            } else if (response.getKpsRequest().getKpsCmd() == KpsRequest.KpsCommand.FINISHED) {
                continueTransaction = false;
                continue;
            }
            response = BsaConnection.send(request, target, callerInfo);
        }
        // A nonzero server status becomes the error code itself. For example, status 7 ends the
        // loop and reaches notifyEnd as 7.
        if (response.getStatus() != 0) {
            throw new BsaException("Response server is not okay", response.getStatus());
        }
    }

    private BsaRequest processTsmRequest(BsaResponse response, BsaRequest request, long sessionId) throws BsaException {
        if (LogConfig.logEnabled) {
            Log.i(TAG, "Perform processTsmRequest");
        }
        KpsRequest tsmReq = response.getKpsRequest();
        // A response without a command fails with the missing-request code.
        if (tsmReq == null) {
            throw new BsaException("Tsm request can not be null", BsaErrorCodes.ERROR_5108_TSM_REQUEST_NULL);
        }
        short versionProtocol = BsaConnection.getProtocolVersion();
        if (LogConfig.logEnabled) {
            Log.d("TEE.Java", "Protocol version is : " + versionProtocol);
        }
        // On FINISHED the binaries are processed and bootstrapped as for BINARY, but null is
        // returned, so the resulting continue request is never sent.
        if (tsmReq.getKpsCmd().equals(KpsRequest.KpsCommand.FINISHED)) {
            Bootstrapper bootstrapper = Bootstrapper.getInstance();
            request = KpsCommandProcessor.processBinaryRequest(notification, sessionId, bootstrapper, tsmReq, versionProtocol);
            notification.notifyProgress(ProgressState.FINISHED);
            return null;
        } else if (tsmReq.getKpsCmd().equals(KpsRequest.KpsCommand.RETRY)) {
            // After sleeping, the unchanged request is returned and the loop resends it. On the
            // first turn that is the original bootstrap request.
            KpsCommandProcessor.waitForRetry(response);
        } else if (tsmReq.getKpsCmd().equals(KpsRequest.KpsCommand.BINARY)) {
            Bootstrapper bootstrapper = Bootstrapper.getInstance();
            // Yields a continue request carrying the session id from the response and the
            // bootstrap result.
            request = KpsCommandProcessor.processBinaryRequest(notification, sessionId, bootstrapper, tsmReq, versionProtocol);
        }
        // Any other command returns the current request unchanged, so it is sent again.
        return request;
    }


    /**
     * Schedules stopping of the current bootstrap session.
     *
     */
    class StopTimer {

        /**
         * A fresh single-thread scheduler is created each time the timer is armed, and cancel
         * shuts it down.
         */
        private transient ScheduledThreadPoolExecutor executor;
        /**
         * Set when armed and cleared only by cancel. While it is set, further schedule calls are
         * ignored, so a 1000 ms stop followed by a 10 ms stop still fires after 1000 ms.
         */
        transient boolean scheduled = false;
        final transient BsaService service = BsaService.this;

        private StopTimer() {
        }

        synchronized void schedule(long timeout) {
            if (LogConfig.logEnabled) {
                Log.d(TAG, "triggered?" + scheduled);
            }

            if (scheduled) {
                return;
            }
            executor = new ScheduledThreadPoolExecutor(1);
            executor.schedule(new SessionStopper(this), timeout, TimeUnit.MILLISECONDS);
            this.scheduled = true;
        }

        synchronized void cancel() {
            if (!scheduled) {
                return;
            }
            // shutdownNow discards the pending stopper, or interrupts it if it is already running.
            executor.shutdownNow();
            this.scheduled = false;
        }
    }
}
