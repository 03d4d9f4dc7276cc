/*
 * Guards a random store key behind a user passcode and uses keys derived from it to encrypt and
 * decrypt data in one or three cipher layers. loadOrCreateKey either creates a 64-byte random salt
 * and a 16-byte store key sealed under a passcode-derived key, or reads and unseals an existing
 * one. initialize then derives the passcode key from that store key; initializeWithDevice also
 * derives a device fingerprint key and a package secret seed key, each salted with its own 16-byte
 * slice of the salt. The derived keys stay in fields only in masked form. Each encrypt or decrypt
 * call unmasks them into separate arrays and wipes those afterwards. An initialize method must run
 * before encrypt, decrypt or changePasscode, because they read the salt and key fields it sets;
 * wipeKeys clears them again.
 */
package com.welrotec.passcode.storage;

import android.content.Context;

import com.welrotec.api.SecureData;
import com.welrotec.api.SecurityLevel;
import com.welrotec.api.StorageContext;
import com.welrotec.api.StorageException;
import com.welrotec.api.source.FingerprintSource;
import com.welrotec.api.source.PackageSource;
import com.welrotec.impl.crypto.AesCbcCipher;
import com.welrotec.impl.crypto.CryptoUtils;
import com.welrotec.impl.source.DeviceFingerprintSource;
import com.welrotec.impl.source.PackageNameSource;
import com.welrotec.util.ByteUtils;
import com.welrotec.util.DebugDetector;

import java.io.File;
import java.security.MessageDigest;

class PasscodeVault {

    /**
     * Size of the passcode-derived wrapping key and of the random store key; divided by Byte.SIZE
     * it also gives the 16-byte salt slice length, 128 / 8 = 16.
     */
    private static final int KEY_LENGTH_BITS = 128;
    /**
     * Used both as the length of the first salt slice fed to deriveKey and as the bit length of
     * the fingerprint key.
     */
    private static final int HALF_KEY_BITS = 128;
    /**
     * Bit length of the passcode key: 256 / 8 = 32 bytes, which seal splits into a 16-byte cipher
     * half and a 16-byte MAC half when authenticating.
     */
    private static final int DERIVED_KEY_BITS = 256;

    /**
     * Salt slices: bytes 0-15 feed the wrapping key, 16-31 the passcode key, 32-47 the fingerprint
     * key and 48-63 the secret seed key.
     */
    private static final int HEADER_LENGTH = 64; // 64-byte salt header

    private static final int BLOCK_SIZE = 16;

    /**
     * Start of the secret seed salt slice; the fingerprint slice starts one block earlier, at 48 -
     * 16 = 32.
     */
    private static final int SEED_OFFSET = 48;

    private static final int IV_LENGTH = 16;

    /**
     * Rounds used by deriveKey when no security level is given.
     */
    private static final int DEFAULT_ITERATIONS = 5000;
    /**
     * Round count when deriving the passcode and fingerprint keys.
     */
    private static final int SINGLE_ROUND = 1;

    /**
     * Length of the trailing tag that seal appends and unseal strips from authenticated data.
     */
    private static final int MAC_LENGTH = 32; // SHA-256 HMAC

    /**
     * mixKeyMaterial XORs each key/IV seed pair to form the first bytes of that key's derivation
     * salt, so each IV seed must be at least as long as its key seed.
     */
    private static final byte[] PASSCODE_KEY_SEED = new byte[32]; // placeholder seed

    private static final byte[] PASSCODE_IV_SEED = new byte[32]; // placeholder seed

    private static final byte[] FINGERPRINT_KEY_SEED = new byte[32]; // placeholder seed

    private static final byte[] FINGERPRINT_IV_SEED = new byte[32]; // placeholder seed

    private static final byte[] SECRET_SEED_KEY_SEED = new byte[32]; // placeholder seed

    private static final byte[] SECRET_SEED_IV_SEED = new byte[32]; // placeholder seed

    /**
     * Bytes of the entry name under which the sealed store key is kept; they become a String with
     * the platform default charset.
     */
    private static final byte[] NAME_BYTES = new byte[] {
        (byte) 0x48, (byte) 0x61, (byte) 0x7A, (byte) 0x65, (byte) 0x6C,
        (byte) 0x47, (byte) 0x72, (byte) 0x6F, (byte) 0x75, (byte) 0x73,
        (byte) 0x65 };

    private static final int ZERO = 0;
    private static final int ONE = 1;

