/*
 * Reads the remote diagnostic message. After the type byte, fixed fields lie back to back up to
 * byte 19. Each private getter copies one field, and getDiagnosticData converts the fields through
 * Utils into a DiagnosticData. Only the type byte is checked at construction, so with a short
 * payload copyOfRange zero-pads fields that run past the end and throws for a field that starts
 * beyond it.
 */
package com.jallazo.inblue.sdk.vehiclemanager.response;

import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * Application message received after a remote diagnostic requesting car information about all counters and data.
 */
public class RemoteDiagnosticMessage extends AppMessage {

    /**
     * Each START equals the previous START plus its LENGTH, for example FAILED_START 5 =
     * SUCCESSFUL_START 3 + 2. The last field covers bytes 18 and 19, so a complete message is 20
     * bytes.
     */
    private static final int TRX_RESET_START = 1;
    private static final int TRX_RESET_LENGTH = 1;
    private static final int CC_RESET_START = 2;
    private static final int CC_RESET_LENGTH = 1;
    private static final int SUCCESSFUL_START = 3;
    private static final int SUCCESSFUL_LENGTH = 2;
    private static final int FAILED_START = 5;
    private static final int FAILED_LENGTH = 2;
    private static final int TCOUNT_START = 7;
    private static final int TCOUNT_LENGTH = 4;
    private static final int DATE_START = 11;
    private static final int DATE_LENGTH = 4;
    private static final int SYNC_STATE_START = 15;
    private static final int SYNC_STATE_LENGTH = 1;
    private static final int SW_CC_START = 16;
    private static final int SW_CC_LENGTH = 2;
    private static final int SW_RL78_START = 18;
    private static final int SW_RL78_LENGTH = 2;

    /**
     * Any length is accepted. A type byte other than REMOTE_DIAGNOSTIC (0x07) throws, which
     * VehicleCommandSession turns into a wrong-format error.
     */
    public RemoteDiagnosticMessage(byte[] data) throws Exception {
        super(data);
        if (getType() != MessageType.REMOTE_DIAGNOSTIC.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    private byte[] getTrxResetBytes() {
        return Arrays.copyOfRange(payload, TRX_RESET_START, TRX_RESET_START + TRX_RESET_LENGTH);
    }

    private byte[] getCcResetBytes() {
        return Arrays.copyOfRange(payload, CC_RESET_START, CC_RESET_START + CC_RESET_LENGTH);
    }

    private byte[] getSuccessfulCommandsBytes() {
        return Arrays.copyOfRange(payload, SUCCESSFUL_START, SUCCESSFUL_START + SUCCESSFUL_LENGTH);
    }

    private byte[] getFailedCommandsBytes() {
        return Arrays.copyOfRange(payload, FAILED_START, FAILED_START + FAILED_LENGTH);
    }

    /**
     * The two 4-byte fields (this one and the date) are converted with getLongFromByteArray; the
     * 1- and 2-byte fields use getIntFromByteArray.
     */
    private byte[] getTCountBytes() {

        return Arrays.copyOfRange(payload, TCOUNT_START, TCOUNT_START + TCOUNT_LENGTH);
    }

    private byte[] getDateLastSyncBytes() {
        return Arrays.copyOfRange(payload, DATE_START, DATE_START + DATE_LENGTH);
    }

    private byte[] getSyncStateBytes() {
        return Arrays.copyOfRange(payload, SYNC_STATE_START, SYNC_STATE_START + SYNC_STATE_LENGTH);
    }

    private byte[] getSwVersionCcBytes() {
        return Arrays.copyOfRange(payload, SW_CC_START, SW_CC_START + SW_CC_LENGTH);
    }

    private byte[] getSwVersionRl78Bytes() {
        return Arrays.copyOfRange(payload, SW_RL78_START, SW_RL78_START + SW_RL78_LENGTH);
    }

    /**
     * build diagnostic data, retrieving content from internal structure
     *
     * @return the diagnostic data carried by the message
     */
    public DiagnosticData getDiagnosticData() {
        DiagnosticData data;
        // Each getter returns a fresh copy of its slice, so building the data leaves the payload
        // untouched.
        data = new DiagnosticData.Builder()
                .setNumberTrxReset(Utils.getIntFromByteArray(getTrxResetBytes()))
                .setNumberCcReset(Utils.getIntFromByteArray(getCcResetBytes()))
                .setNumberSuccessfulCommands(Utils.getIntFromByteArray(getSuccessfulCommandsBytes()))
                .setNumberFailedCommands(Utils.getIntFromByteArray(getFailedCommandsBytes()))
                .setTCount(Utils.getLongFromByteArray(getTCountBytes()))
                .setDateLastSync(Utils.getLongFromByteArray(getDateLastSyncBytes()))
                .setSynchronizationState(Utils.getIntFromByteArray(getSyncStateBytes()))
                .setSwVersionCc(Utils.getIntFromByteArray(getSwVersionCcBytes()))
                .setSwVersionRl78(Utils.getIntFromByteArray(getSwVersionRl78Bytes()))
                .build();
        return data;
    }
}
