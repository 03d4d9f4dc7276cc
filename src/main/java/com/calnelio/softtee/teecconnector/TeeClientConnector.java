/*
 * Bridges Java callers to a native SoftTee command entry point. Every public operation follows the
 * same pattern: it passes its argument (or null) through BindingHelper.encryptParamAndSign, hands
 * the result to the native executeCmd with a command code and an output size, then checks the
 * returned bytes. Scalar results are read from the start of the returned array as little-endian
 * int or long values, and a sentinel or unexpected value becomes a RuntimeException rather than
 * being returned. Callers reach the single instance through getInstance, and the Java object
 * itself has no instance fields.
 */
package com.calnelio.softtee.teecconnector;

import android.util.Log;

import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.util.BindingHelper;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TeeClientConnector {

     /**
      * Created lazily by getInstance, which is synchronized so that concurrent first calls build
      * only one instance.
      */
     private static TeeClientConnector instance = null;

     private static final String TAG = TeeClientConnector.class.getSimpleName();
     private static final int UUID_LENGTH = 16;

     /**
      * Command codes passed as cmdType to executeCmd; each command method below uses exactly one
      * of them.
      */
     private static final int CMD_INITIALIZE_CONTEXT = 1;
     private static final int CMD_OPEN_SESSION = 2;
     private static final int CMD_SEND_COMMAND = 3;
     private static final int CMD_CLOSE_SESSION = 4;
     private static final int CMD_FINALIZE_CONTEXT = 5;
     private static final int CMD_GET_TEE_ID = 6;
     private static final int CMD_GET_TA_STATUS = 7;
     private static final int CMD_GET_LOTA_COMMAND = 8;
     private static final int CMD_CLEAR_STORAGE = 9;
     private static final int CMD_SET_LOG_LEVEL = 10;
     private static final int CMD_GET_ROOTED_STATUS = 11;
     /**
      * Message for the RuntimeException thrown when the native call returns null or the failure
      * sentinel -1.
      */
     private static final String TAMPER_MESSAGE = "Tampering in method call detected.";

     /**
      * Returns singleton instance of TeeClientConnector
      * @return Instance of TeeClientConnector
      */
     public static synchronized TeeClientConnector getInstance() {
          if (instance == null) {
               instance = new TeeClientConnector();
          }
          return instance;
     }

     /**
      * @return TEE id
      */
     public byte[] getTeeId() {
          if (LogConfig.logEnabled) {
               Log.d("TEE.java","getTeeId");
          }
          // With no parameter, null is signed, and the signed buffer's own length is passed as the
          // expected output size, the same convention the other parameterless commands use.
          byte[] data = BindingHelper.encryptParamAndSign(null);
          byte[] teeId = executeCmd(CMD_GET_TEE_ID, data, data.length);
          // A null result is the only failure checked here; otherwise the bytes are returned as
          // they came back.
          if (teeId == null) {
               throw new RuntimeException(TAMPER_MESSAGE);
          }
          if (LogConfig.logEnabled) {
               Log.i(TAG, "getTeeId:teeId: " + HexStringHelper.convertBytesToHex(teeId));
          }
          return teeId;
     }


     /**
      * Retrieves trustlet status
      * @param uuid uuid of trustlet executable whose status is getting checked for
      * @return trustlet status; a status of -1 throws
      */
     public int getTaStatus(byte[] uuid) {
          // Rejected up front because uuid.length is needed below for the output size.
          if (uuid == null) {
               throw new RuntimeException(TAMPER_MESSAGE);
          }
          int uuidSize = uuid.length;
          if (LogConfig.logEnabled) {
               Log.d("TEE.java","geTaStatus uuid size:" + uuidSize);
          }
          // Unlike the parameterless commands, the output size here is the raw uuid length (16 for
          // a 16-byte uuid), not the length of the signed buffer.
          byte[] out = executeCmd(CMD_GET_TA_STATUS, BindingHelper.encryptParamAndSign(uuid), uuidSize);
          // The first four bytes are read little-endian, so 02 00 00 00 gives status 2; a reply
          // shorter than four bytes makes getInt throw BufferUnderflowException.
          int status = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).getInt();
          if (status == -1) {
               throw new RuntimeException(TAMPER_MESSAGE);
          }
          if (LogConfig.logEnabled) {
               Log.i(TAG, "geTaStatus:status:" + status);
          }
          return status;
     }

     /**
      * IO command to initialize context
      *
      * @return 0; any other value throws
      */
     public long initializeContext() {
          if (LogConfig.logEnabled) {
               Log.i(TAG,"initializeContext");
          }
          byte[] data = BindingHelper.encryptParamAndSign(null);
          byte[] output = executeCmd(CMD_INITIALIZE_CONTEXT, data, data.length);
          // Eight little-endian bytes are read, and any nonzero value throws, so a successful call
          // always returns 0.
          long contextId = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN).getLong();
          if (contextId != 0) {
               throw new RuntimeException(TAMPER_MESSAGE);
          }
          return contextId;
     }

     /**
      * @return 0; any other value throws
      */
     public long openSession() {
          if (LogConfig.logEnabled) {
               Log.i(TAG,"openSession");
          }
          byte[] data = BindingHelper.encryptParamAndSign(null);
          byte[] output = executeCmd(CMD_OPEN_SESSION, data, data.length);
          // As in initializeContext, only 0 gets past this check, so 0 is the only value ever
          // returned.
          long sessionID = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN).getLong();
          if (sessionID != 0) {
               throw new RuntimeException(TAMPER_MESSAGE);
          }
          return sessionID;
     }

     /**
      * @param output command data to send
      * @param outputSize expected output size
      * @return returnedValue returned value by soft tee
      */
     public byte[] sendCommand(byte[] output, int outputSize) {
          // The command bytes are signed before sending, while outputSize is forwarded unchanged
          // to the native side.
          byte[] data = BindingHelper.encryptParamAndSign(output);
          byte[] result = executeCmd(CMD_SEND_COMMAND, data, outputSize);
          byte[] checkedResult = result;
          if (checkedResult == null) {
               throw new RuntimeException(TAMPER_MESSAGE);
          }
          return checkedResult;
     }

     /**
      * Close's the session
      */
     public void closeSession() {
          if (LogConfig.logEnabled) {
               Log.i(TAG,"closeSession");
          }
          byte[] data = BindingHelper.encryptParamAndSign(null);
          byte[] output = executeCmd(CMD_CLOSE_SESSION, data, data.length);
          // The decoded value is discarded; the read only makes a null reply
          // (NullPointerException) or one shorter than eight bytes (BufferUnderflowException)
          // throw.
          ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN).getLong();
     }

     /**
      * finalize context
      */
     public void finalizeContext() {
          if (LogConfig.logEnabled) {
               Log.i(TAG,"finalizeContext");
          }
          byte[] data = BindingHelper.encryptParamAndSign(null);
          byte[] output = executeCmd(CMD_FINALIZE_CONTEXT, data, data.length );
          // Same as closeSession: the value is read only so that a null or short reply throws.
          ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN).getLong();
     }

     /**
      * @return the instruction necessary to trigger parser
      */
     public byte[] getLotaCommand() {
          if (LogConfig.logEnabled) {
               Log.d("TEE.java","getLotaCommand");
          }
          byte[] data = BindingHelper.encryptParamAndSign(null);
          byte[] lotaCommand = executeCmd(CMD_GET_LOTA_COMMAND, data, data.length);
          // A null reply throws; otherwise the raw bytes are returned.
          if (lotaCommand == null) {
               throw new RuntimeException(TAMPER_MESSAGE);
          }
          if (LogConfig.logEnabled) {
               Log.i(TAG, "getLotaCommand: " + HexStringHelper.convertBytesToHex(lotaCommand));
          }
          return lotaCommand;
     }

     public void clearStorageOnFailure(){
          if (LogConfig.logEnabled) {
               Log.i(TAG, "clearStorageOnFailure");
          }
          byte[] input = BindingHelper.encryptParamAndSign(null);
          byte[] outputIO = executeCmd(CMD_CLEAR_STORAGE, input, input.length);
          // Status 0 means success; any other value throws with its own message instead of
          // TAMPER_MESSAGE.
          int status = ByteBuffer.wrap(outputIO).order(ByteOrder.LITTLE_ENDIAN).getInt();
          if( status != 0){
                throw new RuntimeException("Clear storage failed.");
          }
          if (LogConfig.logEnabled) {
               Log.i(TAG, "clearStorageOnFailure: status= "+status);
          }
     }

     public int setDebugLogLevel(byte loglevel) {
          if (LogConfig.logEnabled) {
               Log.i(TAG,"setDebugLogLevel");
          }
          // The single log-level byte is wrapped in a one-element array so it can be signed like
          // any other parameter.
          byte [] data = {loglevel};
          byte[] input = BindingHelper.encryptParamAndSign(data);
          byte[] outputIO = executeCmd(CMD_SET_LOG_LEVEL, input, input.length);
          int status = ByteBuffer.wrap(outputIO).order(ByteOrder.LITTLE_ENDIAN).getInt();
          // Only 0 passes, so the method returns 0 whenever it returns.
          if( status != 0){
            throw new RuntimeException("Set loglevel failed.");
          }
          if (LogConfig.logEnabled) {
               Log.i(TAG, "setDebugLogLevel: status= "+status);
          }
        return status;
     }

     public int getDeviceRootedStatus() {
          if (LogConfig.logEnabled) {
               Log.i(TAG,"getDeviceRootedStatus");
          }
          byte[] input = BindingHelper.encryptParamAndSign(null);
          byte[] outputIO = executeCmd(CMD_GET_ROOTED_STATUS, input, input.length);
          int status = ByteBuffer.wrap(outputIO).order(ByteOrder.LITTLE_ENDIAN).getInt();
          // Only values greater than 1 are rejected, so 0 and 1 are passed back to the caller.
          if( status > 1){
            throw new RuntimeException("Get device rooted status failed.");
          }
          if (LogConfig.logEnabled) {
               Log.i(TAG, "getDeviceRootedStatus: status= "+status);
          }
          return status;
     }
     /**
      * @param cmdType SoftTee IO command type
      * @param data input data
      * @param outputSize output size
      * @return output packet
      */
     private native byte[] executeCmd(int cmdType, byte[] data, int outputSize);
}
