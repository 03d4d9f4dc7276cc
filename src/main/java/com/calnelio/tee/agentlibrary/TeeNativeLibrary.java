/*
 * JNA binding to the native library "tee". Each method maps by name to an exported C function.
 * Byte arrays are copied into native memory for the call and back afterwards, so native writes
 * become visible in them. Pointer arguments refer to native memory. INSTANCE loads the library
 * once, when the interface is first initialized.
 */
package com.calnelio.tee.agentlibrary;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface TeeNativeLibrary extends Library {

    /** Instance of the native TEE library */
    TeeNativeLibrary INSTANCE = Native.load("tee", TeeNativeLibrary.class);

    int getSkCharset(byte[] rawData, int length) ;
    int bootstrap(byte[] eciesPublicKey, int aks_or_kbd, byte[] aksOrKbd, int CMDConfigBlockSize , short ptsmRequired );

    int OpenSession();
    
    int ExecuteCmdJni(byte[] command, int commandLength, Pointer outData,
            Pointer iDataBuffer);
    
    /**
     * JNA's default mapping reads the native int result as a boolean, with nonzero meaning true.
     */
    boolean initialize_tee(byte[] eciesPublicKey, int aks_or_kbd) ;

    void GetTeeId(byte[] rawData);

    void generateLOTACmd(byte[] lota_cmd);

    int getOutDataSize(Pointer output);

    int checkTeeStatus() ;

    int getCurrentKeysetUUID(byte[] rawData, int length);

    int bootstrapStatus();

    int prepareBootstrapReq(byte[] rawData, int length);
    
    void CloseSession();

    int InitializeContext();

    void FinalizeContext();

    int GetTaStatus(byte[] rawData, int length);

    int setUserData(byte[] rawData, int length);

    public int preInstallation();


}
