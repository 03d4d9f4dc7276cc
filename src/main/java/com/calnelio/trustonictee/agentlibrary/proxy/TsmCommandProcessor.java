package com.calnelio.trustonictee.agentlibrary.proxy;

import android.os.RemoteException;
import android.util.Log;

import com.c.b.e.c.BasicStatus;
import com.c.b.e.c.InvokeResult;
import com.cmp.core.engine.model.CmpError;
import com.rootpa.client.service.model.RootPaService;
import com.rootpa.client.service.model.SpId;
import com.rootpa.client.service.model.StructureReceiver;
import com.rootpa.client.service.model.TeeBridge;
import com.calnelio.tee.agentlibrary.Binary;
import com.calnelio.tee.agentlibrary.CmpCommand;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.calnelio.tee.agentlibrary.util.SystemInfo;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.CmpResponseMapper;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaRequestFactory;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpPaResponse;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.SpStructure;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.TsmRequest;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.Trustlet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Processes TSM commands using the RootPA service and the binary storage.
 */
final class TsmCommandProcessor {

    private static final String TAG = "TsmCommandProcessor";
    /**
     * 1000 × 60 × 1 = 60000 ms. This is the polling limit in waitForProvisioning, while
     * executeCmpCmds uses its own one-minute literal.
     */
    private static final int PROVISIONING_TIMEOUT_MS = (1000 * 60 * 1); // 1 minute
    private static transient StorageManager storage;

    // Class cannot be initialized
    private TsmCommandProcessor() {
    }

