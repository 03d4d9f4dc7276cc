/*
 * Immutable command from the TSM, built by package code from a command kind, an SP id, a retry
 * value and optional lists of CMP commands and binaries. validate ties the lists to the command
 * kind: only the list matching CMP_CMD or BINARY is required, and each of its elements is
 * validated in turn.
 */
package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.Binary;
import com.calnelio.tee.agentlibrary.CmpCommand;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.Validatable;

import java.util.List;

/**
 * Tsm request received during enrolment...
 */
public class TsmRequest implements Validatable {

    /**
     * Next retry value
     */
    private final int nextRetry;

    /**
     * The service provider (SP) identifier
     */
    private final int spID;

    /**
     * Command carried by the TSM request
     */
    private final TsmCommand tsmCmd;

    /**
     * List of CMP commands, required for CMP_CMD
     */
    private final List<CmpCommand> cmpCmds;

    /**
     * List of binaries, required for BINARY
     */
    private final List<Binary> binaries;

    /**
     * The lists are stored as passed, without copying, and either may be null here; validate
     * decides which one must be present.
     */
    TsmRequest(TsmCommand tsmCmd, int spID, int nextRetry, List<CmpCommand> cmpCmds, List<Binary> binaries) {
        this.tsmCmd = tsmCmd;
        this.spID = spID;
        this.nextRetry = nextRetry;
        this.cmpCmds = cmpCmds;
        this.binaries = binaries;
    }

    public int getSpID() {
        return spID;
    }

    public TsmCommand getTsmCmd() {
        return tsmCmd;
    }

    public int getNextRetry() {
        return nextRetry;
    }

    public List<CmpCommand> getCmpCmds() {
        return cmpCmds;
    }

    public List<Binary> getBinaries() {
        return binaries;
    }

    @Override
    public void validate() throws CmpException {
        if (tsmCmd == null) {
            throw new CmpException("TsmCommand command can not be null", 5108);
        }
        // Kinds without a payload, such as FINISHED with both lists null, pass with no checks.
        switch (tsmCmd) {
            case CMP_CMD:
                if (cmpCmds == null) {
                    throw new CmpException("CMP commands can not be null", 5108);
                }
                // An empty list passes; the first element that fails stops the loop with its
                // exception.
                for (CmpCommand cmpCmd : cmpCmds) {
                    cmpCmd.validate();
                }
                break;
            case BINARY:
                if (binaries == null) {
                    throw new CmpException("Binaries can not be null", 5108);
                }
                for (Binary binary : binaries) {
                    binary.validate();
                }
                break;
            case REQUEST_SP_STRUCTURE:
            case REQUEST_SP_REGISTER:
            case RETRY:
            case FINISHED:
                break;
        }
    }

    /**
     * A constant added here without a case in validate gets no checks, because the switch has no
     * default branch.
     */
    public enum TsmCommand {
        REQUEST_SP_STRUCTURE,
        REQUEST_SP_REGISTER,
        CMP_CMD,
        BINARY,
        FINISHED,
        RETRY
    }

}
