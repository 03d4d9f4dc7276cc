/*
 * Builds a bootstrap request from the bytes the native soft TEE returns, and passes bootstrap
 * responses back to it, both through the SoftTeeAdmin singleton. One lazily created instance is
 * shared, and both operations are synchronized on it, so only one request or response is handled
 * at a time. prepareBootstrapRequest splits the native output into an encrypted part and a MAC.
 * bootstrap forwards the response to the native side and returns null to its caller.
 */
package com.welrotec.teecompatibility.bsa.protocol.bootstrap;

import android.util.Log;

import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * Prepares bootstrap requests and applies bootstrap responses through SoftTeeAdmin.
 */
public class BootstrapManager {
    private Key encryptionKey;
    private Key macKey;
    private static BootstrapManager instance;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized BootstrapManager getInstance() {
        if (instance == null) {
            instance = new BootstrapManager();
        }
        return instance;
    }

    /**
     * Throws GeneralSecurityException when the native call yields null, which _prepareBootstrapReq
     * returns after an IOException. A result shorter than 128 bytes makes arraycopy throw
     * IndexOutOfBoundsException, and any bytes past 128 are dropped.
     */
    public synchronized BootstrapRequest prepareBootstrapRequest(byte[] bootstrapReqParams) throws GeneralSecurityException {
        byte[] bootstrapReq = SoftTeeAdmin.getInstance()._prepareBootstrapReq();
        if (bootstrapReq != null) {
            BootstrapRequest bootstrapRequest = new BootstrapRequest();
            // The native request holds 96 bytes of encrypted data followed by a 32-byte MAC
            byte[] encrypted = new byte[96];
            System.arraycopy(bootstrapReq, 0, encrypted, 0, 96);
            byte[] mac = new byte[32];
            System.arraycopy(bootstrapReq, 96, mac, 0, 32);
            bootstrapRequest.setEncrypted(encrypted);
            if (LogConfig.logEnabled) {
                Log.d("Bootstrap", "Req:Enc: " + HexStringHelper.convertBytesToHex(bootstrapRequest.getEncrypted()));
            }
            bootstrapRequest.setMac(mac);
            if (LogConfig.logEnabled) {
                Log.d("Bootstrap", "Req:Mac: " + HexStringHelper.convertBytesToHex(bootstrapRequest.getMac()));
            }
            return bootstrapRequest;
        } else {
            if (LogConfig.logEnabled) {
                Log.w("Bootstrap", "Error processing Bootstrap request");
            }
            throw new GeneralSecurityException("Error processing bootstrap");
        }
    }

    public synchronized KeyMaterial bootstrap(short paId, byte[] ti,
                                              byte[] bootstrapRespEnc) {
        SoftTeeAdmin.getInstance()._bootstrap(paId, ti, bootstrapRespEnc);
        return null;
    }
}
