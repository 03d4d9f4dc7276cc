/*
 * Implements IInblue by running each request in its own TEE session: a public method sizes an
 * output buffer, calls openTEE, makes one Connector call, calls closeTEE and then interprets the
 * result. The TA id in tauuid is looked up once in the constructor and reused for every session.
 * teeOpen lets closeTEE run again from catch blocks without a second close. Any exception inside a
 * try, including an InblueException thrown there, is rethrown as a new InblueException holding
 * only the message. PIN, PUK and signature methods return their buffer on agent errors;
 * confirmOwnership and checkInitKey return the raw code; the rest throw.
 */
package com.jallazo.inblue.keyring.gto.sdk;

import android.content.Context;
import android.util.Log;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.jallazo.inblue.keyring.gto.sdk.connector.Connector;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin;

import java.util.ArrayList;

/**
 * GTO services access implementation of IInBlue interface for SoftTee. This
 * service will manage the opening and closing of the communication channel with
 * the GTO agents
 *
 */

public class InblueSoftTEEService implements IInblue {

    /**
     * Log TAG for Android
     */
    private static final String TAG = "InBlue.SoftTee";
    /**
     * Indexes into the int array returned by Connector.getCidpuList. Slot 0 holds the agent's
     * result code and slot 1 the number of output bytes it wrote, which bounds the split loop.
     */
    private static final int RESULT_COMMAND_GET_LIST_CIDPU_INDEX = 0;
    private static final int LENGTH_ALLOCATED_BUFFER_GET_LIST_CIDPU_INDEX = 1;
    /*
     * SoftTee tauuid
     */
    byte[] tauuid;
    /**
     * Service Id available at the GTO agent
     */
    private byte[] service_ID;
    /**
     * True while a session opened by openTEE has not yet been closed
     */
    private boolean teeOpen;

    /**
     * If TaAdmin throws, the exception is only printed, so construction still succeeds and tauuid
     * keeps its default null, which openTEE later hands to Connector.openTEE.
     */
    public InblueSoftTEEService(byte[] service_Id, Context context) {
        this.service_ID = service_Id;
        AndroidContextResolver.setContext(context);
        try {
            tauuid = TaAdmin.getInstance(context).getTaId();
        } catch (InblueException e) {
            e.printStackTrace();
        }
    }


    /**
     * teeOpen is set only after Connector.openTEE returns, so when opening fails, the closeTEE
     * calls in the callers' catch blocks return without touching the connector.
     */
    private void openTEE() throws InblueException {


        try {
            Connector.openTEE(0, tauuid, null, 0);
            teeOpen = true;
        } catch (Exception e) {
            throw new InblueException(e.getMessage());
        }
    }

    /**
     * The flag is cleared before Connector.closeTEE, so the extra closeTEE in a catch block, run
     * after the try already closed the session, does nothing.
     */
    private void closeTEE() {
        if (!teeOpen) {
            return;
        }
        teeOpen = false;
        Connector.closeTEE();
    }

    @Override
    public byte[] calculateSignature(byte[] paas, byte[] token)
            throws InblueException {
        // 65 bytes, laid out the way KeyRing.SignatureResponse reads them: a 32-byte signature, a
        // 32-byte access id, then one AccessKeysError byte at index 64.
        byte[] outputBuffer = new byte[65];
        try {
            openTEE();
            // A nonzero agent code does not throw; the buffer is still returned. If the agent left
            // the error byte at 0 (NO_ERRROR), it is set to OTHER_ERROR's ordinal, 3, so the
            // caller still sees a failure.
            if(Connector.calculateSignature(paas, token, outputBuffer)!=0){
                if(outputBuffer[64]==0){
                    outputBuffer[64] = (byte)KeyRing.AccessKeysError.OTHER_ERROR.ordinal();
                }
            }
            closeTEE();
        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }
        return outputBuffer;
    }

