/*
 * Builds SpPaRequest objects for each request type, each with a new TsmResponse holding the
 * payload for that type. Enrollment, update and unenrollment carry a service ID and device info,
 * and leave the response code at 0, which makes TsmResponse.validate check that device info.
 * Continue requests instead carry the session value sir and a code supplied by the caller.
 */
package com.calnelio.softtee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpResponse;
import com.calnelio.tee.agentlibrary.Utils;

import java.util.List;

public final class SpPaRequestFactory {

    private SpPaRequestFactory() {
        // final class
    }


    /**
     * A null consent is skipped, leaving the response's consent field null.
     */
    public static SpPaRequest createEnrollment(int serviceId, DeviceInfo2 cmpDeviceInfo, byte[] consent) {
        SpPaRequest enrollment = new SpPaRequest(SpPaRequest.Type.ENROLLMENT);
        enrollment.setServiceID(serviceId);
        TsmResponse tsmResponse = new TsmResponse();
        tsmResponse.setDeviceInfo(cmpDeviceInfo);

        if (consent != null){
            tsmResponse.setAuthorizationConsent(consent);
        }

        enrollment.setTsmResponse(tsmResponse);
        return enrollment;
    }


    public static SpPaRequest createUpdate(int serviceId, DeviceInfo2 cmpDeviceInfo, byte[] consent) {
        SpPaRequest update = new SpPaRequest(SpPaRequest.Type.UPDATE);
        update.setServiceID(serviceId);
        // Among these factory methods, only update requests record a service version, taken from
        // Utils when the request is built.
        update.setServiceVersion(Utils.getServiceVersion());

        TsmResponse tsmResponse = new TsmResponse();

        tsmResponse.setDeviceInfo(cmpDeviceInfo);

        if (consent != null) {
            tsmResponse.setAuthorizationConsent(consent);
        }

        update.setTsmResponse(tsmResponse);

        return update;
    }

    public static SpPaRequest createUnenrollment(int serviceId, DeviceInfo2 cmpDeviceInfo) {
        SpPaRequest update = new SpPaRequest(SpPaRequest.Type.UNENROLLMENT);
        update.setServiceID(serviceId);
        TsmResponse tsmResponse = new TsmResponse();
        tsmResponse.setDeviceInfo(cmpDeviceInfo);
        update.setTsmResponse(tsmResponse);
        return update;
    }


    /**
     * No device info is attached, so validating the result checks only that code is not negative.
     * For example, code 0 with no CMP responses passes.
     */
    public static SpPaRequest createContinue(long sir, int code) {
        SpPaRequest update = new SpPaRequest(SpPaRequest.Type.CONTINUE);
        update.setSir(sir);
        TsmResponse tsmResponse = new TsmResponse();
        tsmResponse.setTsmRsp(code);
        update.setTsmResponse(tsmResponse);
        return update;
    }


    /**
     * With code 0, every CMP response in the list is validated. With a positive code, the list is
     * carried but not checked.
     */
    public static SpPaRequest createContinueWithCmpResponses(long sir, List<CmpResponse> responses, int code) {
        SpPaRequest update = new SpPaRequest(SpPaRequest.Type.CONTINUE);
        update.setSir(sir);
        TsmResponse tsmResponse = new TsmResponse();
        tsmResponse.setTsmRsp(code);
        tsmResponse.setCmpRsps(responses);
        update.setTsmResponse(tsmResponse);
        return update;
    }


    public class ResultCode {

        public final static int SUCCESS = 0;
        public final static int ENROLLMENT = 3001;
        public final static int UNENROLLMENT = 3002;
        public final static int UPDATE = 3003;
        public final static int CONTINUE = 3004;

        private ResultCode() {
        }

    }

}
