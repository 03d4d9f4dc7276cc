/*
 * Wraps the TEE admin service in a process-wide singleton that picks a TEE backend, loads its
 * native libraries and runs TA install, update and uninstall. getInstance keeps the first context
 * and calls init. init detects the TEE type when it is still UNKNOWN or TEE_AUTOMATIC, loads the
 * libraries for that type and prepares TeeAdminService with it. The type sits in a static field
 * shared by the static getters and setters, so setDeviceTeeType changes the backend only if called
 * before the first getInstance. Each operation stores the caller's listener and passes this object
 * as the notification target, and notifyProgress and notifyEnd forward to the listener stored
 * last.
 */
package com.jallazo.inblue.keyring.gto.sdk.taadmin;

import android.content.Context;
import android.util.Log;

import com.welrotec.teecompatibility.teec.SoftTeeAdmin;
import com.welrotec.tie.tee.admin.TeeAdminService;
import com.welrotec.tie.tee.admin.constant.TA_STATUS;
import com.welrotec.tie.tee.admin.task.ITeeAdminNotification;
import com.welrotec.tie.tee.admin.trustonic.TrustonicDeviceChecker;
import com.calnelio.tee.agentlibrary.ISpPaService.DataPayload;
import com.calnelio.tee.agentlibrary.Utils.TEE_TYPE;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;
import com.jallazo.inblue.keyring.gto.sdk.InblueException;

import java.io.UnsupportedEncodingException;

public class TaAdmin implements ITeeAdminNotification {
    private static final String TAG = TaAdmin.class.getSimpleName();

    /**
     * Created by the first getInstance call; later calls return it and ignore their context.
     */
    private static TaAdmin instance = null;

    private static Context mContext = null;
    private static TEE_TYPE deviceTeeType = TEE_TYPE.UNKNOWN; // Default TEE Type

    /**
     * A single listener serves all operations, so starting a second operation before the first
     * ends sends the first one's later notifications to the new listener.
     */
    IInblueAdminNotification forwardAppNotification = null;

    /**
     * singleton constructor
     * default to default TEE type supported
     *
     * @param teeType
     * @throws InblueException
     */
    private TaAdmin(TEE_TYPE teeType ) throws InblueException {
        init(teeType);
    }

    /**
     * Only the context of the first call is kept; a later call with a different context still gets
     * the instance bound to the first one.
     */
    public static TaAdmin getInstance(Context ctx) throws InblueException {
        if (instance == null) {
            mContext = ctx;
            // The static type is passed in, so a concrete type set with setDeviceTeeType before
            // the first call is used as is and detection is skipped.
            instance = new TaAdmin(deviceTeeType);
        }
        return instance;
    }

    void init(TEE_TYPE teeType) throws InblueException {
        if ( (teeType == TEE_TYPE.TEE_AUTOMATIC) || (teeType == TEE_TYPE.UNKNOWN)){
           // try to automatically detect
           // Could have been set outside by using the detectDeviceTeeType API already
            // (so no need to recompute the information here).
           deviceTeeType = detectAndSetDeviceTeeType(mContext);
        }

        boolean loadSoftTeeLib = false;  // Default

        // Select libraries depending on the auto detected TEE Type
        if (deviceTeeType == TEE_TYPE.WELROTEC_SOFTTEE) {
            loadSoftTeeLib = true;
        } else if (deviceTeeType == TEE_TYPE.TRUSTONIC_TEE) {
            try { // try to load library
                System.loadLibrary("trusted-inblue");
            } catch (UnsatisfiedLinkError e) {
                // fall back to soft tee
                deviceTeeType = TEE_TYPE.WELROTEC_SOFTTEE;
                loadSoftTeeLib = true;
            }
        }

        if (loadSoftTeeLib) {
            System.loadLibrary("tee");
            System.loadLibrary("softtee-inblue");
        }

        // Runs after any fallback, so the service is prepared with the type whose libraries
        // actually loaded.
        TeeAdminService.INSTANCE.prepareVersion2(mContext, deviceTeeType);
    }

    public void unInstallTA(IInblueAdminNotification ia) throws InblueException {
        forwardAppNotification = ia;
        TeeAdminService.INSTANCE.doTaUnInstallation(this);
    }

    public void updateTA(final byte[] consent, IInblueAdminNotification ia) throws InblueException {

        // The consent array is captured by reference, so the payload returns whatever the array
        // holds when the service reads it.
        DataPayload payload = new DataPayload() {
            @Override
            public byte[] getPayload() {
                return consent;
            }
        };
        // Stored before the service call so that notifications raised during the call reach this
        // listener.
        forwardAppNotification = ia;
        TeeAdminService.INSTANCE.doTaUpdate(this, payload);
    }

    public void installTA(final byte[] consent, IInblueAdminNotification ia) throws InblueException {
        DataPayload payload = new DataPayload() {
            @Override
            public byte[] getPayload() {
                return consent;
            }
        };
        forwardAppNotification = ia;
        TeeAdminService.INSTANCE.doTaInstallation(this, payload);
    }

