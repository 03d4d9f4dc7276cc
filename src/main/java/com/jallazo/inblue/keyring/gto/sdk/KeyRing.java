package com.jallazo.inblue.keyring.gto.sdk;

import android.content.Context;
import android.util.Log;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.Utils;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keyring service. Manage open/close of the link with GTO agents.
 */

public class KeyRing {

    /**
     * Hex digits used by bytesToHex
     */
    protected static final char[] hexArray = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF".toCharArray();
    /**
     * These field sizes add up to 45 (32+4+4+4+1), which is the record size used to split the list
     * in InblueSoftTEEService.getCidpuList. Both must change together.
     */
    private static final short VK_CIDPU_SIZE = 32;
    private static final short VK_TSRPU_SIZE = 4;
    private static final short VK_START_DATE_PU_SIZE = 4;
    private static final short VK_END_DATE_PU_SIZE = 4;
    private static final short VK_RIGHTS_SIZE = 1;
    /**
     * byte-size parameters
     */
    private static final byte RESP_LENGTH_ANSWER_PARAMETERS = 10;
    /**
     * The signature response is 32 + 32 + 1 = 65 bytes. That matches the 65-byte buffer filled by
     * calculateSignature, and the error byte sits at index 64.
     */
    private static final short ACCESS_ID_SIZE = 32;
    private static final short ACCESS_SIGNATURE_SIZE = 32;
    /**
     * Log TAG for Android
     */
    private static final String TAG = "KeyRing";
    /**
     * Unique instance of the GTO keyring (singleton)
     */
    private static KeyRing instance;
    /**
     * Service Id available at the GTO agent
     */
    private byte[] serviceId;
    /**
     * inBlue GTO service interface
     */
    private IInblue inBlueService;

    /**
     * The context is registered with AndroidContextResolver before the TEE type is detected and
     * the service is built.
     */
    private KeyRing(byte[] serviceId, Context context) throws UnsatisfiedLinkError {
        this.serviceId = serviceId;
        AndroidContextResolver.setContext(context);

        if(TaAdmin.detectAndSetDeviceTeeType(context) == Utils.TEE_TYPE.TRUSTONIC_TEE){
            inBlueService = new InblueSoftTEEService(this.serviceId, context);
        }else{
            inBlueService = new InblueSoftTEEService(this.serviceId, context);
        }
    }

    /**
     * Only the first call builds the instance and uses its context. Later calls replace serviceId,
     * which every forwarded request then uses, and ignore the context.
     */
    public static KeyRing getInstance(final byte[] serviceId, Context context) {
        if (instance == null) {
            instance = new KeyRing(serviceId, context);
        } else {
            instance.serviceId = serviceId;
        }
        return instance;
    }

    public int remoteService (byte[] requestBuf) throws InblueException {
        return inBlueService.remoteService (requestBuf);
    }

    /**
     * Get the Keyring version
     *
     * @return The keyring version
     */
    public byte[] getVersion() throws InblueException {
        return inBlueService.getVersion();
    }

    /**
     * Get the maximum number of symmetric keys in the keyring
     *
     * @return the maximum number of symmetric keys in the keyring
     */
    public byte[] getMaxNumberOfKeys() throws InblueException {
        return inBlueService.getMaxNumberOfKeys();
    }

    /**
     * Check if the default TSRPU key is created in the keyring
     *
     * @return result code
     */

    public int checkInitKey() throws InblueException {
        return inBlueService.checkInitKey();
    }


    /**
     * Get the TSR public key parameters associated to the requested symmetric key.
     * This command provides metadata describing an symmetric key (but it does not
     * expose the real symmetric key store in the TSR keyring)
     *
     * @param nu23bytesId               Random Id set at server side
     * @param symmetricKeyTypeRequested The 1-byte control byte identifying the requested key type
     * @return Buffer with the key parameters (32 bytes when the type is 1, 64 bytes otherwise)
     */
    public byte[] requestParameter(byte[] nu23bytesId, byte symmetricKeyTypeRequested) throws InblueException {
        return inBlueService.getKeyParameters(serviceId, nu23bytesId, symmetricKeyTypeRequested);
    }


    /**
     * Returns one KeyMetaData per 45-byte record. It returns an empty list when the keyring
     * reports no bytes.
     */
    public ArrayList<KeyMetaData> requestCidpuList() throws InblueException {

        final byte[] keyId = new byte[(byte) serviceId.length];

        for (int j = 0; j < serviceId.length; j++) {
            keyId[j] = serviceId[j];
        }
        return KeyMetaData.ArrayListToPublicKeyParameters(inBlueService.getCidpuList(serviceId));

    }

