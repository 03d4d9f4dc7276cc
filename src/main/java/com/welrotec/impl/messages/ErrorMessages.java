/*
 * Collects the message strings that the crypto and storage code put into StorageException; as
 * interface fields they are implicitly public, static and final, and callers refer to them as
 * ErrorMessages.NAME.
 */
package com.welrotec.impl.messages;

public interface ErrorMessages {

    public static final String INVALID_PASSCODE = "Invalid passcode";

    /**
     * AesCbcCipher uses this when SHA1PRNG is unavailable while generating a salt or random bytes.
     */
    public static final String UNSUPPORTED_ALGORITHM = "Unsupported algorithm";

    public static final String STORAGE_CLOSED = "Storage is currently close.Please call the open method";

    public static final String KEY_LENGTH_EXCEEDED = "Key length exceeds the maximum length of 64 bytes!";

    public static final String EMPTY_PASSCODE = "Input passcode that is empty or null is invalid";

    public static final String VALUE_LENGTH_EXCEEDED = "Value length exceeds the maximum length of 512KB bytes!";

    public static final String INVALID_FINGERPRINT_DATA = "Invalid device fingerprint data";

    public static final String INVALID_SECRET_SEED = "Invalid secret seed data";

    public static final String NULL_SECRET_SEED = "Secure secret seed data cannot be null.";

    /**
     * AesCbcCipher throws this when an IV is not exactly 16 bytes long.
     */
    public static final String INVALID_LENGTH = "Invalid Length";

    public static final String NOT_IMPLEMENTED = "This method is not implemented for this kind of Storage.";

    public static final String INVALID_CRYPTO_SETTINGS = "Invalid or null crypto settings.  Use CryptoSettings.Builder to build it!";

    public static final String INVALID_TABLE_NAME = "Invalid table and db name parameters.";

    /**
     * AesCbcCipher uses this for any failure while finishing a cipher run, including a wrong input
     * length and bad ciphertext, not only bad padding.
     */
    public static final String PADDING_ERROR = "Error in AESCBCISO7816D4Padding algorithm.";

    public static final String BUILD_ALREADY_CALLED = "This method cannot be called once build() is called";

    public static final String ARRAY_INDEX_OUT_OF_BOUNDS = "Array index out of bound exception";

    /** Error message for Invalid session. */
    public static final String SESSION_NOT_OPEN = "Session is not open. Please call the open method";

    public static final String INVALID_CIPHERTEXT_OR_KEY = "Either the cipher text or decryption key is invalid";

    public static final String KEY_ALIAS_NOT_FOUND = "Key alias not exist";

    /** Error message for session on re-open. */
    public static final String SESSION_ALREADY_OPEN = "Trying to open already opened session. Please close first the session";

    public static final String INVALID_DATA_LENGTH = "Invalid data length, please check your input";

    public static final String OPERATION_NOT_STARTED = "Operation is not started. Please call the start method";

    public static final String DATABASE_ALREADY_OPEN = "Trying to open already opened database. Please close first the storage";

    public static final String INTERNAL_ERROR = "Internal error occurred.";

    public static final String FILE_IO_ERROR = "File not exist/File IO Exception";

    public static final String SHA1_FAILED = "Unable to generate SHA-1 data.";

    /**
     * AesCbcCipher.generateIv throws this when SHA1PRNG is unavailable, while salts and random
     * bytes report UNSUPPORTED_ALGORITHM for the same failure.
     */
    public static final String CRYPTO_FAILED = "Cannot encrypt/decrypt data";

    /**
     * AesCbcCipher checks DebugDetector before every encrypt or decrypt and throws with this text
     * when it reports debugging.
     */
    public static final String DEBUGGER_DETECTED = "Please remove the debugger";

    public static final String KEY_ALIAS_EXISTS = "Key alias already exist";

    public static final String KEYSTORE_ERROR = "Error on reading/creating the keystore! File cannot be created or read";

    /**
     * CryptoUtils reports every HMAC-SHA256 failure and an unavailable SHA-256 digest with this
     * text.
     */
    public static final String SHA256_FAILED = "Unable to generate SHA256 data.";

    /**
     * Used for null or empty keys, data, passcodes, salts and IVs, and when a key offset plus
     * length runs past the end of the key array.
     */
    public static final String NULL_PARAMETER = "Either one of your parameters is empty or null";

    /**
     * Thrown when an AES key range is not 16, 24 or 32 bytes long.
     */
    public static final String INVALID_KEY = "Invalid key exception";

    public static final String NULL_FINGERPRINT = "Device fingerprint data cannot be null.";

}