    /**
     * Counts as installed only when a TA id exists and its status is TA_ENABLE_PROV_SUCCESSFUL;
     * any other status reads as false.
     */
    public boolean isTAInstalled() {
        byte[] taId = TeeAdminService.INSTANCE.getTaId();
        return (taId != null) && (TeeAdminService.INSTANCE.getTaStatus(taId) == TA_STATUS.TA_ENABLE_PROV_SUCCESSFUL);
    }

    public byte[] getDeviceID() {
        return TeeAdminService.INSTANCE.getHashOfDeviceId();
    }

    public byte[] getTeeId() {
        String deviceId = TeeAdminService.INSTANCE.getDeviceId();
        byte[] ret = null;

        // Returns null when the service has no device id.
        if (deviceId != null) {
            // Convert from hexa to byte array
            ret = HexStringHelper.hexaToBytes(deviceId);
        }

        return ret;
    }

    public int getServiceID() {
        return TeeAdminService.INSTANCE.getServiceId();
    }

    public byte[] getTaId() {
        return TeeAdminService.INSTANCE.getTaId();
    }

    public void setDebugLevel(byte level) {
        TeeAdminService.INSTANCE.setDebugLogLevel(level);
    }

    public byte[] getDeviceInfos() {
        return TeeAdminService.INSTANCE.getDeviceInfos();
    }


    /**
     * bytesToHex indexes it only with values 0 to 15, so only the first sixteen characters are
     * read.
     */
    protected final static char[] hexArray = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex characters, high nibble first; for 0xA7, v is 167, 167
     * >>> 4 is 10 giving 'A', and 167 & 0x0F is 7 giving '7'. A null array throws
     * NullPointerException.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Passes the given message, UTF-8 encoded, as user data to the SoftTee.
     *
     * @param message
     */
    public void setUserData(String message) {
        // A null message is ignored.
        if (message != null) {
            byte[] bytes;
            try {
                bytes = message.getBytes("UTF-8");
                // Goes to SoftTeeAdmin whatever TEE type was selected.
                SoftTeeAdmin.getInstance()._setUserData(bytes);
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    @Override
    public void notifyEnd(int resultcode) {
        // With no listener stored, the notification is dropped.
        if (forwardAppNotification != null)
            forwardAppNotification.notifyEnd(resultcode);
    }

    @Override
    public void notifyProgress(ProgressState progressState) {
        if (forwardAppNotification != null)
            forwardAppNotification.notifyProgress(progressState);
    }

    @Override
    public void onTaskFinished(TaskResult taskResult) {
        if (taskResult == TaskResult.RUN_SUCCESS) {
            // Success notification
        } else {
            // Error notification
            TaskResult taskError = TaskResult.RUN_FAILED;
        }
    }

    public static String getTeeVersion() {
        return "3.10.8-n0-prod-sid20200106";
    }

    public static  TEE_TYPE getDeviceTeeType(Context context){

        // Detects while UNKNOWN or TEE_AUTOMATIC; otherwise returns the cached type, including one
        // set by hand.
        if((deviceTeeType==TEE_TYPE.UNKNOWN) || (deviceTeeType==TEE_TYPE.TEE_AUTOMATIC))
          deviceTeeType = detectAndSetDeviceTeeType(context);

       return deviceTeeType;
    }

    /**
     * Only changes the static field; an instance already created keeps the libraries and service
     * setup from its init. Setting UNKNOWN or TEE_AUTOMATIC makes the next lookup detect again.
     */
    public static  TEE_TYPE setDeviceTeeType( TEE_TYPE tt,Context context){
        deviceTeeType=tt;
        return deviceTeeType;
    }

    /**
     * Defaults to WELROTEC_SOFTTEE and switches to TRUSTONIC_TEE only when the checker reports
     * support; an exception from the checker is logged and the default is kept. The result is not
     * cached.
     */
    protected static TEE_TYPE detectDeviceTeeType(){
        TEE_TYPE teeType = TEE_TYPE.WELROTEC_SOFTTEE; // Default
        try {
            TrustonicDeviceChecker trustonicDeviceChecker =new TrustonicDeviceChecker();
            if ( trustonicDeviceChecker.isSupported() ){
                teeType =  TEE_TYPE.TRUSTONIC_TEE;
            }

        }catch (Exception e){
            Log.v(TAG,"Error in auto detecting TEE Type "+e.getMessage(),e);
        }
        return teeType;
    }

    /**
     * Caches the result in the static field, and detection never yields UNKNOWN or TEE_AUTOMATIC,
     * so detection runs at most once until the type is reset to one of those.
     */
    public static  TEE_TYPE detectAndSetDeviceTeeType(Context context){

        if((deviceTeeType==TEE_TYPE.UNKNOWN) || (deviceTeeType==TEE_TYPE.TEE_AUTOMATIC)){
           deviceTeeType = detectDeviceTeeType();
           Log.v(TAG, "Auto detection: TEE Device Type supported is " + deviceTeeType);
        }
        return deviceTeeType;
    }
}
