/*
 * Request message carrying a request type, a service identity, an optional session value (sir) and
 * a nested TsmResponse. Instances are created and filled within the package, with
 * SpPaRequestFactory building each kind. validate() checks that the type is set and then hands off
 * to the nested response.
 */
package com.calnelio.softtee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.Utils;
import com.calnelio.tee.agentlibrary.Validatable;

public class SpPaRequest implements Validatable {

    public enum Type {
        CONTINUE,
        ENROLLMENT,
        UNENROLLMENT,
        UPDATE
    }

    private Integer serviceID;
    private final Type reqType;
    private TsmResponse tsmResponse;
    private String serviceVersion;
    private Long sir;
    private Utils.TEE_TYPE teeType;


    /**
     * The TEE type is fixed here and has no setter. A fresh empty TsmResponse is installed, so the
     * object validates even if no response is set later: its code is 0 and it has no nested parts.
     */
    SpPaRequest(Type reqType) {
        this.teeType = Utils.TEE_TYPE.WELROTEC_SOFTTEE;
        this.reqType = reqType;
        this.tsmResponse = new TsmResponse();
    }

    void setSir(long sir) {
        this.sir = sir;
    }

    Integer getServiceID() {
        return serviceID;
    }

    /**
     * Assigns the same field as setServiceID; either one may be used.
     */
    void setServiceIDValue(int serviceId) {
        this.serviceID = serviceId;
    }

     void setServiceVersion(String version) {
        this.serviceVersion = version;
    }

    long getSir() {
        return sir;
    }

    Type getReqType() {
        return reqType;
    }

    void setServiceID(int serviceID) {
        this.serviceID = serviceID;
    }

    int getServiceIdValue() {
        return serviceID;
    }

    Utils.TEE_TYPE getTeeType() {
        return teeType;
    }

    void setTsmResponse(TsmResponse response) {
        this.tsmResponse = response;
    }

    TsmResponse getTsmResponse() {
        return tsmResponse;
    }

    String getServiceVersion() {
        return serviceVersion;
    }

    @Override
    public void validate() throws CmpException {
        if (reqType == null)
            throw new CmpException("SpPaRequest type can not be null", 5108);

        if (tsmResponse == null)
            throw new CmpException("TsmResponse can not be null", 5108);

        tsmResponse.validate();
    }

}