    /**
     * Per-key seeds: STORE_KEY is appended to the store key for the passcode key, and each seed is
     * also mixed into its own key's derivation salt.
     */
    private static final byte[] STORE_KEY = StorageConstants.SEED_A;
    private static final byte[] DEVICE_FINGERPRINT_KEY = StorageConstants.SEED_B;
    private static final byte[] SECRET_SEED_KEY = StorageConstants.SEED_C;

    /**
     * Backing file for the sealed store key; stays null if the constructor's KeystoreStorage
     * creation throws.
     */
    private KeystoreStorage store;

    /**
     * Held only XOR-masked with passcodeMask and read back through getPasscodeKey.
     */
    private byte[] passcodeKey;
    /**
     * These two keys are held remapped by their masks and read back through unmap.
     */
    private byte[] fingerprintKey;
    private byte[] secretSeedKey;

    /**
     * wipeKeys zeroes and nulls these masks together with the keys.
     */
    private byte[] passcodeMask;
    private byte[] fingerprintMask;
    private byte[] secretSeedMask;

    /**
     * The 64-byte header, set by loadOrCreateKey and reused by changePasscode, so a passcode
     * change keeps the same salt.
     */
    private byte[] salt;

    /**
     * A StorageException from KeystoreStorage is dropped here, leaving store null; loadOrCreateKey
     * and changePasscode need store to have been created.
     */
    PasscodeVault(String fileName) {
        try {
            store = new KeystoreStorage(fileName);
        } catch (StorageException e) {
            // Do nothing
        }
    }

    /**
     * Stretches a passcode into the 128-bit wrapping key using only the first 16 salt bytes. The
     * round count comes from level: HIGH gives 8000 and null gives 5000. The same level must be
     * passed on every call for a given store, or the derived key differs.
     */
    private byte[] deriveKey(byte[] password, byte[] salt, SecurityLevel level)
            throws StorageException {
        byte[] truncatedSalt = new byte[HALF_KEY_BITS / Byte.SIZE];
        System.arraycopy(salt, 0, truncatedSalt, 0, truncatedSalt.length);

        int rounds = DEFAULT_ITERATIONS;
        if (level != null) {
            switch (level) {
                case LOW:
                    rounds = 2000;
                    break;
                case MEDIUM:
                    rounds = 5000;
                    break;
                case HIGH:
                    rounds = 8000;
                    break;
                // Reached by any level other than the three listed.
                default:
                    throw new StorageException(
                            "Invalid or null crypto settings.  Use CryptoSettings.Builder to build it!");
            }
        }

        return CryptoUtils.deriveKey(password, truncatedSalt, rounds, KEY_LENGTH_BITS);
    }

    /**
     * Passcode-only setup: unlocks or creates the store key, derives the masked passcode key and
     * wipes the store key even if derivation throws. Afterwards only the single-layer methods
     * work; the layered methods also need the fingerprint and secret seed keys.
     */
    void initialize(String id, SecureData settings) throws StorageException {
        if(DebugDetector.isDebugging()){
            throw new StorageException("Please remove the debugger");
        }
        byte[] storeKey = loadOrCreateKey(id, settings);
        try {
            setPasscodeKey(storeKey, STORE_KEY);
        } finally {
            ByteUtils.wipe(storeKey);
        }
    }

    /**
     * Same setup as initialize plus the fingerprint and secret seed keys the layered methods need.
     * settings must be a CryptoSettings; a missing extra makes the derivation fall back to the
     * default source singleton.
     */
    void initializeWithDevice(String id, SecureData settings) throws StorageException {
        if(DebugDetector.isDebugging()){
            throw new StorageException("Please remove the debugger");
        }

        byte[] storeKey = loadOrCreateKey(id, settings);
        try {
            setPasscodeKey(storeKey, STORE_KEY);

            FingerprintSource fingerprintSource = (FingerprintSource) (
                (CryptoSettings) settings
            ).getExtra(
                "PropertyStorage.DeviceFingerPrintManager"
            );
            setDeviceFingerprint(DEVICE_FINGERPRINT_KEY, fingerprintSource);

            PackageSource packageSource = (PackageSource) (
                (CryptoSettings) settings
            ).getExtra(
                "PropertyStorage.SecureSecretSeedManager"
            );
            setSecretSeed(SECRET_SEED_KEY, packageSource);
        } finally {
            ByteUtils.wipe(storeKey);
        }
    }