    /**
     * Calculate a response for the requested symmetric key depending on request
     * buffer parameters and mode of operation.
     *
     * @param randomNu_InvokeKey      Nu
     * @param symmetricKeyNumber      Representing the requested symmetric key number
     * @param aesCryptedClientPrivKey encrypted client buffer; its length is the length of the response
     * @param respParameters          signature flag byte
     * @param encryptedResponse       encryption flag byte
     * @param keyringOperation        authorisation update flag byte
     * @return response buffer
     */
    public byte[] calculateResponse(final byte[] randomNu_InvokeKey, final byte symmetricKeyNumber, byte[] aesCryptedClientPrivKey,
                                    byte respParameters, byte encryptedResponse, byte keyringOperation) throws InblueException {
        return inBlueService.calculateResponse(serviceId,
                randomNu_InvokeKey,
                symmetricKeyNumber,
                aesCryptedClientPrivKey,
                respParameters,
                encryptedResponse,
                keyringOperation);
    }

    /**
     * Calculate SSync
     *
     * @param nu        Random used as a seed for Nu_Sync creation
     * @param eCPCseed Encrypted PC (EC) seed for SSync creation
     * @return a sync-seed = Nu_Sync used by the server to complete the
     * synchronisation process
     */
    public byte[] calculateSSync(final byte[] nu, final byte[] eCPCseed) throws InblueException {
        return inBlueService.calculateSSync(serviceId, nu, eCPCseed);
    }

    /**
     * Get the system id of the Keyring.
     *
     * @return a system id
     */

    public byte[] getSidpu() throws InblueException {
        return inBlueService.getSidpu();
    }

    /**
     * Set a Pin Code: both new Pin Code and old pin code are sent
     *
     * @param oldPinCode old pin code to update the pin
     * @param newPinCode new pin set by the user
     * @return state of the command and pin code characteristics
     */

    public PinCodeStatus setPinCode(byte[] oldPinCode, byte[] newPinCode) throws InblueException {
        byte[] resp = inBlueService.setPinCode(oldPinCode, newPinCode);

        // resp[0] is the remaining attempts count and resp[1] the error code. Unknown error codes
        // become OTHER_ERROR in PinCodeStatus.
        return new PinCodeStatus(resp[0],resp[1]);
    }

    /**
     * Present pin code with the ENABLE_TSR functionality
     *
     * @param pinCode pin code
     * @param nuId     a random nuId
     * @return pin code status + error
     */

    public PinCodeStatus presentPinCode(byte[] pinCode, byte[] nuId) throws InblueException {
        return presentPinCode (pinCode, nuId, PinCodeFunctionality.ENABLE_TSR);
    }

    /**
     * The enum's byte value is sent as a one-byte buffer.
     */
    public PinCodeStatus presentPinCode(byte[] pinCode, byte[] nuId, PinCodeFunctionality functionality) throws InblueException {
        byte[] functionalityBuffer = {functionality.get()};
        byte[] resp = inBlueService.presentPinCode(serviceId, pinCode, nuId, functionalityBuffer);
        return new PinCodeStatus(resp[0],resp[1]);
    }

    /**
     * Get the Pin status
     *
     * @return state of the command and pin code characteristics
     */

    public PinCodeStatus getPinCodeStatus() throws InblueException {
        byte[] resp = inBlueService.getPinCodeStatus();
        return new PinCodeStatus(resp[0],resp[1]);
    }

    /**
     * Get the PUK Code status
     *
     * @return state of the command and PUK code characteristics
     */

    public PukCodeStatus getPukCodeStatus() throws InblueException {
        byte[] resp = inBlueService.getPukCodeStatus();
        return new PukCodeStatus(resp[0],resp[1]);
    }

    /**
     * Get the global status
     *
     * @return sidpr set and keyring full flags
     */

    public GlobalStatus getGlobalStatus() throws InblueException {
        // Both bytes are read as booleans, where any non-zero value means true.
        byte[] resp = inBlueService.getGlobalStatus(serviceId);
        return new GlobalStatus(resp[0],resp[1]);
    }

    /**
     * Unlock the pin code with the PUK code
     *
     * @param pukCode PUK code
     * @return state of the command and pin code characteristics
     */

    public PinCodeStatus unlockPinCode(byte[] pukCode) throws InblueException {
        byte[] resp = inBlueService.unlockPinCode(pukCode);
        return new PinCodeStatus(resp[0],resp[1]);
    }

