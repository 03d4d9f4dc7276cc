package com.welrotec.teecompatibility.bsa;

import android.content.Context;
import android.util.Log;

import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.calnelio.tee.agentlibrary.AndroidContextResolver;

public final class Bootstrapper {

    private static Bootstrapper instance;

    private Bootstrapper(Context context) {
    }

    /**
     * Lazy singleton guarded by the class lock. The context is fetched only on the first call.
     */
    public static synchronized Bootstrapper getInstance() {
        if (instance == null) {
            instance = new Bootstrapper(AndroidContextResolver.getContext());
        }
        return instance;
    }

    /**
     *
     * @param protocolVersion protocol version used to build bootstrap request
     * @param evnKey byte array containing ENV_KEY
     * @param macKey byte array containing MAC_KEY
     *
     * @throws BsaException if the bootstrap response could not be processed
     */
    void bootstrap(short protocolVersion, byte [] evnKey , byte [] macKey) throws BsaException {

        // Any non-zero status from SoftTeeAdmin is reported as ERROR_5106_BOOTSTRAP_RESPONSE.
        int statusBootstrap  = SoftTeeAdmin.getInstance()._bootstrap(protocolVersion,evnKey,macKey);

        if (statusBootstrap != 0){
            Log.e("Bootstrap","Error processing Bootstrap Response from provisioning server");
            throw new BsaException("Error processing Bootstrap Response", BsaErrorCodes.ERROR_5106_BOOTSTRAP_RESPONSE);
        }
    }

    /**
     * Returns immediately once the instance lock is held.
     */
    synchronized void waitForIdle() {
        //NOP
    }
}