    private void setPasscodeKey(byte[] storeKey, byte[] seed) throws StorageException {
        derivePasscodeKey(storeKey, seed);
    }

    /**
     * Derives a 32-byte key in one round from storeKey || seed. The salt is (key seed XOR IV seed)
     * || salt bytes 16-31 || seed, so a 32-byte seed pair and an n-byte seed give a 48 + n byte
     * salt.
     */
    private void derivePasscodeKey(byte[] storeKey, byte[] seed) throws StorageException {
        byte[] fullPasscode = new byte[storeKey.length + seed.length];
        System.arraycopy(storeKey, ZERO, fullPasscode, ZERO, storeKey.length);
        System.arraycopy(seed, ZERO, fullPasscode, storeKey.length, seed.length);

        byte[] localSalt = new byte[KEY_LENGTH_BITS / Byte.SIZE];

        // Reads the salt field; from the next line on, salt names the local mixed salt instead.
        System.arraycopy(salt, KEY_LENGTH_BITS / Byte.SIZE, localSalt, ZERO, localSalt.length);

        byte[] salt = mixKeyMaterial(localSalt, seed, PASSCODE_KEY_SEED, PASSCODE_IV_SEED);
        try {
            passcodeKey = CryptoUtils.deriveKey(fullPasscode, salt, SINGLE_ROUND,
                    DERIVED_KEY_BITS);
        } finally {
            ByteUtils.wipe(localSalt, fullPasscode, salt);
        }
        // A random mask is preferred; if random generation throws, a shuffled index fill of the
        // same length is used instead.
        try {
            passcodeMask = AesCbcCipher.generateRandomBytes(passcodeKey.length);
        } catch (StorageException se) {
            passcodeMask = new byte[passcodeKey.length];
            passcodeMask = ByteUtils.fillIndices(passcodeMask);
            // we have concrete and random mask
            passcodeMask = ByteUtils.shuffle(passcodeMask);
        }
        // Only the masked key is kept; unmaskPasscodeKey XORs it with the same mask to recover it.
        passcodeKey = ByteUtils.xor(passcodeKey, passcodeMask);
    }

    private void setDeviceFingerprint(byte[] seed, FingerprintSource source)
            throws StorageException {
        deriveFingerprintKey(seed, source);
    }

    /**
     * Takes the fingerprint from the given source, or from the default device source when none is
     * given, and rejects an empty result from either. The 16-byte key is derived in one round from
     * the SHA-256 of the fingerprint, salted with the mixed seeds plus salt bytes 32-47.
     */
    private void deriveFingerprintKey(byte[] seed, FingerprintSource source)
            throws StorageException {

        byte[] fingerprint;
        if (source != null) {
            fingerprint = source.getFingerprint();
            if (ByteUtils.isEmpty(fingerprint)) {
                throw new StorageException("Invalid device fingerprint data");
            }
        } else {
            fingerprint = DeviceFingerprintSource.getInstance().getFingerprint();
        }
        if (ByteUtils.isEmpty(fingerprint)) {
            throw new StorageException("Device fingerprint data cannot be null.");
        }

        byte[] localSalt = new byte[IV_LENGTH];
        System.arraycopy(salt, SEED_OFFSET - (BLOCK_SIZE), localSalt, ZERO, localSalt.length);

        byte[] iv = mixKeyMaterial(localSalt, seed, FINGERPRINT_KEY_SEED, FINGERPRINT_IV_SEED);
        try {
            fingerprintKey =
                    CryptoUtils.deriveKey(CryptoUtils.sha256(fingerprint), iv, SINGLE_ROUND,
                            HALF_KEY_BITS);
        } finally {
            // The fingerprint array returned by the source is wiped as well.
            ByteUtils.wipe(localSalt, iv, fingerprint);
        }
        // Unlike the passcode mask, this mask is always a shuffled index fill, and the key is
        // remapped rather than XORed; unmaskFingerprintKey passes the same mask to unmap.
        fingerprintMask = new byte[fingerprintKey.length];
        fingerprintMask = ByteUtils.fillIndices(fingerprintMask);
        // we have concrete and random mask
        fingerprintMask = ByteUtils.shuffle(fingerprintMask);
        fingerprintKey = ByteUtils.remap(fingerprintKey, fingerprintMask);

    }

    private void setSecretSeed(byte[] seed, PackageSource source) throws StorageException {
        deriveSecretSeedKey(seed, source);
    }

