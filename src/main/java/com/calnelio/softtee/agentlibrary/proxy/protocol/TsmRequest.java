/*
 * Immutable command telling the agent what to do next, with a service provider ID, a next-retry
 * value and optional lists of CMP commands or binaries. validate() checks only the list that
 * matches the command. CMP_CMD needs CMP commands and BINARY needs binaries, with each element
 * validated in order.
 */
package com.calnelio.softtee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.Binary;
import com.calnelio.tee.agentlibrary.CmpCommand;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.Validatable;

import java.util.List;

public class TsmRequest implements Validatable {

    public enum TsmCommand{
        REQUEST_SP_STRUCTURE,
        REQUEST_SP_REGISTER,
        CMP_CMD,
        BINARY,
        FINISHED,
        RETRY
    }

    private final TsmCommand tsmCmd;
    private final int spID;
    private final int nextRetry;
    private final List<CmpCommand> cmpCmds;
    private final List<Binary> binaries;

    TsmRequest(TsmCommand tsmCmd, int spID, int nextRetry, List<CmpCommand> cmpCmds, List<Binary> binaries) {
        this.tsmCmd = tsmCmd;
        this.spID = spID;
        this.nextRetry = nextRetry;
        // The lists are kept as the references passed in, so changes the caller makes after
        // construction are visible through the getters.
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
        if(tsmCmd == null)
            throw new CmpException("TsmCommand command can not be null", 5108);

        // Commands other than CMP_CMD and BINARY need no payload. For example, a FINISHED request
        // with both lists null passes.
        switch (tsmCmd) {
            case CMP_CMD:
                if(cmpCmds == null)
                    throw new CmpException("CMP commands can not be null", 5108);

                for (CmpCommand cmd : cmpCmds)
                    cmd.validate();
                break;
            case BINARY:
                if(binaries == null)
                    throw new CmpException("Binaries can not be null", 5108);

                for (Binary binary: binaries)
                    binary.validate();
                break;
        }
    }
}