    /**
     * Handles TSM Requests based on the given TSM command
     *
     * @param tsmRequest The TSM request to be processed
     * @param additionalParams Additional parameters
     * @return SpPaRequest object
     * @throws CmpException Thrown if an error occurs
     */
    public static SpPaRequest process(final TsmRequest tsmRequest, final Object... additionalParams) throws CmpException {
        // Refreshed on every call because saveBinaries and saveTrustletBinary read this static
        // field rather than a parameter.
        storage = StorageManager.getInstance();

        // At least one additional parameter is required, because index 0 is read without a length
        // check and is the only place the RootPA service is taken from for REQUEST_SP_STRUCTURE.
        RootPaService rootPaService = null;
        Notification progressNotification = null;
        long sessionId = 0;
        String version = null;

        // Set the RootPA service if present
        if (additionalParams[0] instanceof RootPaService) {
            rootPaService = (RootPaService) additionalParams[0];
        }

        // Process 'RETRY'
        if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.RETRY)) {

            // Set 'SpPaResponse' if present
            SpPaResponse spPaResponse = null;
            // RETRY requires at least two parameters, with the last SpPaResponse at index 1.
            // Without one, spPaResponse stays null and waitBeforeRetry dereferences it.
            if (additionalParams[1] instanceof SpPaResponse) {
                spPaResponse = (SpPaResponse) additionalParams[1];
            }

            try {
                // Exception will occur if the delay is interrupted
                waitBeforeRetry(spPaResponse);

                // No request is sent to the TSM for a retry
                return null;
            } catch (CmpException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

        // Process 'REQUEST_SP_STRUCTURE'
        if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.REQUEST_SP_STRUCTURE)) {
            // Set parameters if present
            for (int i = 1; i < additionalParams.length; i++) {
                // The scan starts at index 1 because index 0 is reserved for the RootPA service.
                // When a type repeats, the last occurrence wins.
                if (additionalParams[i] instanceof Long) {
                    sessionId = (Long) additionalParams[i];
                } else if (additionalParams[i] instanceof String) {
                    version = (String) additionalParams[i];
                }
            }

            try {
                return requestSpStructure(rootPaService, sessionId, version, tsmRequest);
            } catch (CmpException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

        // Process 'REQUEST_SP_REGISTER'
        if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.REQUEST_SP_REGISTER)) {
            // Set parameters if present
            for (int i = 1; i < additionalParams.length; i++) {
                // Set the RootPA service if present
                if (additionalParams[i] instanceof RootPaService) {
                    // A RootPaService later in the list replaces the one taken from index 0.
                    rootPaService = (RootPaService) additionalParams[i];
                } else if (additionalParams[i] instanceof Long) {
                    sessionId = (Long) additionalParams[i];
                }
            }

            try {
                return registerSp(rootPaService, sessionId, tsmRequest);
            } catch (CmpException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

        if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.CMP_CMD)) {

            // Set parameters if present
            for (int i = 1; i < additionalParams.length; i++) {
                // Set progress notification object if present
                if (additionalParams[i] instanceof Notification) {
                    progressNotification = (Notification) additionalParams[i];
                } else if (additionalParams[i] instanceof RootPaService) {
                    rootPaService = (RootPaService) additionalParams[i];
                } else if (additionalParams[i] instanceof Long) {
                    sessionId = (Long) additionalParams[i];
                }
            }

            try {
                return executeCmpCmds(progressNotification, rootPaService, sessionId, tsmRequest);
            } catch (CmpException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

        // Process 'BINARY' command
        if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.BINARY)) {
            // Set parameters if present
            for (int i = 1; i < additionalParams.length; i++) {
                // Set progress notification object if present
                if (additionalParams[i] instanceof Notification) {
                    progressNotification = (Notification) additionalParams[i];
                } else if (additionalParams[i] instanceof Long) {
                    sessionId = (Long) additionalParams[i];
                }
            }

            try {
                return saveBinaries(progressNotification, sessionId, tsmRequest);
            } catch (CmpException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

        // An unmatched command returns null, the same value RETRY returns.
        return null;
    }

    /**
     * Waits for a certain period of time before going to the next retry attempt
     * @param spPaResponse Last response received from the plug-in
     * @throws CmpException Thrown if the delay is interrupted
     */
    private static void waitBeforeRetry(final SpPaResponse spPaResponse) throws CmpException {
        try {
            if (LogConfig.logEnabled) {
                Log.i(TAG, "Waiting for "
                        + spPaResponse.getTsmRequest().getNextRetry()
                        + " ms before next retry");
            }

            // Waits for the nextRetry value carried by the last response, in milliseconds. A
            // negative value makes Thread.sleep throw IllegalArgumentException.
            Thread.sleep(spPaResponse.getTsmRequest().getNextRetry());
        } catch (InterruptedException ex) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "Delay interrupted", ex);
            }

            // Interruption is reported to the caller as CmpException 5104, the same code
            // waitForProvisioning uses.
            throw new CmpException("Delay interrupted", 5104);
        }
    }

    /**
     * Returns an 'SpPaRequest' object with the SP structure and its TA structures
     *
     * @param sp The RootPA service
     * @param sessionId The session Id
     * @param serviceVersion The service version, may be null
     * @param tsmRequest The TSM request
     * @return 'SpPaRequest' object
     */
    private static SpPaRequest requestSpStructure(
            final RootPaService sp, final long sessionId, final String serviceVersion, final TsmRequest tsmRequest)
            throws CmpException {
        int errorCode;
        StructureReceiver spStructureCallback = new StructureReceiver();
        try {
            // Set the SpId
            int spId = tsmRequest.getSpID();
            // The SpId is recorded before the remote call, so it stays set even if the call
            // throws.
            Utils.setSpId(spId);

            errorCode = sp
                    .requestSpStructure(new SpId(spId),
                            spStructureCallback)
                    .getCode();

            // The version is only updated when the remote call returned, whatever code it gave,
            // and only when it differs from the cached one.
            if (serviceVersion != null) {
                final String currentServiceVersion = Utils.getServiceVersion();
                if (currentServiceVersion == null || !serviceVersion.equals(currentServiceVersion)) {
                    Utils.setServiceVersion(serviceVersion, false);
                }
            }

        } catch (RemoteException ex) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "Failed to perform REQUEST_SP_STRUCTURE", ex);
            }

            // The structure is still built and sent with 3001, from whatever the callback holds.
            errorCode = 3001;
        }

        SpStructure spStructure =
                new SpStructure(spStructureCallback.getSpState(),
                        tsmRequest.getSpID());

        // Construct TaStructures
        for (TeeBridge structure : spStructureCallback.getTaStructures()) {
            spStructure.addTaStructure(toTaStructure(structure));
        }

        return SpPaRequestFactory.createContinueWithStructureRequest(sessionId,
                spStructure, errorCode);
    }

    /**
     * Returns the TA structure
     *
     * @param taStructure The TA structure received from the RootPA service
     * @return Trustlet object
     */
    private static Trustlet toTaStructure(final TeeBridge taStructure) {
        final BasicStatus basicStatus = taStructure.getState().getBasicStatus();
        // Dropping the dashes leaves 32 hex digits, which become the 16 bytes Trustlet takes. For
        // example, 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
        final String uuid = taStructure.getUuid().toString().replaceAll("-", "");

        if (LogConfig.logEnabled) {
            Log.i(TAG, "uuid:" + taStructure);
            Log.i(TAG, "uuid(no spaces):" + uuid);
        }

        final byte[] uuidAsByteArray = HexStringHelper.hexaToBytes(uuid);

        return new Trustlet(basicStatus, uuidAsByteArray);
    }

    /**
     * Register SP
     *
     * @param rootPaService The RootPA service
     * @param sessionId The session ID
     * @return SpPaRequest object
     */
    static SpPaRequest registerSp(final RootPaService rootPaService,
                                  final long sessionId, final TsmRequest tsmRequest) throws CmpException {
        int errorCode;
        if (LogConfig.logEnabled) {
            Log.i(TAG, "Perform provisionSP. Registering to provisioning updates");
        }
        try {
            // Listening starts before provisionSp so a completion reported while the call is still
            // running can be seen. The finally block stops listening on every path, including a
            // CmpException timeout thrown by waitForProvisioning.
            ProvisioningMonitor.INSTANCE.startListening();

            // Invoke provisioning command, once more if the first attempt returns 4
            final SpId sp = new SpId(tsmRequest.getSpID());
            InvokeResult spResult = rootPaService.provisionSp(SystemInfo.getProcessUid(), sp);
            // Result code 4 is retried exactly once, and the second result is used whatever it is.
            if (spResult.getCode() == 4) {
                spResult = rootPaService.provisionSp(SystemInfo.getProcessUid(), sp);
            }

            errorCode = spResult.getCode();

            // If the command succeeded, wait for the provisioning callback
            if (spResult.isSuccess()) {
                // On success the remote code is replaced by the callback outcome: 0 unless the
                // monitor reports FAILED, in which case the monitor's own error code is returned.
                errorCode = waitForProvisioning();
            }
        } catch (RemoteException e) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "Failed to perform REQUEST_SP_REGISTER", e);
            }
            errorCode = 3002;
        } finally {
            if (LogConfig.logEnabled) {
                Log.i(TAG, "Provisioning command done. "
                        + "Setting 'provisioningDone' to false and "
                        + "unregistering from provisioning updates");
            }
            ProvisioningMonitor.INSTANCE.stopListening();
        }
        return SpPaRequestFactory.createContinueRequest(sessionId,
                errorCode);
    }

    /**
     * Wait for the provisioning callback
     *
     * @return errorCode
     * @throws CmpException thrown if provisioning thread is interrupted or timed-out
     */
    private static int waitForProvisioning() throws CmpException {
        int errorCode = 0;
        int delay = 0;
        if (LogConfig.logEnabled) {
            Log.i(TAG, "Provisioning started");
            Log.i(TAG, "Is provisioning done? " + ProvisioningMonitor.INSTANCE.getFinished());
        }
        // Continue checking for acknowledgment from RootPa
        try {
            while (!ProvisioningMonitor.INSTANCE.getFinished()) {
                if (LogConfig.logEnabled) {
                    Log.i(TAG, "Provisioning not yet done. "
                            + "Waiting for 0.5 seconds. Elapsed time(ms):" + delay);
                }
                Thread.sleep(500);
                delay += 500;
                // The check runs only after a sleep, so the limit trips on the 121st sleep (121 ×
                // 500 = 60500 > 60000), about 60.5 seconds in, and a finish that lands during that
                // last sleep is still reported as a timeout.
                if (delay > PROVISIONING_TIMEOUT_MS) {
                    throw new CmpException("Provisioning timeout",
                            5203);
                }
            }
            if (LogConfig.logEnabled) {
                Log.i(TAG, "Provisioning Done. Successful?" + ProvisioningMonitor.INSTANCE.getResult());
            }

            // Any result other than FAILED leaves errorCode at 0.
            if (ProvisioningMonitor.INSTANCE.getResult()
                    == ProvisioningMonitor.ProvisioningResult.FAILED) {
                errorCode = ProvisioningMonitor.INSTANCE.getErrorCode();
            }
        } catch (InterruptedException ex) {
            // CMP Command execution has been interrupted
            throw new CmpException("CMP Command execution interrupted",
                    5104);
        }

        return errorCode;
    }

    /**
     * Save Binaries
     *
     * @param progressNotification Progress notification
     * @param sessionId The session ID
     * @param tsmRequest The TSM request
     * @return SpPaRequest object
     */
    private static SpPaRequest saveBinaries(final Notification progressNotification,
                                            final long sessionId, final TsmRequest tsmRequest)
            throws CmpException {
        // A trustlet save only sets errorCode on failure, so an earlier 3004 is kept after a later
        // success. Perso saves only ever set 3004, and binaries of any other type are skipped
        // after the notification.
        int errorCode = 0;
        // Loop through the binaries
        binaryLoop:
        for (final Binary binary : tsmRequest.getBinaries()) {
            // Notify ProgressState.DOWNLOADING_SM_BINS
            progressNotification.notifyProgress(ProgressState.DOWNLOADING_SM_BINS);

            final byte[] binaryData = binary.getData();

            // Check if binary is a TrustLet or Perso Data binary
            // then perform the appropriate action

            // For TrustLet
            if (binary.getType().equals(Binary.Type.TRUSTLET_BINARY)) {
                if (storage != null) {
                    final int trustletResult = saveTrustletBinary(binary, binaryData);
                    if (trustletResult == 0) {
                        // After a successful save, the cached version is written again with true.
                        // A failed save clears it instead.
                        Utils.setServiceVersion(Utils.getServiceVersion(), true);
                    } else {
                        errorCode = trustletResult;
                        Utils.clearCachedServiceVersion();
                    }
                } else {
                    if (LogConfig.logEnabled) {
                        Log.i(TAG, "Storage service is unavailable");
                    }
                    errorCode = 3004;
                    // Break out the loop and go straight to providing acknowledgement to TSM
                    break binaryLoop;
                }
            } else if (binary.getType().equals(Binary.Type.PERSO_DATA)) {
                if (storage != null) {
                    try {
                        if (LogConfig.logEnabled) {
                            Log.i(TAG, "Save perso binary");
                        }
                        // Binary data is null, assume it is a delete operation
                        if (binaryData == null) {
                            if (LogConfig.logEnabled) {
                                Log.w(TAG, "Remove perso binary");
                            }
                            storage.delete(bytesToUuid(binary.getUuid()));
                        } else {
                            storage.storeChunk(bytesToUuid(binary.getUuid()), binary.getPid(), binaryData);
                        }
                    } catch (StorageException ex) {
                        if (LogConfig.logEnabled) {
                            Log.w(TAG, "Failed to perform BINARY", ex);
                        }
                        errorCode = 3004;
                    }
                } else {
                    if (LogConfig.logEnabled) {
                        Log.i(TAG, "Storage service is unavailable");
                    }
                    errorCode = 3004;
                    // Break out the loop and go straight to providing acknowledgement to TSM
                    break binaryLoop;
                }
            }
        }

        // Provide acknowledgement to TSM
        return SpPaRequestFactory.createContinueRequest(sessionId,
                errorCode);
    }

    /**
     * Save Trustlet Binary
     *
     * @param binary The binary object
     * @param binaryData The actual trustlet binary in byte array
     * @return errorCode
     */
    private static int saveTrustletBinary(Binary binary, byte[] binaryData) {
        int errorCode = 0;
        try {
            // Binary data is null, assume it is a delete operation
            if (LogConfig.logEnabled) {
                Log.i(TAG, "Save trustlet binary");
            }
            // A null payload deletes the trustlet stored under this UUID.
            if (binaryData == null) {
                if (LogConfig.logEnabled) {
                    Log.w(TAG, "Remove ta binary");
                }
                storage.delete(bytesToUuid(binary.getUuid()));
            } else {
                if (LogConfig.logEnabled) {
                    Log.i(TAG, "-Saving binary-");
                    Log.i(TAG, "Raw:" + HexStringHelper.convertBytesToHex(binary.getUuid()));
                    Log.i(TAG, "Uuid:" + bytesToUuid(binary.getUuid()).toString());
                }
                storage.store(bytesToUuid(binary.getUuid()), binaryData);
            }
        } catch (StorageException ex) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "Binary storage failure", ex);
            }
            errorCode = 3004;
        }
        return errorCode;
    }

    /**
     * Executes CMP commands
     *
     * @param progressNotification Progress notification
     * @param rootPaService The RootPA service
     * @param sessionId The session id
     * @param tsmRequest The TSM request
     * @return SpPaRequest object
     */
    private static SpPaRequest executeCmpCmds(
            final Notification progressNotification,
            final RootPaService rootPaService, final long sessionId, final TsmRequest tsmRequest)
            throws CmpException {

        // 3003 remains the result when a timeout, remote, interrupt or execution exception is
        // caught.
        int errorCode = 3003;

        // The callable fills this list. After a timeout it holds only the responses added before
        // the cutoff, which are then paired with cmpCmds.
        final List<CmpError> responses = new ArrayList<CmpError>();
        // Runs the CMP commands so that they can be bounded by a timeout
        final ExecutorService commandTimeoutService = Executors.newSingleThreadExecutor();

        final List<CmpCommand> cmpCmds = tsmRequest.getCmpCmds();

        try {
            progressNotification.notifyProgress(ProgressState.EXECUTING_SM_CMDS);
            // Call RootPa
            if (LogConfig.logEnabled) {
                Log.i(TAG, "Acquiring rootpa lock");
            }

            final InvokeResult acquireLockInvokeResult =
                    rootPaService.acquireLock(SystemInfo.getProcessUid());

            if (acquireLockInvokeResult.isSuccess()) {
                // Execute the commands with a one-minute timeout
                final InvokeResult result =
                        commandTimeoutService.submit(
                                new TsmResponseCallable(cmpCmds, rootPaService, responses))
                                .get(1, TimeUnit.MINUTES);
                errorCode = result.getCode();
            } else {
                errorCode = acquireLockInvokeResult.getCode();
            }
        } catch (TimeoutException e) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "60-second lock timeout triggered. Failed to perform CMP_CMD", e);
            }
        } catch (RemoteException e) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "Failed to perform CMP_CMD", e);
            }
        } catch (InterruptedException e) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "Failed to perform CMP_CMD", e);
            }
        } catch (ExecutionException e) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "Failed to perform CMP_CMD", e);
            }
        } finally {
            // Stop the executor, interrupting a command that is still running
            commandTimeoutService.shutdownNow();
        }


        return SpPaRequestFactory.createContinueWithCmpResponsesRequest(sessionId,
                CmpResponseMapper.toCmpResponses(cmpCmds, responses), errorCode);
    }

    /**
     * Convert byte array to UUID
     *
     * @param uuidByte The byte array
     * @return the UUID object
     */
    private static UUID bytesToUuid(final byte[] uuidByte) {
        final byte[] mostSigByte = new byte[8];
        // Needs at least 16 bytes, or arraycopy throws, and bytes past the 16th are ignored.
        // BigInteger reads the 8 bytes big-endian and longValue keeps all 64 bits, so a leading
        // byte of 0x80 or above gives a negative long with the same bit pattern UUID expects. For
        // example, 12 3e 45 67 e8 9b 12 d3 becomes 0x123e4567e89b12d3.
        System.arraycopy(uuidByte, 0, mostSigByte, 0, 8);

        final byte[] leastSigByte = new byte[8];
        System.arraycopy(uuidByte, 8, leastSigByte, 0, 8);

        final UUID uuid = new UUID(
                new BigInteger(mostSigByte).longValue(),
                new BigInteger(leastSigByte).longValue());

        return uuid;
    }
}
