package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.Validatable;

/**
 * Sp PA request sent to TSM when doing enrolment, unenrolment, continue...
 */
public class SpPaRequest implements Validatable {

    /**
     * Service ID, set in enrolment, update and unenrolment requests
     */
    private Integer serviceID;

    /**
     * Session identifier number (SIR), set in continuation requests
     */
    private Long sir;

    /**
     * SP PA request type (enrolment, unenrolment...)
     */
    private final Type reqType;

    /**
     * TSM response...
     */
    private TsmResponse tsmResponse;

    /**
     * Service version, could be null
     */
    private String serviceVersion;

    /**
     * Tee type.
     * Always use TRUSTONIC_TEE.
     */
    private Utils.TEE_TYPE teeType = Utils.TEE_TYPE.TRUSTONIC_TEE;

    /**
     * The default empty TsmResponse lets validate pass before any setter is called. The factory
     * methods replace it.
     */
    SpPaRequest(Type reqType) {
        this.reqType = reqType;
        tsmResponse = new TsmResponse();
    }

    /**
     * Only continuation requests set the SIR. Enrolment, update and unenrolment requests leave it
     * null.
     */
    void setSir(long l) {
        sir = l;
    }

    Integer getServiceID() {
        return serviceID;
    }

    void setServiceID(int i) {
        serviceID = i;
    }

    void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    /**
     * Call only after setSir. A null sir throws NullPointerException when unboxed to long.
     */
    long getSir() {
        return sir;
    }

    Type getReqType() {
        return reqType;
    }

    void setServiceIdValue(int i) {
        serviceID = i;
    }

    /**
     * Call only after a service ID has been set. For continuation requests serviceID is null and
     * unboxing throws NullPointerException.
     */
    int getServiceIdValue() {
        return serviceID;
    }

    Utils.TEE_TYPE getTeeType() {
        return teeType;
    }

    void setTsmResponse(TsmResponse tsmResponse) {
        this.tsmResponse = tsmResponse;
    }

    TsmResponse getTsmResponse() {
        return tsmResponse;
    }

    String getServiceVersion() {
        return serviceVersion;
    }

    @Override
    public void validate() throws CmpException {
        // Neither serviceID nor sir is checked here, so a request missing the one its type needs
        // still validates.
        if (reqType == null) {
            throw new CmpException("SpPaRequest type can not be null", 5108);
        }
        if (tsmResponse == null) {
            throw new CmpException("TsmResponse can not be null", 5108);
        }
        tsmResponse.validate();
    }

    public enum Type {
        CONTINUE,
        ENROLLMENT,
        UNENROLLMENT,
        UPDATE
    }

}
