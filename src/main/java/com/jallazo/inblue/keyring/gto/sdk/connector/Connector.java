package com.jallazo.inblue.keyring.gto.sdk.connector;

/**
 * Bridge to native TA code: every method is static and native, and no static initializer here
 * loads the native library, so it must already be loaded before any call or Java throws
 * UnsatisfiedLinkError. Most methods return an int status and write their result into a byte array
 * the caller allocates, so the caller must size OutBuffer and the other output arrays. Only
 * openTEE is passed an explicit output length. getCidpuList returns its list as int[].
 * remoteService takes its notification index as a boxed Integer, while confirmOwnership takes it
 * as a byte array.
 */
public class Connector {

	// ****************************************************
	// **************** App Package Functions **************
	// ****************************************************
	/**
	 * open TEE
	 * 
	 * @param ExpOpApHandle
	 * @param InBuffer
	 * @param OutBuffer
	 * @param OutBufferLength
	 */
	public native static int openTEE(int ExpOpApHandle, byte[] InBuffer,
			byte[] OutBuffer, int OutBufferLength);

	/**
	 * Close TEE
	 **/

	public native static void closeTEE();

	// ****************************************************
	// ***************** TA Functions **********************
	// ***************************************************

	/**
	 * Returns the inBlue© Secure Element version
	 * 
	 * @param OutBuffer
	 */
	public static native int getVersion(byte[] OutBuffer);

	/**
	 * openGP to open GP interface
	 * 
	 * @param OutBuffer
	 */
	public static native int openGP(byte[] OutBuffer);

	/**
	 * Returns the inBlue© Secure Element SIDPU identifier
	 * 
	 * @param OutBuffer
	 */
	public static native int getSidpu(byte[] OutBuffer);

	/**
	 * Returns the inBlue© Secure Element maximum number of keys supported
	 * 
	 * @param OutBuffer
	 */
	public static native int getMaxNumberOfKeys(byte[] OutBuffer);

	/**
	 * Set the provided PIN to the inBlue© Secure Element
	 * 
	 * @param PinLength
	 * @param PinValue
	 * @param OutBuffer
	 */
	public static native int setPinCode(byte[] PinLength, byte[] PinValue,
			byte[] OutBuffer);

	/**
	 * Presents the PIN code to the inBlue© Secure Element
	 * 
	 * @param PinLength
	 * @param PinValue
	 * @param AlphaNumber
	 * @param BetaThread
	 * @param KeyIndex
	 * @param OutBuffer
	 */
	public static native int presentPinCode(byte[] PinLength, byte[] PinValue,
			byte[] AlphaNumber, byte[] BetaThread, byte[] KeyIndex,
			byte[] OutBuffer);

	/**
	 * Returns the inBlue© Secure Element ID-PU list
	 * 
	 * @param PinLength
	 * @param PinValue
	 * @param OutBuffer
	 */
	public static native int[] getCidpuList(byte[] PinLength, byte[] PinValue,
			byte[] OutBuffer);

	/**
	 * Checks if the inBlue© Secure Element key is initialized
	 */
	public static native int checkInitKey();

	/**
	 * Unblock the inBlue© Secure Element PIN code with the PUK code
	 * 
	 * @param PukLength
	 * @param PukValue
	 */
	public static native int unlockPinCode(byte[] PukLength, byte[] PukValue);

	/**
	 * Returns the inBlue© Secure Element PIN status
	 */
	public static native int getPinCodeStatus(byte[] OutBuffer);

	/**
	 * Receives and processes a remote image
	 * 
	 * @param Alpha
	 * @param PinValue
	 * @param Msg3
	 * @param Msg4
	 * @param NotificationIndex
	 */
	public static native int remoteService(byte[] Alpha, byte[] PinValue,
			byte[] Msg3, byte[] Msg4, Integer NotificationIndex);

	/**
	 * Confirms the ownership of the inBlue© Secure Element
	 * 
	 * @param Msg3
	 * @param Msg4
	 * @param Msg6
	 * @param Msg8
	 * @param NotificationIndex
	 */

	public static native int confirmOwnership(byte[] Msg3, byte[] Msg4,
			byte[] Msg6, byte[] Msg8, byte[] NotificationIndex);

	/**
	 * Calculate the synchronization adjustment value
	 * 
	 * @param ProcessInitial
	 * @param AlphaNumber
	 * @param BetaThread
	 * @param KeyIndex
	 * @param PokeCode
	 */
	public static native int calculateSSync(byte[] ProcessInitial,
			byte[] AlphaNumber, byte[] BetaThread, byte[] KeyIndex,
			byte[] PokeCode);

	/**
	 * Calculate the response code for remote controls
	 * 
	 * @param LeadingZero
	 * @param DigestAlgorithm
	 * @param ActionIndex
	 * @param AlphaNumber
	 * @param BetaThread
	 * @param KeyIndex
	 * @param Iterations
	 * @param PokeCode
	 */
	public static native int calculateResponse(byte[] LeadingZero,
			byte[] DigestAlgorithm, byte[] ActionIndex, byte[] AlphaNumber,
			byte[] BetaThread, byte[] KeyIndex, byte[] Iterations,
			byte[] PokeCode);

	/**
	 * Calculates a signature
	 * 
	 * @param private_key
	 * @param commit
	 * @param signature
	 */
	public static native int calculateSignature(byte[] private_key, byte[] commit, 
			byte[] signature);

	/**
	 * Returns the parameter values for a provided key index
	 * 
	 * @param KeyIndex
	 * @param OutBuffer
	 * @param Mask
	 * @param ParameterKey
	 * @param InitialValue
	 */
	public static native int getKeyParameters(byte[] KeyIndex,
			byte[] OutBuffer, byte[] Mask, byte[] ParameterKey, byte[] InitialValue);

	/**
	 * Gets the global inBlue© Secure Element status
	 */
	public static native int getGlobalStatus(byte[] IndexList, byte[] OutBuffer);

	/**
	 * Gets the inBlue© Secure Element access identifier
	 */
	public static native int getAccessId(byte[] OutBuffer);

	/**
	 * Returns the inBlue© Secure Element PUK status
	 */
	public static native int getPukCodeStatus(byte[] OutBuffer);

}