    /**
     * The key is the SHA-256 of the mixed salt (seed pair, salt bytes 48-63, seed) followed by the
     * package bytes, so it is 32 bytes and involves no rounds; an empty package value from either
     * source throws.
     */
    private void deriveSecretSeedKey(byte[] seed, PackageSource source)
            throws StorageException {

        byte[] packageBytes;
        if (source != null) {
            packageBytes = source.getPackageBytes();
            if (ByteUtils.isEmpty(packageBytes)) {
                throw new StorageException("Invalid secret seed data");
            }
        } else {
            packageBytes = PackageNameSource.getInstance().getPackageBytes();
        }
        if (ByteUtils.isEmpty(packageBytes)) {
            throw new StorageException("Secure secret seed data cannot be null.");
        }

        byte[] localSalt = new byte[IV_LENGTH];
        byte[] iv = null;
        byte[] secretSeed = null;

        try {
            System.arraycopy(salt, SEED_OFFSET, localSalt, ZERO, localSalt.length);
            iv = mixKeyMaterial(localSalt, seed, SECRET_SEED_KEY_SEED, SECRET_SEED_IV_SEED);

            secretSeed = new byte[iv.length + packageBytes.length];
            System.arraycopy(iv, ZERO, secretSeed, ZERO, iv.length);
            System.arraycopy(packageBytes, ZERO, secretSeed, iv.length, packageBytes.length);

            secretSeedKey = CryptoUtils.sha256(secretSeed);
        } finally {
            // The package bytes are wiped too, whether or not hashing succeeds.
            ByteUtils.wipe(localSalt, iv, secretSeed, packageBytes);
        }

        secretSeedMask = new byte[secretSeedKey.length];
        secretSeedMask = ByteUtils.fillIndices(secretSeedMask);
        // we have concrete and random mask
        secretSeedMask = ByteUtils.shuffle(secretSeedMask);
        secretSeedKey = ByteUtils.remap(secretSeedKey, secretSeedMask);
    }

    /**
     * ivKnowledge must be at least as long as keyKnowledge, or the loop throws. With 32-byte
     * seeds, a 16-byte salt and 10 bytes of data, the result is 32 + 16 + 10 = 58 bytes.
     */
    private byte[] mixKeyMaterial(byte[] salt, byte[] data, byte[] keyKnowledge, byte[] ivKnowledge) {

        byte[] keyMaterial = new byte[salt.length + data.length + keyKnowledge.length];

        // Key material = (keyKnowledge XOR ivKnowledge) || salt || data
        for (int idx = 0; idx < keyKnowledge.length; idx++) {
            keyMaterial[idx] = (byte) (keyKnowledge[idx] ^ ivKnowledge[idx]);
        }
        System.arraycopy(salt, 0, keyMaterial, keyKnowledge.length, salt.length);
        System.arraycopy(data, 0, keyMaterial, keyKnowledge.length + salt.length, data.length);

        return keyMaterial;
    }