    @Override
    public byte[] calculateResponse(byte[] serviceId, byte[] na, byte symmetricKeyNu, byte[] publicKeyPc, byte isSigned, byte isEncrypted,
                                    byte authorizeUpdate) throws InblueException {
        // The response is as long as publicKeyPc: a 64-byte input gives a 64-byte output buffer.
        byte[] outputBuffer = new byte[publicKeyPc.length];

        // The single-byte arguments are wrapped in one-element arrays because the Connector call
        // takes byte arrays.
        byte[] symmetricKeyNuBuff = {symmetricKeyNu};

        byte[] isSignedBuff = {isSigned};
        byte[] isEncryptedBuff = {isEncrypted};
        byte[] authorizeUpdateBuff = {authorizeUpdate};
        try {
            // Opening, computing and closing are each timed with System.nanoTime and logged in
            // nanoseconds.
            long startTime = System.nanoTime();
            openTEE();
            long endTime = System.nanoTime();
            long duration = (endTime - startTime);
            Log.i(TAG, "Time to open TEE: " + duration);

            startTime = System.nanoTime();
            int errorCode = Connector.calculateResponse(serviceId, na, symmetricKeyNuBuff, publicKeyPc, isSignedBuff, isEncryptedBuff,
                    authorizeUpdateBuff, outputBuffer);
            endTime = System.nanoTime();
            duration = (endTime - startTime);
            Log.i(TAG, "Time to calculate the response: " + duration);

            startTime = System.nanoTime();
            closeTEE();
            endTime = System.nanoTime();
            duration = (endTime - startTime);
            Log.i(TAG, "Time to close TEE: " + duration);

            // Handle error code
            if (errorCode != 0) {
                // The code is checked only after closeTEE, so the session is already released.
                // This throw lands in the catch below, whose closeTEE then does nothing and which
                // rewraps the same message.
                throw new InblueException("Generic Action execution failed");
            }
        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }
        return outputBuffer;
    }

    @Override
    public int remoteService (byte[] requestBuf) throws InblueException {
        try {
            openTEE();
            int result = Connector.remoteService (null, null, requestBuf, null, null);
            closeTEE();
            // Only -1 counts as failure; any other value, zero or not, is returned as the result.
            if(result == -1)
                throw new InblueException("remote service execution failed");

            return result;

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }

    }

    @Override
    public byte[] calculateSSync(byte[] serviceId, byte[] nu,
                                 byte[] encryptedPc) throws InblueException {
        // The S_SYNC result is read into a fixed 48-byte buffer.
        byte[] outputBuffer = new byte[48];
        try {
            openTEE();
            int errorCode = Connector.calculateSSync(null, serviceId, nu, encryptedPc, outputBuffer);
            closeTEE();

            // Handle error code
            if (errorCode != 0) {
                throw new InblueException("calculateSSync execution failed");
            }
        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }
        return outputBuffer;
    }

    /**
     * getMaxNumberOfKeys opens and closes its own session before this method opens a second one,
     * so the buffer size is known before the agent fills it. The key count is read unsigned: a
     * count byte of 0xFF gives 255 × 45 = 11475 bytes, 10 gives 450, and 0 gives an empty buffer.
     */
    @Override
    public ArrayList<byte[]> getCidpuList(byte[] serviceId) throws InblueException {

        // 45 bytes per key: CIDPU + TSRPU + start date + end date + rights
        int gto_keys_list_len_max = (getMaxNumberOfKeys()[0] & 0xFF) * 45;

        // Allocation of the maximum size (it is required)
        byte[] outputBuffer = new byte[gto_keys_list_len_max];
        ArrayList<byte[]> allParametersFullList = new ArrayList<byte[]>();

        try {
            openTEE();
            int[] errorCode = Connector.getCidpuList(null, serviceId, outputBuffer);
            closeTEE();

            Log.i("SoftTee outCidpubuffer", " outputCidpuBufLen  "+errorCode[LENGTH_ALLOCATED_BUFFER_GET_LIST_CIDPU_INDEX]);
            // Handle error code
            if (errorCode[RESULT_COMMAND_GET_LIST_CIDPU_INDEX] != 0) {
                // This throw comes after closeTEE and is caught below, which rethrows with the
                // same message, so the err value stays in the final exception.
                throw new InblueException("get Cidpu List execution failed. err = " + errorCode[RESULT_COMMAND_GET_LIST_CIDPU_INDEX]);
            }

            // We break the array outputBuffer into smaller arrays of 45 bytes and add those smaller arrays to an array list
            for (int i = 0; i < errorCode[LENGTH_ALLOCATED_BUFFER_GET_LIST_CIDPU_INDEX]; i += 45) {
                // Each pass copies one 45-byte record starting at offset i. A written length of 90
                // gives entries at offsets 0 and 45, and a length of 0 gives an empty list.
                byte[] smallArray = new byte[45];
                System.arraycopy(outputBuffer, i, smallArray, 0, 45);
                allParametersFullList.add(smallArray);
            }

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }

        return allParametersFullList;
    }

