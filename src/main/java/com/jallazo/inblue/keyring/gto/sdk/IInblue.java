package com.jallazo.inblue.keyring.gto.sdk;

import java.util.ArrayList;

/**
 * GTO services access interface.
 */

public interface IInblue {

    /**
     * Get Cidpu List
     *
     * @param serviceId id service
     * @return Cidpu List (CIDPU = 32 bytes, TSRPU = 4 bytes, StartDate = 4 bytes, EndDate = 4 bytes, Rights = 1 bytes)
     */
    ArrayList<byte[]> getCidpuList(byte[] serviceId) throws InblueException;

    /**
     * Get key parameters
     *
     * @param serviceId          id service
     * @param nu                 sending to this user
     * @param symmetricKeyNumber Key number in the list
     * @return Key parameters
     */
    byte[] getKeyParameters(byte[] serviceId, byte[] nu, byte symmetricKeyNumber) throws InblueException;

    /**
     * Get Version
     *
     * @return Version
     */
    byte[] getVersion() throws InblueException;

    /**
     * Get max number of keys
     *
     * @return Max number of keys
     */
    byte[] getMaxNumberOfKeys() throws InblueException;

    /**
     * Calculate Response
     *
     * @param serviceId       id service
     * @param na              random na
     * @param symmetricKeyNu  Symmetric key number in the list
     * @param publicKeyPc     Public key
     * @param isSigned        signature flag byte
     * @param isEncrypted     encryption flag byte
     * @param authorizeUpdate authorisation update flag byte
     * @return key response
     * @throws InblueException
     */
    byte[] calculateResponse(byte[] serviceId,
                             byte[] na,
                             byte symmetricKeyNu,
                             byte[] publicKeyPc,
                             byte isSigned,
                             byte isEncrypted,
                             byte authorizeUpdate) throws InblueException;

    /**
     * Calculate Ssync
     *
     * @param serviceId   id service
     * @param nu          NU
     * @param encryptedPc encrypted PC
     * @return S_SYNC
     * @throws InblueException
     */
    byte[] calculateSSync(byte[] serviceId,
                          byte[] nu,
                          byte[] encryptedPc) throws InblueException;

    /**
     * Get Sidpu
     *
     * @return sidpu
     * @throws InblueException
     */
    byte[] getSidpu() throws InblueException;

    /**
     * Get Access id
     *
     * @return Access id
     * @throws InblueException
     */
    byte[] getAccessId() throws InblueException;

    /**
     * Set pin code
     *
     * @param oldPinCode Old pin code
     * @param newPinCode New pin code
     * @return Pin code status including error
     * @throws InblueException
     */
    byte[] setPinCode(byte[] oldPinCode, byte[] newPinCode) throws InblueException;

    /**
     * Present pin code
     *
     * @param serviceId         id service
     * @param pinCode           Pin code
     * @param encryptedRandomNuId Random Nu + ID
     * @param functionality     0: nothing, 1: Enable TSR
     * @return Response including error
     * @throws InblueException
     */
    byte[] presentPinCode(byte[] serviceId,
                          byte[] pinCode,
                          byte[] encryptedRandomNuId,
                          byte[] functionality) throws InblueException;

    /**
     * Get pin code status
     *
     * @return Pin code status including error
     * @throws InblueException
     */
    byte[] getPinCodeStatus() throws InblueException;

    /**
     * Get PUK code status
     *
     * @return PUK code status including error
     * @throws InblueException
     */
    byte[] getPukCodeStatus() throws InblueException;

    /**
     * Get global status
     * @param serviceId id service
     * @return sidpr and keyring status
     */
    byte[] getGlobalStatus(byte[] serviceId) throws InblueException;

    /**
     * Unlock Pin code
     *
     * @param pukCode PUK code
     * @return response and error
     * @throws InblueException
     */
    byte[] unlockPinCode(byte[] pukCode) throws InblueException;

    /**
     * Confirm Ownership
     *
     * @param serviceId          id service
     * @param publicKeyC         Public key c
     * @param symmetricKeyNumber K_VOL number
     * @param kVolMac            K_VOL MAC,  K_vol||ccPC||token
     * @return Response including error
     * @throws InblueException
     */
    int confirmOwnership(byte[] serviceId,
                         byte[] publicKeyC,
                         byte symmetricKeyNumber,
                         byte[] kVolMac) throws InblueException;

    /**
     * Calculate Signature
     *
     * @param paas  PaaS
     * @param token Token
     * @return Signature,  Access ID, Error
     * @throws InblueException
     */
    byte[] calculateSignature(byte[] paas,
                              byte[] token) throws InblueException;

    /**
     * Check Init key
     *
     * @return result code
     * @throws InblueException
     */
    int checkInitKey() throws InblueException;

    /**
     * Sends a raw request buffer to the keyring. The SoftTEE implementation turns a result of -1
     * into an InblueException and returns every other result unchanged. Callers must therefore
     * read a non-negative or other negative value as a status code, not as success. Each call
     * opens and closes its own TEE session.
     */
    int remoteService(byte[] requestBuf) throws InblueException;

}