    /**
     * Returns the 16-byte store key. On first use it generates one and persists salt ||
     * seal(wrappingKey, storeKey); otherwise it unseals the stored copy with the key derived from
     * the passcode. Both paths set the salt field. A missing context or file path returns an empty
     * array without touching salt.
     */
    private byte[] loadOrCreateKey(String id, SecureData settings) throws StorageException {

        byte[] storedKey = null;

        byte[] passcode = ((CryptoSettings) settings).getKey();
        if (passcode == null || passcode.length == 0) {
            throw new StorageException("Either one of your parameters is empty or null");
        }

        String keyName = new String(NAME_BYTES);

        final Context context = StorageContext.getInstance().getContext();
        if (context == null) return new byte[0];
        File keystore = context.getFileStreamPath(id);

        if (keystore == null) {
            return new byte[0];
        }
        if (!keystore.exists()) { // create with random salt
            byte[] derivedKey = null;
            byte[] randomKey = null;
            byte[] sealedKey = null;
            try {
                // No stored key exists, so generate a random salt
                salt = AesCbcCipher.generateRandomBytes(HEADER_LENGTH);
                derivedKey = deriveKey(passcode, salt, ((CryptoSettings) settings).getSecurityLevel());

                // The store key is copied into iv because the finally block wipes randomKey; the
                // copy is what the caller receives.
                byte[] iv = new byte[IV_LENGTH];
                randomKey = AesCbcCipher.generateRandomBytes(KEY_LENGTH_BITS / Byte.SIZE);
                System.arraycopy(randomKey, ZERO, iv, ZERO, randomKey.length);

                // Sealed without a MAC. On load, unseal throwing or returning null are both
                // reported as Invalid passcode.
                sealedKey = seal(derivedKey, randomKey, false);

                // Store salt || sealed bytes
                storedKey = new byte[salt.length + sealedKey.length];
                System.arraycopy(salt, ZERO, storedKey, ZERO, salt.length);
                System.arraycopy(sealedKey, ZERO, storedKey, salt.length, sealedKey.length);

                // The file now holds 64 salt bytes followed by the sealed key, the layout the else
                // branch reads back.
                store.createKeyStore(keyName, storedKey);

                return iv;
            } finally {
                ByteUtils.wipe(derivedKey, randomKey, sealedKey, storedKey);
            }
        } else {
            storedKey = store.getKey(keyName);

            // A stored key holds at least the salt and one 16-byte block = 80 bytes
            if (storedKey.length < HEADER_LENGTH + IV_LENGTH) {
                throw new StorageException("Internal error occurred.");
            }

            // The salt field is refilled from the stored header for the later derivations and for
            // changePasscode.
            salt = new byte[HEADER_LENGTH];

            System.arraycopy(storedKey, 0, salt, 0, salt.length);

            byte[] derivedKey = null;
            byte[] encryptedKey = null;
            byte[] key;

            try {
                derivedKey = deriveKey(passcode, salt, ((CryptoSettings) settings).getSecurityLevel());

                encryptedKey = new byte[storedKey.length - salt.length];

                System.arraycopy(storedKey, salt.length, encryptedKey, ZERO, encryptedKey.length);

                // Any decryption failure is reported as a wrong passcode.
                try {
                    key = unseal(derivedKey, encryptedKey, false);
                } catch (Exception e) {
                    throw new StorageException("Invalid passcode");
                }
                if (key == null) {
                    throw new StorageException("Invalid passcode");
                }

            } finally {
                // storedKey is wiped here, but the unsealed key is returned for the caller to
                // wipe.
                ByteUtils.wipe(derivedKey, storedKey);
            }
            return key;
        }

    }

    /**
     * Rewraps the same store key under a new passcode. It unseals the bytes after the 64-byte
     * header with the key from currentPasscode, seals them with the key from newPasscode and
     * writes salt || sealed back. The salt field is used, so the store must have been loaded
     * first, and level must match the one used at creation. Returns false when no key entry
     * exists. The store key is unchanged, so data already encrypted stays readable.
     */
    boolean changePasscode(byte[] currentPasscode, byte[] newPasscode, SecurityLevel level)
            throws StorageException {

        byte[] derivedOldKey = null;
        byte[] key = null;
        byte[] keyMaterial = null;
        byte[] derivedNewKey = null;
        byte[] reencryptedKey = null;
        byte[] reencrypted = null;

        String keyName = new String(NAME_BYTES);

        if (currentPasscode == null || currentPasscode.length == 0 || newPasscode == null
                || newPasscode.length == 0) {
            throw new StorageException("Input passcode that is empty or null is invalid");
        }

        final boolean wasChanged;
        if (store.containsKey(keyName)) { // Checks the existence
            try {
                derivedOldKey = deriveKey(currentPasscode, salt, level);
                key = store.getKey(keyName);
                if (key.length < HEADER_LENGTH) {
                    throw new StorageException("Internal error occurred.");
                } else {
                    keyMaterial = new byte[key.length - HEADER_LENGTH];
                    System.arraycopy(key, HEADER_LENGTH, keyMaterial, ZERO,
                            keyMaterial.length);
                    byte[] unsealedKey;
                    try {
                        unsealedKey = unseal(derivedOldKey, keyMaterial, false);
                    } catch (Exception e) {
                        throw new StorageException("Invalid passcode");
                    }
                    if (unsealedKey == null) {
                        throw new StorageException("Invalid passcode");
                    }
                    derivedNewKey = deriveKey(newPasscode, salt, level);
                    reencryptedKey = seal(derivedNewKey, unsealedKey, false);

                    reencrypted = new byte[salt.length + reencryptedKey.length];
                    System.arraycopy(salt, ZERO, reencrypted, ZERO, salt.length);
                    System.arraycopy(reencryptedKey, ZERO, reencrypted, salt.length,
                            reencryptedKey.length);

                    store.updateKey(keyName, reencrypted);
                    wasChanged = true;
                }
            } catch (StorageException e) {
                throw e;
            } catch (Exception e) {
                throw new StorageException("Internal error occurred.");
            } finally {
                ByteUtils.wipe(derivedOldKey, key, keyMaterial, reencryptedKey, derivedNewKey,
                        reencrypted);
            }
        } else {
            wasChanged = false;
        }
        return wasChanged;
    }

