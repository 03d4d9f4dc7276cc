/*
 * Immutable response to an SP PA request: package code fixes the status, the next TSM request, the
 * session identifier and the service version at construction, and callers read them through
 * getters. validate checks the status and then validates the nested request.
 */
package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.Validatable;

/**
 * Sp Pa response for enrolment, unenrolment, continue...
 */
public class SpPaResponse implements Validatable {

    /**
     * Success status
     */
    private static final int SUCCESS_STATUS = 0;

    /**
     * spPaResponse status (0 = SUCCESS)
     */
    private final int status;

    /**
     * TSM request
     */
    private final TsmRequest tsmRequest;

    /**
     * Session identifier number
     */
    private final long sir;

    /**
     * Current service version
     */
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
        // Only negative values fail here: 0 is success and any positive value such as 3001 passes,
        // so a response with an error status still needs a non-null tsmRequest.
        if (status < SUCCESS_STATUS) {
            throw new CmpException("SpPaResponse status should be a positive number", 5108);
        }
        if (tsmRequest == null) {
            throw new CmpException("TsmRequest can not be null", 5108);
        }
        tsmRequest.validate();
    }
}