    @Override
    public byte[] getKeyParameters(byte[] serviceId, byte[] nu,
                                   byte symmetricKeyNumber) throws InblueException {
        // The key number goes to the agent as a one-element array. The same byte also picks the
        // output size below, so key number 1 gives 32 bytes and any other value gives 64.
        byte[] symmetricKeyNumberBuff = {symmetricKeyNumber};

        byte[] outputBuffer ;
        // Output size depends on the requested key type: 32 bytes for type 1, 64 bytes otherwise
        if (symmetricKeyNumber == 1) {
            outputBuffer = new byte[32];
        } else {
            outputBuffer = new byte[64];
        }

        try {
            openTEE();
            int errorCode = Connector.getKeyParameters(null, serviceId, nu, symmetricKeyNumberBuff, outputBuffer);
            closeTEE();

            // Handle error code
            if (errorCode != 0) {
                throw new InblueException("get Key parameters execution failed");
            }
        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }

        return outputBuffer;
    }

    @Override
    public byte[] getVersion() throws InblueException {
        // The version is read into a fixed 2-byte buffer.
        byte[] outputBuffer = new byte[2];
        try {
            openTEE();
            int errorCode = Connector.getVersion(outputBuffer);
            closeTEE();

            // Handle error code
            if (errorCode != 0) {
                throw new InblueException("get version execution failed");
            }

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }
        return outputBuffer;
    }

    @Override
    public byte[] getMaxNumberOfKeys() throws InblueException {
        // One byte, which getCidpuList reads unsigned as the key count.
        byte[] outputBuffer = new byte[1];
        try {
            openTEE();
            int errorCode = Connector.getMaxNumberOfKeys(outputBuffer);
            closeTEE();

            // Handle error code
            if (errorCode != 0) {
                throw new InblueException("get max number of keys execution failed");
            }

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }
        return outputBuffer;
    }

    @Override
    public byte[] getSidpu() throws InblueException {
        // The sidpu is returned in a fixed 16-byte buffer.
        byte[] sidpu = new byte[16];
        try {
            openTEE();
            int errorCode = Connector.getSidpu(sidpu);
            closeTEE();

            // Handle error code
            if (errorCode != 0) {
                throw new InblueException("get sidpu execution failed");
            }

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }
        return sidpu;
    }

    @Override
    public byte[] getAccessId() throws InblueException {
        // The access id uses a fixed 32-byte buffer, the same size KeyRing uses for the access id
        // inside a signature response.
        byte[] accessId = new byte[32];
        try {
            openTEE();
            int errorCode = Connector.getAccessId(accessId);
            closeTEE();

            // Handle error code
            if (errorCode != 0) {
                throw new InblueException("get accessId execution failed");
            }

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }
        return accessId;
    }

    @Override
    public byte[] getPinCodeStatus() throws InblueException {
        // remaining attempts count + error code
        byte[] pinCodeStatusBuff = new byte[2];

        try {
            openTEE();
            int errorCode = Connector.getPinCodeStatus(pinCodeStatusBuff);
            // A nonzero agent code does not throw; the two-byte buffer is returned. Byte 1 is set
            // to PinCodeError.OTHER_ERROR's ordinal, 3, only when the agent left it at 0, so a
            // failure never reads as NO_ERRROR in KeyRing.PinCodeStatus.
            if(errorCode != 0) {
                if(pinCodeStatusBuff[1] == 0) {
                    pinCodeStatusBuff[1] = (byte) KeyRing.PinCodeError.OTHER_ERROR.ordinal();
                }
            }
            closeTEE();

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }

        return pinCodeStatusBuff;
    }

    @Override
    public byte[] getGlobalStatus(byte[] serviceId) throws InblueException {
        // sidpr set + keyring full
        byte[] globalStatusBuff = new byte[2];

        try {
            openTEE();
            int errorCode = Connector.getGlobalStatus(serviceId, globalStatusBuff);
            // Unlike the PIN methods, a nonzero code throws before closeTEE, and the catch closes
            // the session. On success, KeyRing reads byte 0 as the sidpr flag and byte 1 as the
            // keyring-full flag, where any nonzero byte means true.
            if(errorCode != 0) {
                throw new InblueException("get global status execution failed");
            }
            closeTEE();

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }

        return globalStatusBuff;
    }

