package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpResponse;
import com.calnelio.tee.agentlibrary.Utils;

import java.util.List;

/**
 * Each factory builds a fresh TsmResponse that replaces the one created by the SpPaRequest
 * constructor.
 */
public final class SpPaRequestFactory {

    private SpPaRequestFactory() {

    }

    /**
     * Create a request for Enrollment of a Service.
     * This request is sent from the client to the TSM.
     *
     * @param serviceId         Service ID of the service to be enrolled.
     * @param diTsmRsp          DeviceInfo object.
     * @param authorizationCons Authorization consent. Can be null.
     * @return an SpPaRequest object with request type = ENROLLMENT
     */
    public static SpPaRequest createEnrollmentRequest(int serviceId, DeviceInfo2 diTsmRsp, byte[] authorizationCons) {
        // tsmRsp stays 0 (success), so validate also checks deviceInfo. For example, a DeviceInfo2
        // with an 8-byte SUID makes validate throw 5108.
        SpPaRequest spPaReq = new SpPaRequest(SpPaRequest.Type.ENROLLMENT);
        spPaReq.setServiceIdValue(serviceId);
        TsmResponse tsmRsp = new TsmResponse();
        tsmRsp.setDeviceInfo(diTsmRsp);
        // The setter copies the array, so later changes to the caller's consent do not alter the
        // request.
        if (authorizationCons != null) {
            tsmRsp.setAuthorizationConsent(authorizationCons);
        }
        spPaReq.setTsmResponse(tsmRsp);
        return spPaReq;
    }

    /**
     * Create a request for Update of a Service.
     * This request is sent from the client to the TSM.
     *
     * @param serviceId         Service ID of the service to be updated.
     * @param diTsmRsp          DeviceInfo object.
     * @param authorizationCons Authorization consent. Can be null.
     * @return an SpPaRequest object with request type = UPDATE
     */
    public static SpPaRequest createUpdateRequest(int serviceId, DeviceInfo2 diTsmRsp, byte[] authorizationCons) {
        SpPaRequest spPaReq = new SpPaRequest(SpPaRequest.Type.UPDATE);
        spPaReq.setServiceIdValue(serviceId);
        // Only the update request carries a service version. Enrolment and unenrolment leave it
        // null.
        spPaReq.setServiceVersion(Utils.getServiceVersion());
        TsmResponse tsmRsp = new TsmResponse();
        tsmRsp.setDeviceInfo(diTsmRsp);
        if (authorizationCons != null) {
            tsmRsp.setAuthorizationConsent(authorizationCons);
        }
        spPaReq.setTsmResponse(tsmRsp);
        return spPaReq;
    }

    /**
     * Create a request for Unenrollment of a Service.
     * This request is sent from the client to the TSM.
     *
     * @param serviceId Service ID of the service to be unenrolled.
     * @param diTsmRsp  DeviceInfo object.
     * @return an SpPaRequest object with request type = UNENROLLMENT
     */
    public static SpPaRequest createUnenrollmentRequest(int serviceId, DeviceInfo2 diTsmRsp) {
        // Unenrolment carries no authorization consent. The service ID and device info are the
        // only payload.
        SpPaRequest spPaReq = new SpPaRequest(SpPaRequest.Type.UNENROLLMENT);
        spPaReq.setServiceIdValue(serviceId);
        TsmResponse tsmRsp = new TsmResponse();
        tsmRsp.setDeviceInfo(diTsmRsp);
        spPaReq.setTsmResponse(tsmRsp);
        return spPaReq;
    }

    /**
     * Create a request for Continue.
     * This request is sent from the client to the TSM.
     *
     * @param sir    Session identifier.
     * @param result result of operation.
     * @return an SpPaRequest object with request type = CONTINUE
     */
    public static SpPaRequest createContinueRequest(long sir, int result) {
        // A continuation carries the SIR but no service ID. A later getServiceIdValue call on it
        // throws NullPointerException.
        SpPaRequest spPaRequest = new SpPaRequest(SpPaRequest.Type.CONTINUE);
        spPaRequest.setSir(sir);
        TsmResponse tsmRsp = new TsmResponse();
        // The result decides how deep validation goes: 0 validates the nested content, a positive
        // value skips it, and a negative value fails with 5108.
        tsmRsp.setTsmRsp(result);
        spPaRequest.setTsmResponse(tsmRsp);
        return spPaRequest;
    }

    /**
     * Create a request for Continue with a SpStructure.
     * This request is sent from the client to the TSM.
     *
     * @param sir         Session identifier.
     * @param spStructure SpStructure returned by the client.
     * @param result      result of operation.
     * @return an SpPaRequest object with request type = CONTINUE
     */
    public static SpPaRequest createContinueWithStructureRequest(long sir, SpStructure spStructure, int result) {
        SpPaRequest spPaRequest = new SpPaRequest(SpPaRequest.Type.CONTINUE);
        spPaRequest.setSir(sir);
        TsmResponse tsmRsp = new TsmResponse();
        tsmRsp.setTsmRsp(result);
        // The structure is validated only when result is 0. Then a null SP state or a trustlet
        // without a 16-byte UUID fails.
        tsmRsp.setSpStructure(spStructure);
        spPaRequest.setTsmResponse(tsmRsp);
        return spPaRequest;
    }

    /**
     * Create a request for Continue with a list of CmpResponse.
     * This request is sent from the client to the TSM.
     *
     * @param sir     Session identifier.
     * @param cmpRsps List of CmpResponse to be sent to the TSM.
     * @param result  result of operation.
     * @return an SpPaRequest object with request type = CONTINUE
     */
    public static SpPaRequest createContinueWithCmpResponsesRequest(long sir, List<CmpResponse> cmpRsps, int result) {
        SpPaRequest spPaRequest = new SpPaRequest(SpPaRequest.Type.CONTINUE);
        spPaRequest.setSir(sir);
        TsmResponse tsmRsp = new TsmResponse();
        tsmRsp.setTsmRsp(result);
        // The list is stored by reference, not copied. With result 0, every entry is validated.
        tsmRsp.setCmpRsps(cmpRsps);
        spPaRequest.setTsmResponse(tsmRsp);
        return spPaRequest;
    }

    public class ResultCode {
        /**
         * SUCCESS equals the zero success code that TsmResponse.validate treats as success.
         */
        public static final int SUCCESS = 0; // success
        public static final int ERROR_3001 = 3001;
        public static final int ERROR_3002 = 3002;
        public static final int ERROR_3003 = 3003;
        public static final int ERROR_3004 = 3004;

        private ResultCode() {
        }
    }
}
