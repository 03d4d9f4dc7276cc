/*
 * Keeps AES secret keys in a BKS keystore file opened through the Android Context, which comes
 * from the StorageContext singleton at construction. Each change loads the whole file into a
 * KeyStore, edits the in-memory copy and then writes it back to the same file. The store password
 * is built from KEY_A xor KEY_C, and every entry's password from KEY_A xor KEY_B. addKey,
 * removeKey, updateKey and getKey first call containsKey, so each of them reads the file twice.
 * The file must already exist, through createKeyStoreIfMissing or createKeyStore, before any other
 * method can succeed.
 */
package com.welrotec.passcode.storage;

import android.content.Context;

import com.welrotec.api.StorageContext;
import com.welrotec.api.StorageException;
import com.welrotec.util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

/**
 * Stores AES secret keys in a password protected BKS keystore file
 * kept in the application's private files.
 */

public class KeystoreStorage {
    private static final String KEYSTORE_TYPE = "BKS";
    private static final String ALGORITHM = "AES";
    /**
     * Each key part is combined with this one: A xor C gives the store password and A xor B the
     * entry password.
     */
    private static final byte[] keyPartA = KeyTable.KEY_A;
    private static final byte[] keyPartB = KeyTable.KEY_B;
    private static final byte[] keyPartC = KeyTable.KEY_C;
    /**
     * Can be null when StorageContext holds none; createKeyStoreIfMissing checks for this.
     */
    private Context context;
    private String fileName;

    /**
     * A null or empty file name is rejected before the context is read.
     */
    KeystoreStorage(String fileName) throws StorageException {
        if (fileName == null || fileName.length() == 0) {
            throw new StorageException("Either one of your parameters is empty or null");
        }

        this.context = StorageContext.getInstance().getContext();

        this.fileName = fileName;
    }

    /**
     * Try to create the Keystore file if the file is missing.
     * @throws StorageException Error on file read/write/creation
     */
    public void createKeyStoreIfMissing() throws StorageException {
        // Without a context nothing is created and no error is raised.
        if (this.context != null) {
            File file = context.getFileStreamPath(fileName);
            if (file != null && !file.exists()) {
                // Passing null for both arguments writes a keystore with no entries, because
                // createKeyStore adds an entry only when both are given.
                createKeyStore(null, null);
            }
        }
    }

    private char[] getStorePassword() {
        // The xor result is wiped once it has been turned into chars; the caller owns the returned
        // char array and wipes it after use.
        byte[] part = ByteUtils.xor(keyPartA, keyPartC);

        char[] result = ByteUtils.toChars(part);
        ByteUtils.wipe(part);

        return result;
    }

    /**
     * Loads the keystore from the given stream, wiping the password in the finally block whether
     * the load succeeds or fails; any failure becomes a StorageException.
     */
    private KeyStore loadKeyStore(FileInputStream fis) throws StorageException{
        char[] password = null;

        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
            password = getStorePassword();
            ks.load(fis, password);
            return ks;
        } catch (Exception e) {
            throw buildException(e, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            ByteUtils.wipe(password);
        }
    }

