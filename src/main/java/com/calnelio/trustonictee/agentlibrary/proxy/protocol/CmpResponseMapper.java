/*
 * Static converters between the CMP command and response types. Each CmpCommand becomes an
 * ExtendedBlock built from its content, and each CmpError becomes a CmpResponse carrying the error
 * code and the id of the command at the same list position. The class keeps no state and cannot be
 * instantiated.
 */
package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.cmp.core.engine.model.CmpError;
import com.c.b.e.c.ExtendedBlock;
import com.calnelio.tee.agentlibrary.CmpCommand;
import com.calnelio.tee.agentlibrary.CmpResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods to map CMP APIs to PA APIs back and forth.
 */
public final class CmpResponseMapper {

    private CmpResponseMapper() {
    }

    /**
     * A null list yields null, and a null element yields a null entry, so the output size always
     * equals the input size.
     */
    public static List<ExtendedBlock> toSpStructures(List<CmpCommand> cmpCommands) {
        if (cmpCommands == null) {
            return null;
        }
        List<ExtendedBlock> spStructures = new ArrayList<>();
        for (CmpCommand cmpCommand : cmpCommands) {
            ExtendedBlock extendBlock = toSpStructure(cmpCommand);
            spStructures.add(extendBlock);
        }
        return spStructures;
    }

    public static ExtendedBlock toSpStructure(CmpCommand cmpCommand) {
        if (cmpCommand == null) {
            return null;
        }
        ExtendedBlock extendBlock = new ExtendedBlock(cmpCommand.getContent());
        return extendBlock;
    }

    public static CmpResponse toCmpResponse(int id, CmpError cmpError) {
        if (cmpError == null) {
            return null;
        }
        CmpResponse cmpResponse = new CmpResponse(id, cmpError.getErrorCode());
        return cmpResponse;
    }

    public static List<CmpResponse> toCmpResponses(List<CmpCommand> command, List<CmpError> cmpErrors) {
        List<CmpResponse> cmpResponses = new ArrayList<>();
        if (cmpErrors == null) {
            return null;
        }
        // Errors are paired with commands by index, so command must hold at least as many entries
        // as cmpErrors; for example, errors [e0, e1] take their ids from command.get(0) and
        // command.get(1), and a null error adds a null response.
        for (int i = 0; i < cmpErrors.size(); i++) {
            CmpError cmpError = cmpErrors.get(i);
            int id = command.get(i).getId();
            cmpResponses.add(toCmpResponse(id, cmpError));
        }
        return cmpResponses;
    }

}
