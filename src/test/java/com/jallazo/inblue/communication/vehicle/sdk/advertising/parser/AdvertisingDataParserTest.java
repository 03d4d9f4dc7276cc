package com.jallazo.inblue.communication.vehicle.sdk.advertising.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.hosts.VehicleStandIn;
import com.jallazo.inblue.hosts.VirtualKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Advertising data of each protocol version: matching the crypted id, decrypting the status. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingDataParserTest {

    private static final String CIDPU = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF";
    private static final String OTHER = "FFEEDDCCBBAA99887766554433221100FFEEDDCCBBAA99887766554433221100";

    private final Context context = RuntimeEnvironment.getApplication();

    private byte[] advertisement(int version) {
        return new VehicleStandIn(context, "AA:00:00:00:00:0" + version, version,
                new VirtualKey(CIDPU, new byte[16])).advertisingData();
    }

    @Test
    public void cryptedIdMatchesOnlyTheVehiclesCidpu() {
        for (int version = 2; version <= 4; version++) {
            byte[] data = advertisement(version);
            assertEquals(CIDPU, AdvertisingDataParser.getMatchingCidpu(data, new ArrayList<>(Arrays.asList(OTHER, CIDPU))));
            assertEquals("", AdvertisingDataParser.getMatchingCidpu(data, new ArrayList<>(Collections.singletonList(OTHER))));
        }
    }

    @Test
    public void statusIsReadOnlyWithTheVehiclesCidpu() {
        ScanInfo v3 = AdvertisingDataParser.parse(advertisement(3), CIDPU);
        assertTrue(v3.isLocked());
        assertTrue(v3.isTrunkLocked());
        assertFalse(v3.isTrunkOpened());
        assertEquals(1, v3.getOemId());
        assertTrue(v3.getCustomerInfo().getMIBInfo().isKeyFixed());

        ScanInfo v4 = AdvertisingDataParser.parse(advertisement(4), CIDPU);
        assertEquals(4, v4.getVersion());
        assertTrue(v4.isLocked());
        assertEquals(1, v4.getOemId());
        assertTrue(v4.getCustomerInfo().getMIBInfo().isKeyFixed());

        ScanInfo headerOnly = AdvertisingDataParser.parse(advertisement(3), null);
        assertTrue(headerOnly.getMode().isRKE());
        assertFalse(headerOnly.isLocked());
        assertNull(headerOnly.getCustomerInfo().getMIBInfo());
    }

    @Test
    public void shortOrUnknownAdvertisingIsRejected() {
        byte[] v3 = advertisement(3);
        assertThrows(IllegalArgumentException.class, () -> AdvertisingDataParser.parse(Arrays.copyOf(v3, 4), CIDPU));
        assertThrows(IllegalArgumentException.class, () -> AdvertisingDataParser.parse(Arrays.copyOf(v3, 20), CIDPU));
        v3[0] = 0x05;
        assertThrows(IllegalArgumentException.class, () -> AdvertisingDataParser.parse(v3, CIDPU));
        assertThrows(IllegalArgumentException.class,
                () -> AdvertisingDataParser.getMatchingCidpu(v3, new ArrayList<>(Collections.singletonList(CIDPU))));
    }
}
