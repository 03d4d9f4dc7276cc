/*
 * Payload inside an SpPaRequest: a response code, optional CMP responses, device info and an
 * authorization consent blob. Validation rejects negative codes and inspects the nested objects
 * only when the code is 0.
 */
package com.calnelio.softtee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.CmpResponse;
import com.calnelio.tee.agentlibrary.Validatable;

import java.util.List;

public class TsmResponse implements Validatable{

    private final static int SUCCESS_CODE = 0;

    private int tsmRsp;

    private List<CmpResponse> cmpRsps;

    private DeviceInfo2 deviceInfo;

    private byte[] authConsent;

    public TsmResponse() {

    }


    public void setTsmRsp(int tsmRsp) {
        this.tsmRsp = tsmRsp;
    }


    public void setCmpRsps(List<CmpResponse> cmpRsps) {
        this.cmpRsps = cmpRsps;
    }


    public void setDeviceInfo(DeviceInfo2 deviceInfo) {
        this.deviceInfo = deviceInfo;
    }


    /**
     * A null argument is ignored, so any earlier consent stays in place.
     */
    public void setAuthorizationConsent(byte[] vo) {
        if (vo != null) {
            this.authConsent = vo;
        }
    }


    public List<CmpResponse> getCmpRsps(){
        return cmpRsps;
    }


    public DeviceInfo2 getDeviceInfo(){
        return deviceInfo;
    }


    public byte[] getAuthorizationConsent() {
        return authConsent;
    }


    public int getTsmRsp(){
        return tsmRsp;
    }


    @Override
    public void validate() throws CmpException {
        if(tsmRsp < 0)
            throw new CmpException("Invalid Tsm response code", 5108);

        // For a positive code such as 5, the device info and CMP responses are not validated at
        // all. At 0, each one present is checked, and the first failure throws.
        if (tsmRsp == SUCCESS_CODE) {

            if(deviceInfo != null) {
                deviceInfo.validate();
            }

            if(cmpRsps != null) {
                for (CmpResponse rsp : cmpRsps)
                    rsp.validate();
            }
        }
    }
}
