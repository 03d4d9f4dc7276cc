package com.obvobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jallazo.inblue.sdk.InBlueLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MIBErrorTest {

    @Test
    public void vehicleSdkErrorsMapToTheirMibNames() {
        assertEquals(MIBError.Name.TRX_REJECT_KEY_EXPIRED, new MIBError(InBlueLib.Error.KEY_IS_EXPIRED).getName());
        assertEquals(MIBError.Name.TRX_REJECT_KEY_NOT_YET_ACTIVE, new MIBError(InBlueLib.Error.KEY_NOT_YET_ACTIVE).getName());
        assertEquals(MIBError.Name.TRX_REJECT_CMD_INVALID_CREDENTIALS, new MIBError(InBlueLib.Error.INVALID_CREDENTIALS).getName());
        assertEquals(MIBError.Name.TRX_PACKET_RECEPTION_TIMEOUT, new MIBError(InBlueLib.Error.TIMEOUT_OCCURRED).getName());
        assertEquals(MIBError.Name.TRX_CNX_INITIALIZATION_ERROR, new MIBError(InBlueLib.Error.BLE_CONNECTION_ERROR).getName());
        assertEquals(MIBError.Name.TA_DEPLOYMENT_ERROR, new MIBError(InBlueLib.Error.TA_DEPLOYMENT).getName());
        assertNull(new MIBError(InBlueLib.Error.SCANNING_FAILED).getName());
        assertEquals("The key is no more available", new MIBException(new MIBError(InBlueLib.Error.KEY_IS_EXPIRED).getName()).getMessage());
    }

    @Test
    public void aLogcatErrorLineKeepsTheDayItWasLoggedOn() {
        LogcatReader.getInstance();
        ErrorEntry entry = LogcatReader.parseEntry(new LogcatReader.LogcatErrorPattern(MIBError.Name.DEBUGGER_DETECTED,
                MIBError.Name.DEBUGGER_DETECTED, "InBlue.Service", "Please remove the debugger"),
                "03-15 10:00:00.000  1234  5678 E InBlue.Service: Please remove the debugger");

        assertEquals("15.03. 10:00", new SimpleDateFormat("dd.MM. HH:mm", Locale.ROOT).format(entry.getDate()));
    }
}
