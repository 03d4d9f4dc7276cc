package com.jallazo.inblue.sdk.virtualkeymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

/**
 * Validity and rights of a virtual key, as read from the TA's key record.
 */
public class KeyMetaDataTest {

    private static final byte[] CIDPU = new byte[32];

    @Test
    public void datesAreUnsignedSecondsSinceTheEpoch() {
        KeyMetaData key = new KeyMetaData(CIDPU, new byte[]{0, 0, 1, 0},
                new byte[]{0x5E, 0x0B, (byte) 0xE1, 0x00}, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, (byte) 0);

        assertEquals(new Date(256_000L), key.getTsr());
        assertEquals(new Date(1_577_836_800_000L), key.getStartDate()); // 2020-01-01
        assertEquals(new Date(4_294_967_295_000L), key.getEndDate()); // past 2038, not negative
        key.getEndDate().setTime(0);
        assertEquals("the key's date is not changed through a getter", new Date(4_294_967_295_000L), key.getEndDate());
    }

    @Test
    public void rightsAreSeparateBits() {
        KeyMetaData startAndDiagnostic = new KeyMetaData(CIDPU, new byte[4], new byte[4], new byte[4], (byte) 0x88);
        assertTrue(startAndDiagnostic.isAuthorizedToStart());
        assertTrue(startAndDiagnostic.isAuthorizedForRemoteDiagnostic());
        assertFalse(startAndDiagnostic.isAuthorizedToUnlockTrunk());
        assertFalse(startAndDiagnostic.isAuthorizedToUnlockDriverDoor());

        KeyMetaData doors = new KeyMetaData(CIDPU, new byte[4], new byte[4], new byte[4], (byte) 0x30);
        assertTrue(doors.isAuthorizedToUnlockDriverDoor() && doors.isAuthorizedToUnlockOtherDoors());
        assertFalse(doors.isAuthorizedToStart());
        assertEquals(Cidpu.fromBytes(CIDPU).toString(), doors.getCidpu());
    }
}
