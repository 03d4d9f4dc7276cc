/*
 * Turns one TSM request from an SP PA response into the next SP PA request. RETRY sleeps for the
 * delay the response carries and yields null, and other commands also yield null. CMP_CMD runs
 * each CMP command through TeeSession after dropping a 4-byte header, and collects the prefixed
 * results into a continue request. The session counter it raises decides whether pending TA data
 * is also sent.
 */
package com.calnelio.softtee.agentlibrary.proxy;

import android.util.Log;

import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaRequest;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaRequestFactory;
import com.calnelio.softtee.agentlibrary.proxy.protocol.SpPaResponse;
import com.calnelio.softtee.agentlibrary.proxy.protocol.TsmRequest;
import com.calnelio.tee.agentlibrary.CmpCommand;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.CmpResponse;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Processes the TSM commands received in SP PA responses.
 */

final class TsmCommandProcessor {
    
    private static final String LOG_TAG = "TsmCommandProcessor";

    private static final int TIMEOUT_MS = 60 * 1000;

    private int counter = 0;

    /**
     * The private constructor leaves only static use.
     */
    private TsmCommandProcessor() {}

    /**
     * Processes a RETRY or CMP_CMD TSM request.
     *
     */
    public static SpPaRequest process(TsmRequest tsmRequest, Object... args) throws CmpException {

    TeeSession sm = null;
    Notification listener = null;
    long sir = 0;
    String targetVersion = null;
    SpPaRequest val = null;


    // args must hold at least one element, and RETRY also reads args[1], so a shorter array throws
    // ArrayIndexOutOfBoundsException.
    if (args[0] instanceof TeeSession) {
        sm = (TeeSession) args[0];
    } else {
        sm = null;
    }

    if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.RETRY)) {

        SpPaResponse response = null;
        // waitForRetry dereferences this response, so RETRY callers must pass the SpPaResponse at
        // args[1].
        if (args[1] instanceof SpPaResponse) {
            response = (SpPaResponse) args[1];
        } else {
            response = null;
        }

        try {
            waitForRetry(response);
            val = null;

        } catch (CmpException e) {

            e.printStackTrace();
            throw  e;
        }

        return val;
    }

    else if (tsmRequest.getTsmCmd().equals(TsmRequest.TsmCommand.CMP_CMD)) {
        // Each later argument overrides by type, so a TeeSession here replaces args[0]. For
        // example, (session, listener, 7L, "2.1") gives sir 7 and targetVersion "2.1"; other types
        // are ignored.
        for (int i = 1; i < args.length; i++) {
            if (args[i] instanceof Notification) {
                listener = (Notification) args[i];
            } else if (args[i] instanceof TeeSession) {
                sm = (TeeSession) args[i];
            } else if (args[i] instanceof Long) {
                sir = (long) args[i];
            } else if (args[i] instanceof String) {
                targetVersion = (String) args[i];
            }
        }

        // Raised before the commands run: starting from 0, the first CMP_CMD request sees 1 and
        // the second sees 2, which triggers the pending-data step in buildResponse.
        sm.setCounter(sm.getCounter() + 1);
        val = buildResponse(listener, sm, sir, targetVersion, tsmRequest);

    }
        return val;

    }
  

    /**
     * Invoke delay and then continue
     *
     * @param response    TSM response received with retry command
     * @throws CmpException The delay was interrupted
     */
    private static void waitForRetry(SpPaResponse response) throws CmpException {
    	 
          try {
              if (LogConfig.logEnabled) {
                  Log.i(LOG_TAG, "Waiting for " + response.getTsmRequest().getNextRetry() + " ms before next retry");
              }

              // The delay is getNextRetry milliseconds, taken straight from the response's TSM
              // request.
              Thread.sleep(response.getTsmRequest().getNextRetry());
          } catch (InterruptedException ex) {
              if (LogConfig.logEnabled) {
                  Log.w(LOG_TAG, "Delay interrupted", ex);
              }

              throw new CmpException("Delay interrupted", 5104);
          }

    }

    private static void executeCommand(CmpCommand cmd, TeeSession sm, String targetVersion, List<CmpResponse> cmpRsps) {

        // Content must be at least 4 bytes long; for example, a 10-byte content yields a 6-byte
        // command for the TEE.
        byte[] apdu = cmd.getContent();
        //skipping the 4-byte header to get the command
        byte[] gpCmd = Arrays.copyOfRange(apdu, 4, apdu.length);

        if (LogConfig.logEnabled) {
  	 	  Log.i(LOG_TAG,"gpCmd: " + HexStringHelper.convertBytesToHex(gpCmd));

        }

        byte[] cmdResult = sm.sendCommand(gpCmd);

        //checking if the applet was successful
        byte[] st = new byte[4];

        // The last 4 bytes of the TEE result are its status, so a result shorter than 4 bytes
        // throws; all zeros counts as success.
        System.arraycopy(cmdResult, cmdResult.length - 4, st, 0, 4);
        byte[] zeros = new byte[]{0x00, 0x00, 0x00, 0x00};

        // On success, a non-null target version is stored through setServiceVersion with true; any
        // nonzero status clears the cached version instead.
        if (Arrays.equals(st, zeros) == true) {
            if (targetVersion != null) {
                if(targetVersion != Utils.getServiceVersion()) {
                    Utils.setServiceVersion(targetVersion, true);
                }
            }
        } else {
            Utils.clearCachedServiceVersion();
        }

        byte[] body = wrapResult(cmdResult);

        //preparing the response to the SP server
        CmpResponse rsp = new CmpResponse(cmd.getId(), body);
        cmpRsps.add(rsp);

    }

    private static SpPaRequest buildResponse(Notification listener, TeeSession sm, long sir, String targetVersion, TsmRequest tsmRequest) {
        List<CmpCommand> cmds = tsmRequest.getCmpCmds();
        SpPaRequest val = null;

        ArrayList<CmpResponse> cmpRsps = new ArrayList<CmpResponse>();

        // listener must be non-null; it is told once, before the first command runs, that commands
        // are executing.
        listener.notifyProgress(ProgressState.EXECUTING_SM_CMDS);

        for (Iterator<CmpCommand> iterator = cmds.iterator(); iterator.hasNext(); ) {
            CmpCommand cmd = iterator.next();
            executeCommand(cmd, sm, targetVersion, cmpRsps);

            // The counter does not change inside this loop, so when it is 2 a pending-data command
            // follows every CMP command. For example, 3 commands give 6 responses, alternating.
            if (sm.getCounter() == 2) {
                //Getting the pending data command from ta
                byte[] cmdResult = sm.getPendingData();
                // executeCommand drops the first 4 bytes of this data like any other content, and
                // its response carries id 2.
                CmpCommand taloadCommand = new CmpCommand(2, false, cmdResult);
                executeCommand(taloadCommand, sm, targetVersion, cmpRsps);
            }
        }
        val = SpPaRequestFactory.createContinueWithCmpResponses(sir, cmpRsps, 0);
        return val;

    }

    private static byte[] wrapResult(byte[] res) {


        // For example, a 6-byte result becomes 10 bytes: this prefix followed by the unchanged
        // result.
        byte[] rst = new byte[]{0x00, (byte) 0xc2, 0x00, 0x00};
        int Length = rst.length + res.length;

        if (LogConfig.logEnabled) {

            Log.i(LOG_TAG,"cmdResult length" + res.length);
        }
        byte[] completeRes = new byte[Length];

        System.arraycopy(rst, 0, completeRes, 0, rst.length);
        System.arraycopy(res, 0, completeRes, rst.length, res.length);

        return completeRes;
    }

    private static UUID bytesToUuid(byte[] bytes) {
        byte[] msb = new byte[8];
        System.arraycopy(bytes, 0, msb, 0, 8);

        byte[] lsb = new byte[8];
        System.arraycopy(bytes, 8, lsb, 0, 8);

        return new UUID(new BigInteger(msb).longValue(), new BigInteger(lsb).longValue());
    }

}
