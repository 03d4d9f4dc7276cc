package com.welrotec.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welrotec.api.source.FingerprintSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Secure storage as the API hands it out: StorageFactory.createStorage gives the storage for a
 * type, store(SecureData) opens it with the caller's passcode, open() locks it again.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {

    private static final byte[] KEY = bytes("door");
    private static final byte[] VALUE = bytes("virtual key");

    @Before
    public void configure() throws Exception {
        StorageContext.configure(RuntimeEnvironment.getApplication());
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static SecureData passcode(String passcode) {
        return SecureData.fromBytes(bytes(passcode)).withSecurityLevel(SecurityLevel.LOW).build();
    }

    private static SecureStorage opened(StorageType type, String name, String passcode) throws StorageException {
        SecureStorage storage = StorageFactory.createStorage(type, name);
        storage.store(passcode(passcode));
        return storage;
    }

    @Test
    public void putGetAndRemoveInEachStorageType() throws Exception {
        for (StorageType type : StorageType.values()) {
            SecureStorage storage = opened(type, "wallet", "1234");
            storage.put(KEY, VALUE);
            assertArrayEquals(type.name(), VALUE, storage.decrypt(KEY));
            assertArrayEquals(type.name(), KEY, storage.listKeys().get(0));
            storage.remove(KEY);
            assertNull(type.name(), storage.decrypt(KEY));
            assertTrue(type.name(), storage.listKeys().isEmpty());
        }
    }

    @Test
    public void passcodeVaultOpensOnlyWithItsPasscode() throws Exception {
        SecureStorage storage = opened(StorageType.CONFIDENTIAL, "vault", "1234");
        storage.put(KEY, VALUE);
        storage.open();
        assertFalse(storage.isOpen());

        // The vault's key is sealed under the passcode with a padded cipher: a wrong passcode is
        // refused, or (when the padding happens to check out) opens onto keys that find nothing.
        try {
            storage.store(passcode("4321"));
            assertNull(storage.decrypt(KEY));
            storage.open();
        } catch (StorageException refused) {
            assertFalse(storage.isOpen());
        }

        storage.store(passcode("1234"));
        assertArrayEquals(VALUE, storage.decrypt(KEY));
        assertTrue(storage.verify(bytes("1234"), bytes("5678")));
        assertFalse(storage.isOpen());
        storage.store(passcode("5678"));
        assertArrayEquals(VALUE, storage.decrypt(KEY));
    }

    @Test
    public void secretStorageIsBoundToTheDeviceFingerprint() throws Exception {
        SecureStorage storage = StorageFactory.createStorage(StorageType.SECRET, "device");
        storage.store(onDevice("phone-1"));
        storage.put(KEY, VALUE);
        storage.open();

        storage.store(onDevice("phone-2"));
        assertNull(storage.decrypt(KEY));
        storage.open();

        assertThrows(StorageException.class, () -> storage.store(onDevice("")));
        assertFalse(storage.isOpen());
        storage.store(onDevice("phone-1"));
        assertArrayEquals(VALUE, storage.decrypt(KEY));
    }

    private static SecureData onDevice(final String fingerprint) {
        return SecureData.fromBytes(bytes("1234")).withSecurityLevel(SecurityLevel.LOW)
                .withOption(SecureStorage.DEVICE_FINGERPRINT_MANAGER, (FingerprintSource) () -> bytes(fingerprint))
                .build();
    }

    @Test
    public void lockedStorageRefusesEveryOperation() throws Exception {
        SecureStorage storage = StorageFactory.createStorage(StorageType.CONFIDENTIAL, "locked");
        assertRefusedWhileLocked(storage);
        storage.store(passcode("1234"));
        assertThrows(StorageException.class, () -> storage.store(passcode("1234")));
        storage.put(KEY, VALUE);
        storage.open();
        assertRefusedWhileLocked(storage);
    }

    private static void assertRefusedWhileLocked(SecureStorage storage) {
        assertThrows(StorageException.class, () -> storage.put(KEY, VALUE));
        assertThrows(StorageException.class, () -> storage.decrypt(KEY));
        assertThrows(StorageException.class, () -> storage.remove(KEY));
        assertThrows(StorageException.class, storage::listKeys);
        assertThrows(StorageException.class, storage::clear);
    }

    @Test
    public void invalidNamesKeysAndValuesAreRefused() throws Exception {
        assertThrows(StorageException.class, () -> StorageFactory.createStorage(StorageType.STANDARD, ""));
        assertThrows(StorageException.class, () -> StorageFactory.createStorage(null, "limits"));
        assertThrows(StorageException.class, () -> StorageFactory.createStorage(StorageType.CONFIDENTIAL, "limits")
                .store(SecureData.fromBytes(new byte[0]).build()));

        SecureStorage storage = opened(StorageType.CONFIDENTIAL, "limits", "1234");
        assertThrows(StorageException.class, () -> storage.put(new byte[65], VALUE));
        assertThrows(StorageException.class, () -> storage.put(new byte[0], VALUE));
        assertThrows(StorageException.class, () -> storage.put(KEY, null));
        assertThrows(StorageException.class, () -> storage.put(KEY, new byte[512 * 1024 + 1]));
        assertThrows(StorageException.class, () -> storage.encrypt(KEY, VALUE, 4, VALUE.length));

        byte[] longest = new byte[64];
        longest[63] = 1;
        storage.put(longest, VALUE);
        storage.encrypt(KEY, VALUE, 8, 3);
        assertArrayEquals(VALUE, storage.decrypt(longest));
        assertEquals("key", new String(storage.decrypt(KEY), StandardCharsets.UTF_8));
        assertNull(storage.decrypt(bytes("gate")));
        storage.remove(bytes("gate"));
        storage.clear();
        assertEquals(List.of(), storage.listKeys());
    }
}