    /**
     * Confirm ownership of the car
     *
     * @param kSyncPcDev : public key
     * @param accessKeyNb : Symmetric key number for confirmation
     * @param kSlotC Key slot number
     * @return result code of the confirmation
     */

    public int confirmOwnership(byte[] kSyncPcDev, byte accessKeyNb, byte[] kSlotC)
            throws InblueException {
        return inBlueService.confirmOwnership(serviceId, kSyncPcDev, accessKeyNb, kSlotC);
    }

    /**
     * Calculate a signature depending on the PaaS.
     *
     * @param token
     *            token
     *
     * @param paas
     *            defines the data which shall be signed by the token
     *
     * @return a 32 bytes signature + ACCESS_ID of 32 bytes + 1 byte AccessKeys
     *         Errors
     */
    public SignatureResponse calculateSignature(byte[] paas, byte[] token) throws InblueException {
        byte[] resp = inBlueService.calculateSignature(paas, token);
        return new SignatureResponse(resp);
    }

    /**
     * Get Access Id
     *
     * @return accessId
     * @throws InblueException
     *
     */
    public byte[] getAccessId() throws InblueException {
        return inBlueService.getAccessId();
    }

    /**
     * Each byte becomes two uppercase hex digits. For example, 0x5A gives "5A" and -1 (0xFF) gives
     * "FF". The masking keeps both indexes in 0..15.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Holds the five fields sliced from one 45-byte CIDPU record. The getters return the internal
     * arrays directly.
     */
    public static class KeyMetaData {

        final private byte[] accessKeyNumber;
        final private byte[] keyParameters;
        final private byte[] startUsePeriod;
        final private byte[] endUseDatePu;
        final private byte[] rights;

        KeyMetaData(byte[] accessKeyNumber, byte[] keyParameters, byte[] startUsePeriod, byte[] endUseDatePu, byte[] rights) {

            this.accessKeyNumber = accessKeyNumber;
            this.keyParameters = keyParameters;
            this.startUsePeriod = startUsePeriod;
            this.endUseDatePu = endUseDatePu;
            this.rights = rights;

        }

        public byte[] getCidpu() {
            return accessKeyNumber;
        }

        public byte[] getTsrPu() {
            return keyParameters;
        }

        public byte[] getStartDatePu() {
            return startUsePeriod;
        }

        public byte[] getEndDatePu() {
            return endUseDatePu;
        }

        public byte[] getRights() {
            return rights;
        }

        static ArrayList<KeyMetaData> ArrayListToPublicKeyParameters(ArrayList<byte[]> listeOfArrays) {

            byte[] allParametersFull;
            byte[] accessKeyNumber;
            byte[] keyParameters;
            byte[] startUsePeriod;
            byte[] endUseDatePu;
            byte[] rights;
            ArrayList<KeyRing.KeyMetaData> result = new ArrayList<KeyRing.KeyMetaData>();

            // An empty input is logged and gives an empty result, not null.
            if (!listeOfArrays.isEmpty()) {
                for (int k = 0; k < listeOfArrays.size(); k++) {

                    // for an index value k, we find the element of the arrayList: listeOfArrays.get(k)
                    allParametersFull = listeOfArrays.get(k);

                    // Offsets within a record: CIDPU 0-31, TSRPU 32-35, start date 36-39, end date
                    // 40-43, rights 44. A shorter record would make copyOfRange pad the missing
                    // bytes with zeros.
                    accessKeyNumber = Arrays.copyOfRange(allParametersFull, 0, VK_CIDPU_SIZE);
                    keyParameters = Arrays.copyOfRange(allParametersFull, VK_CIDPU_SIZE, VK_CIDPU_SIZE + VK_TSRPU_SIZE);
                    startUsePeriod = Arrays.copyOfRange(allParametersFull, VK_CIDPU_SIZE + VK_TSRPU_SIZE, VK_CIDPU_SIZE + VK_TSRPU_SIZE + VK_START_DATE_PU_SIZE);
                    endUseDatePu = Arrays.copyOfRange(allParametersFull, VK_CIDPU_SIZE + VK_TSRPU_SIZE + VK_START_DATE_PU_SIZE, VK_CIDPU_SIZE + VK_TSRPU_SIZE + VK_START_DATE_PU_SIZE + VK_END_DATE_PU_SIZE);
                    rights = Arrays.copyOfRange(allParametersFull, VK_CIDPU_SIZE + VK_TSRPU_SIZE + VK_START_DATE_PU_SIZE + VK_END_DATE_PU_SIZE, VK_CIDPU_SIZE + VK_TSRPU_SIZE + VK_START_DATE_PU_SIZE + VK_END_DATE_PU_SIZE + VK_RIGHTS_SIZE);
                    result.add(new KeyMetaData(accessKeyNumber, keyParameters, startUsePeriod, endUseDatePu, rights));
                }
            } else {
                Log.e(TAG, "The list is empty");
            }
            return result;
        }
    }


