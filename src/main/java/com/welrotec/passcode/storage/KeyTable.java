package com.welrotec.passcode.storage;

/**
 * Parts of the keystore passwords used by KeystoreStorage. Placeholders, like the seeds in
 * StorageConstants.
 */
final class KeyTable {

    static final byte[] KEY_A = new byte[16];

    static final byte[] KEY_B = new byte[16];

    static final byte[] KEY_C = new byte[16];

    private KeyTable() {
    }
}