    /**
     *
     * @param keyAlias String.
     * @param key byte[].
     * @throws StorageException Error on add/read file
     */
    public void addKey(String keyAlias, byte[] key) throws StorageException {
        // A duplicate alias is rejected before anything is written.
        if (containsKey(keyAlias)) {
            throw new StorageException("Key alias already exist");
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        char[] storePwd = null;

        try {
            // The file is fully loaded before openFileOutput is called below, because opening the
            // output truncates the file.
            fis = this.context.openFileInput(fileName);
            KeyStore ks = loadKeyStore(fis);

            // SecretKeySpec throws IllegalArgumentException for a null or empty key, which the
            // catch below rethrows as a StorageException.
            SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);
            ks.setEntry(keyAlias, new KeyStore.SecretKeyEntry(skeySpec), getProtectionParameter());
            // MODE_PRIVATE without append replaces the whole file with the updated store.
            fos = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);
            storePwd = getStorePassword();
            ks.store(fos, storePwd);

        } catch (Exception e) {
            throw buildException(e, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            // An IOException on close is thrown from the finally block and replaces any exception
            // raised in the try.
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                throw buildException(e, "File not exist/File IO Exception");
            }

            ByteUtils.wipe(storePwd);
        }

    }

    /**
     *
     * @param keyAlias String.
     * @throws StorageException Error on read/write file.
     */
    public void removeKey(String keyAlias) throws StorageException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        char[] storePwd = null;

        try {
            // A missing alias is rejected before the file is opened or rewritten.
            if (!containsKey(keyAlias)) {
                throw new StorageException("Key alias not exist");
            }

            fis = this.context.openFileInput(fileName);
            KeyStore ks = loadKeyStore(fis);

            // Only the in-memory KeyStore changes here; the file is updated by the store call
            // below.
            ks.deleteEntry(keyAlias);
            fos = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);

            storePwd = getStorePassword();
            ks.store(fos, storePwd);

        } catch (Exception e) {
            throw buildException(e, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                throw buildException(e, "File not exist/File IO Exception");
            }

            ByteUtils.wipe(storePwd);
        }
    }

    /**
     *
     * @param keyAlias String.
     * @param key byte[].
     * @throws StorageException Error on read/write file
     */
    public void updateKey(String keyAlias, byte[] key) throws StorageException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        char[] storePwd = null;

        try {
            if (!containsKey(keyAlias)) {
                throw new StorageException("Key alias not exist");
            }

            fis = this.context.openFileInput(fileName);
            KeyStore ks = loadKeyStore(fis);

            // As in addKey, the file is truncated only once the new entry is built. The entry is
            // written again under the same alias with the new key.
            ks.deleteEntry(keyAlias);

            SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);
            ks.setEntry(keyAlias, new KeyStore.SecretKeyEntry(skeySpec), getProtectionParameter());
            fos = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);

            // Same store password as at load time, so the rewritten file still opens with
            // loadKeyStore.
            storePwd = getStorePassword();
            ks.store(fos, storePwd);
        } catch (Exception e) {
            throw buildException(e, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                throw buildException(e, "File not exist/File IO Exception");
            }

            ByteUtils.wipe(storePwd);
        }
    }

    /**
     * Check if key exist in store.
     * @param keyAlias  Key Alias
     * @return TRUE if alias exist
     * @throws StorageException Error on file read/write.
     */
    public boolean containsKey(String keyAlias) throws StorageException {
        // Only null is rejected; an empty alias is looked up like any other.
        if (keyAlias == null) {
            throw new StorageException("Either one of your parameters is empty or null");
        }

        FileInputStream fis = null;
        try {

            // A missing file or a wrong password sends control to the catch, so addKey then goes
            // on and fails at its own load.
            fis = this.context.openFileInput(fileName);
            KeyStore ks = loadKeyStore(fis);
            return ks.containsAlias(keyAlias);

        } catch (Exception e) {
            // A missing or unreadable store is reported as "not contained".
            buildException(e, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                buildException(e, "Error on reading/creating the keystore! File cannot be created or read");
            }
        }
        // Reached only when the try block threw.
        return false;
    }

    /**
     *
     * @param keyAlias String.
     * @return byte[] - Key.
     * @throws StorageException Error on file read/write.
     */
    public byte[] getKey(String keyAlias) throws StorageException {
        char[] pkPassword = null;
        FileInputStream fis = null;
        try {
            if (!containsKey(keyAlias)) {
                throw new StorageException("Key alias not exist");
            }

            fis = this.context.openFileInput(fileName);
            KeyStore ks = loadKeyStore(fis);

            // This is the same A xor B password that getProtectionParameter uses, so entries
            // written by addKey, updateKey and createKeyStore can be read back here.
            byte[] pkPasswordB = ByteUtils.xor(keyPartA, keyPartB);
            pkPassword = ByteUtils.toChars(pkPasswordB);
            ByteUtils.wipe(pkPasswordB);
            // If the entry cannot be cast to SecretKeySpec, the resulting ClassCastException is
            // caught and rethrown as a StorageException.
            SecretKeySpec entry = (SecretKeySpec) ks.getKey(keyAlias, pkPassword);

            // Returns the raw key bytes exactly as they were stored.
            return entry.getEncoded();

        } catch (Exception e) {
            throw buildException(e, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            ByteUtils.wipe(pkPassword);
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                    // the key has already been read
                }
            }
        }
    }

    /**
     * Create the keystore.
     * @param keyAlias String
     * @param key byte[]
     * @throws StorageException Error on file read/write/creation
     */
    public void createKeyStore(String keyAlias, byte[] key) throws StorageException {
        // Creates or overwrites the keystore file and can put a first entry in it at the same
        // time.
        char[] storePwd = null;

        FileOutputStream fos = null;

        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
            storePwd = getStorePassword();
            // Loading from a null stream starts an empty keystore instead of reading the file.
            ks.load(null, storePwd);

            // The entry is added only when the alias is non-null and the key non-empty; otherwise
            // an empty store is written.
            if (keyAlias != null && !ByteUtils.isEmpty(key)) {
                SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);

                ks.setEntry(keyAlias, new KeyStore.SecretKeyEntry(skeySpec), getProtectionParameter());
            }

            // Any file already present is replaced, along with all of its entries.
            fos = this.context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ks.store(fos, storePwd);
        } catch (Exception e) {
            throw buildException(e, "Error on reading/creating the keystore! File cannot be created or read");
        } finally {
            ByteUtils.wipe(storePwd);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                    // the keystore has already been written
                }
            }
        }
    }

    /**
     * Builds the entry password from A xor B; PasswordProtection clones the char array, so wiping
     * result below leaves the returned parameter usable.
     */
    private KeyStore.ProtectionParameter getProtectionParameter() {
        byte[] part = ByteUtils.xor(keyPartA, keyPartB);

        char[] result = ByteUtils.toChars(part);
        ByteUtils.wipe(part);

        KeyStore.ProtectionParameter entryPassword = new KeyStore.PasswordProtection(result);
        ByteUtils.wipe(result);

        return entryPassword;
    }

    /**
     * Only the message is kept; the caught exception is not attached as a cause.
     */
    private StorageException buildException(Exception e, String message) {
        return new StorageException(message);
    }

    protected boolean deleteKeyStoreFile() {
        // Returns the result of Context.deleteFile, which is true only if the file was removed.
        return this.context.deleteFile(fileName);
    }
}