    @Override
    public byte[] getPukCodeStatus() throws InblueException {
        // remaining attempts count + error code
        byte[] pukCodeStatusBuff = new byte[2];

        try {
            openTEE();
            int errorCode = Connector.getPukCodeStatus(pukCodeStatusBuff);
            // Same mapping as getPinCodeStatus. PinCodeError is used because KeyRing.PukCodeStatus
            // extends PinCodeStatus and decodes the byte with that enum.
            if(errorCode != 0) {
                if(pukCodeStatusBuff[1] == 0) {
                    pukCodeStatusBuff[1] = (byte) KeyRing.PinCodeError.OTHER_ERROR.ordinal();
                }
            }
            closeTEE();

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }

        return pukCodeStatusBuff;
    }

    @Override
    public byte[] setPinCode(byte[] oldPinCode, byte[] newPinCode) throws InblueException {
        // remaining attempts count + error code
        byte[] responseBuff = new byte[2];

        try {
            openTEE();
            int errorCode = Connector.setPinCode(oldPinCode, newPinCode, responseBuff);
            // Same status handling as getPinCodeStatus: the response is returned even when the
            // agent reports an error.
            if(errorCode != 0) {
                if(responseBuff[1] == 0) {
                    responseBuff[1] = (byte) KeyRing.PinCodeError.OTHER_ERROR.ordinal();
                }
            }
            closeTEE();

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }

        return responseBuff;
    }

    /**
     * tsrUserId carries what IInblue calls encryptedRandomNuId. functionality is a one-byte array
     * from KeyRing.PinCodeFunctionality: 0 for NOTHING and 1 for ENABLE_TSR.
     */
    @Override
    public byte[] presentPinCode(byte[] serviceId, byte[] pinCode,
                                 byte[] tsrUserId, byte[] functionality) throws InblueException {
        // remaining attempts count + error code
        byte[] responseBuff = new byte[2];

        try {
            openTEE();
            int errorCode = Connector.presentPinCode(null, serviceId, pinCode, tsrUserId, functionality, responseBuff);
            // As in getPinCodeStatus, an agent error is reported through byte 1 instead of an
            // exception.
            if(errorCode != 0) {
                if(responseBuff[1] == 0) {
                    responseBuff[1] = (byte) KeyRing.PinCodeError.OTHER_ERROR.ordinal();
                }
            }
            closeTEE();

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }

        return responseBuff;
    }

    @Override
    public byte[] unlockPinCode(byte[] pukCode) throws InblueException {
        // remaining attempts count + error code
        byte[] responseBuff = new byte[2];

        try {
            openTEE();
            int errorCode = Connector.unlockPinCode(pukCode, responseBuff);
            // A failed unlock is reported through the returned status bytes, with the same
            // OTHER_ERROR fallback.
            if(errorCode != 0) {
                if(responseBuff[1] == 0) {
                    responseBuff[1] = (byte) KeyRing.PinCodeError.OTHER_ERROR.ordinal();
                }
            }
            closeTEE();

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }

        return responseBuff;
    }

    @Override
    public int confirmOwnership(byte[] serviceId,
                                byte[] publicKeyC, byte symmetricKeyNumber, byte[] kVolMac)
            throws InblueException {
        byte[] symmetricKeyNumberBuff = {symmetricKeyNumber};
        int errorCode;
        try {
            openTEE();

            // The agent's code is returned unchanged, zero or not; only exceptions from opening
            // the session or from the connector become an InblueException.
            errorCode = Connector.confirmOwnership(null, serviceId, publicKeyC, symmetricKeyNumberBuff, kVolMac);
            closeTEE();

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }
        return errorCode;
    }

    @Override
    public int checkInitKey() throws InblueException {
        int errorCode;
        try {
            openTEE();
            // As with confirmOwnership, the raw result code is returned without mapping or
            // throwing.
            errorCode = Connector.checkInitKey();
            closeTEE();

        } catch (Exception e) {
            closeTEE();
            throw new InblueException(e.getMessage());
        }
        return errorCode;
    }
}
