/*
 * Immutable reply holding a status, the TsmRequest to act on, the session value sir and a service
 * version. validate() rejects a negative status or a missing TsmRequest and then validates that
 * request. A status of 0 or any positive value passes the status check.
 */
package com.calnelio.softtee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.Validatable;

public class SpPaResponse implements Validatable {

    private final static int SUCCESS_STATUS = 0;

    private final int status;
    private final TsmRequest tsmRequest;
    private final long sir;
    private final String serviceVersion;

    SpPaResponse(int status, TsmRequest tsmRequest, long sir, String serviceVersion) {
        this.status = status;
        this.tsmRequest = tsmRequest;
        this.sir = sir;
        this.serviceVersion = serviceVersion;
    }

    public int getStatus() {
        return status;
    }

    public TsmRequest getTsmRequest() {
        return tsmRequest;
    }

    public long getSir() {
        return sir;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    @Override
    public void validate() throws CmpException {
        if(status < 0)
            throw new CmpException("SpPaResponse status should be a positive number", 5108);
        if(tsmRequest == null)
            throw new CmpException("TsmRequest can not be null", 5108);

        tsmRequest.validate();
    }
}