    /**
     * Returns the unmasked key in an array separate from the field; callers wipe it after use.
     */
    byte[] getPasscodeKey() {
        return unmaskPasscodeKey();
    }

    private byte[] unmaskPasscodeKey() {
        byte[] key = passcodeKey;
        byte[] localKey = new byte[key.length];
        System.arraycopy(key, 0, localKey, 0, key.length);
        // With no mask set, the plain copy is returned.
        return (passcodeMask != null) ? ByteUtils.xor(localKey, passcodeMask) : localKey;
    }

    private byte[] getFingerprintKey() {
        return unmaskFingerprintKey();
    }

    private byte[] unmaskFingerprintKey() {
        byte[] s = fingerprintKey;
        byte[] out = new byte[s.length];
        System.arraycopy(s, 0, out, 0, s.length);
        return ByteUtils.unmap(fingerprintKey, fingerprintMask);
    }

    private byte[] getSecretSeed() {
        return unmaskSecretSeed();
    }

    private byte[] unmaskSecretSeed() {
        byte[] s = secretSeedKey;
        byte[] out = new byte[s.length];
        System.arraycopy(s, 0, out, 0, s.length);
        return ByteUtils.unmap(secretSeedKey, secretSeedMask);
    }

    /**
     * Seals data under the unmasked passcode key and wipes that key whether or not sealing
     * succeeds.
     */
    private byte[] applyPasscodeKey(byte[] data, boolean authenticate) throws StorageException {
        final byte[] secretKey = getPasscodeKey();
        try {
            return seal(secretKey, data, authenticate);
        } finally {
            ByteUtils.wipe(secretKey);
        }
    }

    /**
     * Encrypts with a zero IV. With authenticate, the first half of secretKey is the cipher key
     * and the second half keys an HMAC over the ciphertext, which is appended; for the 32-byte
     * passcode key that means 16 + 16 key bytes and 32 trailing tag bytes. Without authenticate,
     * the whole key is the cipher key. An empty key or empty data throws, and an empty ciphertext
     * yields null.
     */
    byte[] seal(byte[] secretKey, byte[] data, boolean authenticate) throws StorageException {
        if(ByteUtils.isEmpty(secretKey) || ByteUtils.isEmpty(data)){
            throw new StorageException("Either one of your parameters is empty or null");
        }
        byte[] result = null;
        byte[] iv = AesCbcCipher.zeroIv();
        try {
            if (authenticate) {
                result = AesCbcCipher.encryptRange(secretKey, 0, secretKey.length / 2, data, iv);
            } else {
                result = AesCbcCipher.encryptRange(secretKey, 0, secretKey.length, data, iv);
            }
        } finally {
            ByteUtils.wipe(iv);
        }

        if (result.length > 0) {
            if (authenticate) {
                byte[] mac =
                        CryptoUtils.hmacSha256Range(secretKey, secretKey.length / 2,
                                secretKey.length / 2, result);
                byte[] result2 = new byte[result.length + mac.length];
                System.arraycopy(result, 0, result2, 0, result.length);
                System.arraycopy(mac, 0, result2, result.length, mac.length);

                ByteUtils.wipe(mac);

                return result2;
            } else {
                return result;
            }
        } else {
            return null;
        }
    }

    /**
     * Single-layer helpers over the passcode key; decrypt and decryptAndVerify read back their
     * respective output.
     */
    byte[] encrypt(byte[] data) throws StorageException {
        return applyPasscodeKey(data, false);
    }

    byte[] encryptAndAuthenticate(byte[] data) throws StorageException {
        return applyPasscodeKey(data, true);
    }

    /**
     * Middle layers: seals data under derivedKey, then encrypts that result with fingerprintKey
     * and a zero IV. A null or empty inner result returns null.
     */
    byte[] encryptWithDerivedKey(byte[] fingerprintKey, byte[] derivedKey, byte[] data, boolean authenticate)
            throws StorageException {
        byte[] firstResult = seal(derivedKey, data, authenticate);
        if(firstResult == null || firstResult.length == 0) return null;
        byte[] secondResult;
        byte[] iv = AesCbcCipher.zeroIv();
        try {
            secondResult = AesCbcCipher.encrypt(fingerprintKey, firstResult, iv);
        } finally {
            ByteUtils.wipe(iv);
        }

        return secondResult;
    }

