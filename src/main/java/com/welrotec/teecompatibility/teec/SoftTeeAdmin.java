/*
 * Sends numbered commands to the native soft TEE through the single native method executeCmd,
 * after passing each parameter block through BindingHelper.encryptParamAndSign. Each command
 * method builds its parameters and calls executeCmd. It then either returns the raw reply bytes or
 * reads the first four reply bytes as a little-endian int. An IOException is caught and mapped to
 * -1 or null, except in the keyset UUID query, which throws a RuntimeException instead. One lazily
 * created instance is shared, and it also carries a TEE id that callers set and read.
 */
package com.welrotec.teecompatibility.teec;

import android.util.Log;

import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.util.BindingHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Bootstrap and parameter commands sent to the native soft TEE.
 */
public class SoftTeeAdmin {

    private static final String TAG = SoftTeeAdmin.class.getSimpleName();

    private static SoftTeeAdmin instance;
    private byte[] teeId = null;

    private SoftTeeAdmin() {
    }

    public static synchronized SoftTeeAdmin getInstance() {
        if (instance == null)
            instance = new SoftTeeAdmin();
        return instance;
    }
    public void setTeeId(byte[] teeId) {
        this.teeId = teeId;
    }
    public byte[] getTeeId() {
        return teeId;
    }
    // Command identifiers passed to the native executeCmd
    private static final int CMD_BOOTSTRAP = 1;
    private static final int CMD_PREPARE_BOOTSTRAP_REQ = 2;
    private static final int CMD_CHECK_TEE_STATUS = 3;
    private static final int CMD_SET_USER_DATA = 4;
    private static final int CMD_GET_SK_CHARSET = 5;
    private static final int CMD_GET_CURRENT_KEYSET_UUID = 6;
    private static final int CMD_BOOTSTRAP_STATUS = 7;
    private static final int CMD_PRE_INSTALLATION = 8;

    /**
     * @param keysetId
     * @param ti
     * @param data
     * @return bootstrap code, -1 on error
     */
    public int _bootstrap(short keysetId, byte[] ti,
                          byte[] data) {

        try {
            int code = -1;
            // Parameters: keyset id (little endian), then ti, then data
            byte[] params = new byte[2 + ti.length + data.length];
            // Low byte first: keysetId 0x0102 gives {0x02, 0x01}, and a negative short keeps its
            // two's-complement bytes, so -1 gives {0xFF, 0xFF}.
            byte[] paIdBytes = {(byte) (keysetId & 0xFF),
                    (byte) ((keysetId >> 8) & 0xFF)};

            System.arraycopy(paIdBytes, 0, params, 0, paIdBytes.length);
            System.arraycopy(ti, 0, params, paIdBytes.length, ti.length);
            System.arraycopy(data, 0, params, paIdBytes.length + ti.length,
                    data.length);

            byte[] codeBytes = executeCmd(CMD_BOOTSTRAP, BindingHelper.encryptParamAndSign(params));
            // Only the first four reply bytes are read, least significant first, so {0x01, 0, 0,
            // 0} gives 1; a reply under four bytes throws BufferUnderflowException, which
            // propagates to the caller.
            code = ByteBuffer.wrap(codeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (LogConfig.logEnabled) {
                Log.i(TAG, "Bootstrap done: " + code);
            }
            return code;

        } catch (IOException e) {
            e.printStackTrace();

        }
        return -1;
    }

    /**
     * @return request parameters
     */
    public byte[] _prepareBootstrapReq() {
        byte[] request = null;
        try {
            // Passes null as the parameter block because this request takes no input; the raw
            // native reply is returned unchanged, or null after an IOException.
            request = executeCmd(CMD_PREPARE_BOOTSTRAP_REQ, BindingHelper.encryptParamAndSign(null));
        } catch (IOException e) {
            e.printStackTrace();

        }
        return request;


    }

    /**
     * @return TEE status
     */
    public int _checkTeeStatus() {
        int checkTeeStatus;
        try {
            byte[] statusBytes = executeCmd(CMD_CHECK_TEE_STATUS, BindingHelper.encryptParamAndSign(null));
            // Same little-endian int decoding as _bootstrap; an IOException yields -1.
            checkTeeStatus = ByteBuffer.wrap(statusBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (IOException e) {
            checkTeeStatus = -1;
            e.printStackTrace();
        }
        return checkTeeStatus;
    }

    /**
     * @param data
     * @return TEE status if the function was run properly, -1 elsewhere.
     */
    public int _setUserData(byte[] data) {
        int setUserData;
        try {
            // data is the whole parameter block, passed without any length prefix; the reply is
            // decoded as a little-endian int.
            byte[] statusBytes = executeCmd(CMD_SET_USER_DATA, BindingHelper.encryptParamAndSign(data));
            setUserData = ByteBuffer.wrap(statusBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (IOException e) {
            setUserData = -1;
            e.printStackTrace();
        }
        return setUserData;
    }

    /**
     * @return supported charset in a binary format
     */
    public byte[] _getSkCharset() {
        byte[] request = null;
        try {
            request = executeCmd(CMD_GET_SK_CHARSET, BindingHelper.encryptParamAndSign(null));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return request;

    }

    /**
     * @return keyset uuid in a binary format
     */
    public byte[] _getCurrentKeysetUUID() {
        try {
            // Unlike the other queries, a failure throws an unchecked RuntimeException whose
            // message does not include the original IOException, so this method never returns null
            // on an IOException.
            return executeCmd(CMD_GET_CURRENT_KEYSET_UUID, BindingHelper.encryptParamAndSign(null));
        } catch (IOException e) {
            throw new RuntimeException("Cannot get current keyset UUID");
        }
    }

    /**
     * @return bootstrap status, -1 on error
     */
    public int _bootstrapStatus() {
        try {
            byte[] statusBytes = executeCmd(CMD_BOOTSTRAP_STATUS, BindingHelper.encryptParamAndSign(null));
            return ByteBuffer.wrap(statusBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Runs the pre-installation command.
     * @return pre-installation status, -1 on error
     */

    public int _preInstallation() {
        try {
            byte[] statusBytes = executeCmd(CMD_PRE_INSTALLATION, BindingHelper.encryptParamAndSign(null));
            return ByteBuffer.wrap(statusBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Implemented in native code; every call here passes one of the CMD_ constants above and the
     * block returned by encryptParamAndSign.
     */
    private native byte[] executeCmd(int cmd, byte[] params) throws IOException;

}
