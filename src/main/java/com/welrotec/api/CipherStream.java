package com.welrotec.api;

/**
 * Stateful cipher session created by StorageFactory.createCipher. The methods assume an order:
 * init with a SecureData and setMode before processBytes, which may be called repeatedly. doFinal
 * then completes the operation, and release frees temporary resources. Size output buffers with
 * getOutputSize so that processBytes and doFinal fit at their offsets.
 */
public interface CipherStream {
	/**
	 * Sets the cipher to encrypt/decrypt.
	 * 
	 * @param mode
	 *            the CipherMode that defines either encrypt or decrypt.
	 * @throws StorageException
	 */
	void setMode(CipherMode mode) throws StorageException;

	/**
	 * Method to check if the cipher stream is initialized
	 * 
	 * @return true if the stream is initialized. False -otherwise.
	 */
	boolean isInitialized();

	/**
	 * Get the output size of the cipher, knowing the length of the input data
	 * in bytes.
	 * 
	 * @param inputLen
	 *            the length of the input in bytes.
	 * @return the corresponding output length in bytes.
	 */
	int getOutputSize(int inputLen);

	/**
	 * Process to encrypt/decrypt the input data.
	 * 
	 * @param in
	 *            represents the byte array to be encrypted or decrypted
	 * @param inOfs
	 *            to start in encrypting/decrypting bytes from the input source
	 *            specified by this offset.
	 * @param inLen
	 *            the number byte to be processed as a crypto operation
	 * @param out
	 *            placeholder of the encrypted/decrypted data
	 * @param outOfs
	 *            start position to place the data in the destination source
	 *            specified by this offset.
	 * @return the number of bytes processed
	 * @throws StorageException
	 */
	int processBytes(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
			throws StorageException;

	/**
	 * Reset the crypto session
	 */
	void reset();

	/**
	 * Get the input size of the cipher, knowing the length of the output data.
	 * 
	 * @param outLen
	 *            the length of the output in bytes.
	 * @return the corresponding length of the input in bytes.
	 */
	int getInputSize(int outLen);

	/**
	 * Finishes the encrypt/decrypt operation.
	 * 
	 * @param out
	 *            destination to place the encrypted/decrypted data
	 * @param outOfs
	 *            outOfs to place the data in the destination source specified
	 *            by this offset.
	 * @throws StorageException
	 *             if any error occurred during encrypt/decrypt operation.
	 * @return the number of bytes placed in the output buffer.
	 */
	int doFinal(byte[] out, int outOfs) throws StorageException;

	/**
	 * Release temporary resources
	 */
	void release();

	/**
	 * Initialize the cipher stream.
	 * 
	 * @param data
	 *            is the secrets holder
	 * @throws StorageException
	 */
	void init(SecureData data) throws StorageException;
}