    /**
     * Three-layer helpers. encryptWithSecrets adds a MAC and a random IV, encryptRaw adds neither,
     * and decryptWithSecrets and decryptRaw are their counterparts.
     */
    byte[] encryptWithSecrets(byte[] data) throws StorageException {
        return encryptWithStoredKeys(data, true, true);
    }

    byte[] encryptRaw(byte[] data) throws StorageException {
        return encryptWithStoredKeys(data, false, false);
    }

    /**
     * Unmasks all three keys into temporary arrays and wipes them after encryptWithKeys returns or
     * throws.
     */
    private byte[] encryptWithStoredKeys(byte[] data, boolean authenticate, boolean includeIv)
            throws StorageException {
        byte[] secretSeedKey = getSecretSeed();
        byte[] fingerprintKey = getFingerprintKey();
        byte[] passcodeKey = getPasscodeKey();
        try {
            return encryptWithKeys(secretSeedKey, fingerprintKey, passcodeKey, data, authenticate,
                    includeIv);
        } finally {
            ByteUtils.wipe(secretSeedKey, fingerprintKey, passcodeKey);
        }
    }

    /**
     * Outermost layer: the passcode and fingerprint result is encrypted with secretSeedKey. With
     * includeIv, a random IV is stored in front, so a 48-byte ciphertext becomes 16 + 48 = 64
     * bytes; otherwise a zero IV is used and nothing is prepended.
     */
    byte[] encryptWithKeys(byte[] secretSeedKey, byte[] fingerprintKey, byte[] passcodeKey,
                           byte[] data, boolean authenticate, boolean includeIv) throws StorageException {

        byte[] sealedKey = encryptWithDerivedKey(fingerprintKey, passcodeKey, data, authenticate);
        if(sealedKey == null || sealedKey.length == 0) return null;
        byte[] result;

        if (includeIv) {
            byte[] iv = AesCbcCipher.generateIv();
            try {
                byte[] content = AesCbcCipher.encrypt(secretSeedKey, sealedKey, iv);

                result = new byte[iv.length + content.length];
                // Copies exactly IV_LENGTH bytes, so the generated IV must be 16 bytes long.
                System.arraycopy(iv, ZERO, result, ZERO, IV_LENGTH);
                System.arraycopy(content, ZERO, result, IV_LENGTH, content.length);
            } finally {
                ByteUtils.wipe(iv);
            }
        } else {
            byte[] iv = AesCbcCipher.zeroIv();
            try {
                result = AesCbcCipher.encrypt(secretSeedKey, sealedKey, iv);
            } finally {
                ByteUtils.wipe(iv);
            }
        }

        return result;
    }

    byte[] decrypt(byte[] data) throws StorageException {
        return decryptWithStoredKey(data, false);
    }

    byte[] decryptAndVerify(byte[] data) throws StorageException {
        return decryptWithStoredKey(data, true);
    }

    byte[] decryptWithSecrets(byte[] data) throws StorageException {
        return decryptWithStoredKeys(data, true, true);
    }

    byte[] decryptRaw(byte[] data) throws StorageException {
        return decryptWithStoredKeys(data, false, false);
    }

    /**
     * Unseals with the unmasked passcode key and wipes it afterwards; verify must match how the
     * data was sealed.
     */
    private byte[] decryptWithStoredKey(byte[] data, boolean verify) throws StorageException {
        final byte[] secretKey = getPasscodeKey();
        try {
            return unseal(secretKey, data, verify);
        } finally {
            ByteUtils.wipe(secretKey);
        }
    }

    private byte[] decryptWithStoredKeys(byte[] data, boolean verify, boolean ivIncluded)
            throws StorageException {
        byte[] secretSeedKey = getSecretSeed();
        byte[] fingerprintKey = getFingerprintKey();
        byte[] passcodeKey = getPasscodeKey();
        try {
            return decryptWithKeys(secretSeedKey, fingerprintKey, passcodeKey, data, verify,
                    ivIncluded);
        } finally {
            ByteUtils.wipe(secretSeedKey, fingerprintKey, passcodeKey);
        }
    }

