/*
 * Static helpers for the bootstrap exchange loop. One sleeps for the delay a retry command asks
 * for. The other pulls the two key binaries out of a server command, runs the bootstrapper with
 * them, and builds the continue request that reports the outcome.
 */
package com.welrotec.teecompatibility.bsa;

import android.util.Log;

import com.welrotec.teecompatibility.bsa.protocol.Binary;
import com.welrotec.teecompatibility.bsa.protocol.BsaRequest;
import com.welrotec.teecompatibility.bsa.protocol.BsaRequestFactory;
import com.welrotec.teecompatibility.bsa.protocol.BsaResponse;
import com.welrotec.teecompatibility.bsa.protocol.KpsRequest;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.UUID;

/**
 * Provides methods for processing request coming from KPS and
 * preparing response (by making proper calls to the bootstrapper).
 *
 */
final class KpsCommandProcessor {


    private static final int TIMEOUT_MS = 60000;
    private static final String TAG = "KpsCommandProcessor";

    private KpsCommandProcessor() {}

    

    /**
     * An interrupt during the sleep becomes a BsaException with the delay-interrupted code, which
     * ends the session.
     */
    static void waitForRetry(BsaResponse response) throws BsaException {
        try {
            if (LogConfig.logEnabled) {
                Log.i(TAG, "Waiting for " + response.getKpsRequest().getNextRetry()+ " ms before next retry");
            }
            Thread.sleep(response.getKpsRequest().getNextRetry());
        } catch (InterruptedException e) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "Delay interrupted", e);
            }
            throw new BsaException("Delay interrupted", BsaErrorCodes.ERROR_5104_DELAY_INTERRUPTED );
        }
    }

    /**
     * If a command carries several binaries of the same type, the last one wins, and other types
     * are ignored. Progress is notified once for each binary.
     */
    static BsaRequest processBinaryRequest(Notification notification,long sir ,Bootstrapper bootstrapper,
                                           KpsRequest request, short protocolVersion) throws BsaException {
        int result = 3004 ;
        byte [] envKey = null;
        byte [] macKey = null;

        Iterator iterator= request.getBinaries().iterator();

        while(iterator.hasNext()){
            Binary binary = (Binary) iterator.next();
            notification.notifyProgress(ProgressState.DOWNLOADING_PERSO);

            binary.getData();
            if(binary.getType().equals(Binary.Type.PERSO_ENC)){
                envKey = binary.getData();

            }else if(binary.getType().equals(Binary.Type.PERSO_MAC)){
                macKey = binary.getData();

            }
        }

        // If either key is missing, bootstrapping is skipped and the initial result value is sent
        // unchanged. With both keys present, a bootstrap failure throws before any request is
        // built.
        if ((envKey == null) || (macKey == null)) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "Failed to perform BINARY, missing data from server");
            }
        }else{
            notification.notifyProgress(ProgressState.CREATING_ROOT_SD);
            bootstrapper.bootstrap(protocolVersion,envKey, macKey);
            result=0;
        }

        return BsaRequestFactory.createContinueRequest(sir, result);
    }

    /**
     * Reads the first 16 bytes as two big-endian halves. BigInteger(byte[]) parses two's
     * complement, so longValue keeps the exact 64 bits of each half.
     */
    private static UUID toUuid(byte[] binary) {
        byte[] mostBytes = new byte[8];
        System.arraycopy(binary, 0, mostBytes, 0, 8);
        byte[] leastBytes = new byte[8];
        System.arraycopy(binary, 8, leastBytes, 0, 8);

        BigInteger bi = new BigInteger(mostBytes);
        long mostSigBits = bi.longValue();
        bi = new BigInteger(leastBytes);
        long leastSigBits = bi.longValue();
        return new UUID(mostSigBits, leastSigBits);
    }

}