    /**
     * Representation of the retry count + the pin code error (if exists)
     */
    public class PinCodeStatus {
        private final byte attemptsCount;
        private final KeyRing.PinCodeError errorCode;

        /**
         * The error byte is used as an ordinal into PinCodeError. Any value outside 0..4,
         * including a negative byte, throws inside the try and maps to OTHER_ERROR.
         */
        PinCodeStatus(byte attemptsCount, byte errorByte){
            this.attemptsCount = attemptsCount;
            PinCodeError err;
            try {
                err = PinCodeError.values()[errorByte];
            }catch (Exception e) {
                err = PinCodeError.OTHER_ERROR;
            }
            errorCode = err;
        }

        public byte getRemainingAttemptsCount() {
            return attemptsCount;
        }

        public PinCodeError getErrorCode() {
            return errorCode;
        }

    }

    /**
     * PUK status uses the same two-byte layout and the same PinCodeError mapping as the PIN
     * status.
     */
    public class PukCodeStatus extends PinCodeStatus {
        PukCodeStatus(byte attemptsCount, byte errorByte){
            super(attemptsCount, errorByte);
        }
    }

    /**
     * Representation of the signature, the access id and the access keys error
     */
    public class SignatureResponse {
        private final byte[] signature;
        private final byte[] accessId;
        private final KeyRing.AccessKeysError errorCode;

        SignatureResponse(byte[] response){
            signature = Arrays.copyOfRange(response, 0, ACCESS_SIGNATURE_SIZE);
            accessId = Arrays.copyOfRange(response, ACCESS_SIGNATURE_SIZE,ACCESS_SIGNATURE_SIZE + ACCESS_ID_SIZE);
            // The error byte is the 65th byte, at index 64. Unknown or negative values map to
            // OTHER_ERROR, as in PinCodeStatus.
            byte errorByte = response[ACCESS_SIGNATURE_SIZE + ACCESS_ID_SIZE];
            AccessKeysError err;
            try {
                err = AccessKeysError.values()[errorByte];
            }catch (Exception e) {
                err = AccessKeysError.OTHER_ERROR;
            }
            errorCode = err;
        }

        public byte[] getSignature() {
            return signature;
        }

        public byte[] getAccessId() {
            return accessId;
        }

        public AccessKeysError getErrorCode() {
            return errorCode;
        }

    }

    /**
     * Representation of the global status: sidpr set and keyring full
     */
    public class GlobalStatus {
        private final boolean sidprSet;
        private final boolean keyRingFull;

        GlobalStatus(byte sidprSet, byte keyRingFull){
            this.sidprSet = byteToBoolean(sidprSet);
            this.keyRingFull = byteToBoolean(keyRingFull);
        }

        private boolean byteToBoolean(byte value) {
            return (value != 0);
        }

        public boolean isSidprSet() {
            return sidprSet;
        }

        public boolean isKeyRingFull() {
            return keyRingFull;
        }
    }

    /**
     * These values go to the TEE as the presentPinCode functionality byte: 0 does nothing and 1
     * enables TSR.
     */
    public enum PinCodeFunctionality {
        NOTHING ((byte) 0),
        ENABLE_TSR ((byte) 1);

        private byte value;
        PinCodeFunctionality(byte value) {
            this.value = value;
        }

        public byte get(){return value;}
    }

    /**
     * List of errors that can be raised by the keyring when trying to use the
     * pin code.
     */
    public enum PinCodeError {
        /**
         * Decoding uses values()[byte], and the service writes OTHER_ERROR.ordinal(). The
         * declaration order must therefore stay equal to the wire codes 0 to 4, and the value
         * field does not take part.
         */
        NO_ERRROR (0), WRONG_PIN (1), PIN_BLOCKED (2), OTHER_ERROR (3), PIN_NOT_SET(4);
        private int value;
        PinCodeError(int value) {
            this.value = value;
        }
    }

    public enum AccessKeysError {
        /**
         * This enum follows the same ordinal rule: order must match wire codes 0 to 3, since
         * SignatureResponse and calculateSignature use ordinals.
         */
        NO_ERRROR(0), NOT_PRESENT(1), WRONG_PARAMETER(2), OTHER_ERROR(3);
        private int value;
        AccessKeysError(int value) {
            this.value = value;
        }
    }

}