    /**
     * Reverses seal; null or empty input gives null. With verify, the last 32 bytes are the tag.
     * The rest is decrypted with the key's first half, the HMAC is recomputed over that ciphertext
     * with the second half, and the plaintext is returned only if the tags match, else null. Data
     * shorter than 32 bytes gives null. Without verify, the whole key decrypts everything.
     */
    byte[] unseal(byte[] secretKey, byte[] data, boolean verify) throws StorageException {
        if(data == null || data.length == 0 || secretKey == null || secretKey.length == 0){
            return null;
        }
        byte[] innerResult = null;

        if (data.length < MAC_LENGTH && verify) {
            return null;
        } else if (verify) {
            byte[] content = new byte[data.length - MAC_LENGTH];
            System.arraycopy(data, 0, content, 0, content.length);

            byte[] mac = new byte[MAC_LENGTH];
            System.arraycopy(data, content.length, mac, 0, MAC_LENGTH);

            byte[] localIv = AesCbcCipher.zeroIv();
            try {
                innerResult =
                        AesCbcCipher.decryptRange(secretKey, 0, secretKey.length / 2, content,
                                localIv);
            } finally {
                ByteUtils.wipe(localIv);
            }

            // Compute MAC
            byte[] computedMac =
                    CryptoUtils.hmacSha256Range(secretKey, secretKey.length / 2,
                            secretKey.length / 2, content);

            if (MessageDigest.isEqual(mac, computedMac)) {
                return innerResult;
            } else {
                return null;
            }
        } else {
            byte[] localIv = AesCbcCipher.zeroIv();
            try {
                return AesCbcCipher.decrypt(secretKey, data, localIv);
            } finally {
                ByteUtils.wipe(localIv);
            }
        }
    }

    /**
     * Removes the fingerprint layer with a zero IV and passes the result to unseal for the
     * passcode layer.
     */
    byte[] unsealWithDerivedKey(byte[] fingerprintKey, byte[] derivedKey, byte[] data, boolean verify)
            throws StorageException {
        byte[] localIv = AesCbcCipher.zeroIv();
        try {
            byte[] payload = AesCbcCipher.decrypt(fingerprintKey, data, localIv);
            return unseal(derivedKey, payload, verify);
        } finally {
            ByteUtils.wipe(localIv);
        }
    }

    /**
     * Undoes encryptWithKeys from the outside in: strips the 16-byte front IV when ivIncluded,
     * decrypts the secret seed layer, then the fingerprint and passcode layers. Both flags must
     * match those used to encrypt. With ivIncluded, input shorter than 16 bytes throws from
     * System.arraycopy.
     */
    byte[] decryptWithKeys(byte[] secretSeedKey, byte[] fingerprintKey, byte[] passcodeKey,
                           byte[] data, boolean verify, boolean ivIncluded) throws StorageException {
        if(data == null || data.length == 0) return null;
        byte[] iv = null;
        if(ivIncluded){
            iv = new byte[IV_LENGTH];
        }else {
            iv = AesCbcCipher.zeroIv();
        }
        byte[] rawContent;
        if (ivIncluded) {
            System.arraycopy(data, 0, iv, 0, IV_LENGTH);
            rawContent = new byte[data.length - IV_LENGTH];
            System.arraycopy(data, IV_LENGTH, rawContent, 0, data.length - IV_LENGTH);
        } else {
            rawContent = data;
        }

        try {
            byte[] content = AesCbcCipher.decrypt(secretSeedKey, rawContent, iv);
            return unsealWithDerivedKey(fingerprintKey, passcodeKey, content, verify);
        } finally {
            ByteUtils.wipe(iv);
        }
    }

    /**
     * Wipes the in-memory keys first, then deletes the key store file; a failed delete is ignored.
     */
    void removeStore(String id) {
        wipeKeys();
        try {
            store.deleteKeyStoreFile();
        } catch (Exception e) {
        }
    }

    /**
     * Zeroes all key material and nulls the keys and masks; the salt array is zeroed but kept. Any
     * later encrypt or decrypt needs a new initialize call.
     */
    void wipeKeys() {
        ByteUtils.wipe(secretSeedKey, passcodeKey, fingerprintKey, salt, secretSeedMask,
                fingerprintMask, passcodeMask);
        secretSeedKey = null;
        passcodeKey = null;
        fingerprintKey = null;
        secretSeedMask = null;
        fingerprintMask = null;
        passcodeMask = null;

    }
}
