package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.CmpResponse;
import com.calnelio.tee.agentlibrary.Validatable;

import java.util.List;

/**
 * Tsm response sent to TSM
 */
public class TsmResponse implements Validatable {

    /**
     * Success code 0
     */
    private static final int SUCCESS_CODE = 0;

    /**
     * Tsm response code (0 = success, negative values are invalid)
     */
    private int tsmRsp;

    /**
     * The received SP Structure
     */
    private SpStructure spStructure;

    /**
     * List of CMP responses, optional
     */
    private List<CmpResponse> cmpRsps;

    /**
     * Pa Device Info (IMEI, suid, Memory avail and Trustonic version...)
     */
    private DeviceInfo2 deviceInfo;

    /**
     * Authorization Consent that is used in enrolment and update requests, optional
     */
    private byte[] authConsent;

    /**
     * @param spStructure the spStructure to set
     */
    public void setSpStructure(SpStructure spStructure) {
        this.spStructure = spStructure;
    }

    /**
     * @param tsmRsp the tsmRsp to set
     */
    public void setTsmRsp(int tsmRsp) {
        this.tsmRsp = tsmRsp;
    }

    /**
     * @param cmpRsps the cmpRsps to set
     */
    public void setCmpRsps(List<CmpResponse> cmpRsps) {
        this.cmpRsps = cmpRsps;
    }

    /**
     * @param diTsmRsp the deviceInfo to set
     */
    public void setDeviceInfo(DeviceInfo2 diTsmRsp) {
        deviceInfo = diTsmRsp;
    }

    /**
     * @param authorizationCons the authorization Consent to set
     */
    public void setAuthorizationConsent(byte[] authorizationCons) {
        // Null is ignored and keeps any earlier consent. Otherwise a private copy is stored, so
        // the caller may reuse its array.
        if (authorizationCons != null) {
            authConsent = new byte[authorizationCons.length];
            System.arraycopy(authorizationCons, 0, authConsent, 0, authorizationCons.length);
        }
    }

    /**
     * @return the cmpRsps
     */
    public List<CmpResponse> getCmpRsps() {
        return cmpRsps;
    }

    /**
     * @return the deviceInfo
     */
    public DeviceInfo2 getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * @return the authorizationCons
     */
    public byte[] getAuthorizationConsent() {
        // Returns the internal array itself, so changes by the caller alter this response.
        return authConsent;
    }

    /**
     * @return the spStructure
     */
    public SpStructure getSpStructure() {
        return spStructure;
    }

    /**
     * @return the tsmRsp
     */
    public int getTsmRsp() {
        return tsmRsp;
    }

    @Override
    public void validate() throws CmpException {
        // Negative codes fail. A positive code is an accepted failure result, and nested content
        // is then left unvalidated.
        if (tsmRsp < SUCCESS_CODE) {
            throw new CmpException("Invalid Tsm response code", 5108);
        }
        // Only a success response has its content validated. Each part is optional, and a null
        // part is skipped.
        if (tsmRsp == SUCCESS_CODE) {
            if (spStructure != null) {
                spStructure.validate();
            }
            if (deviceInfo != null) {
                // Once present, device info must have a 16-byte SUID and a Trustonic version.
                deviceInfo.validate();
            }
            if (cmpRsps != null) {
                for (CmpResponse diz : cmpRsps) {
                    diz.validate();
                }
            }
        }
    }
}
