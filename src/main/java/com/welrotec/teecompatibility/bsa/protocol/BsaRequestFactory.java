/*
 * Builds the two kinds of BsaRequest the client sends. A bootstrap request takes its encrypted
 * parameters and MAC from BootstrapManager for the device's TEE id. A continue request reports a
 * KpsResponse result code. The nested ErrorCodes class only groups session status constants.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;
import com.welrotec.teecompatibility.bsa.protocol.bootstrap.BootstrapManager;
import com.welrotec.teecompatibility.bsa.protocol.bootstrap.BootstrapRequest;

import java.security.GeneralSecurityException;

public final class BsaRequestFactory
{
  public class ErrorCodes
  {
    public static final int SUCCESS = 0;
    public static final int SESSION_START = 3001;
    public static final int SESSION_CONTINUE = 3002;
    public static final int SESSION_END = 3003;
    public static final int SESSION_TIMEOUT = 3004;
    
    private ErrorCodes() {}
  }
  
  private BsaRequestFactory() {}
  
  public static BsaRequest createBootstrapRequest(int spId, DeviceInfo2 deviceInfo)
    throws BsaException
  {
    BsaRequest bsaRequest = new BsaRequest(BsaRequest.Type.BOOTSTRAP_REQ);
    bsaRequest.setKpsResponse(new KpsResponse());
    try
    {
      BootstrapRequest request = BootstrapManager.getInstance().prepareBootstrapRequest(deviceInfo.getTeeId());
      bsaRequest.setReqParamEnc(request.getEncrypted());
      bsaRequest.setReqParamMac(request.getMac());
    }
    catch (GeneralSecurityException e)
    {
      // A security failure while preparing the request gets 5105, the same code used when a JSON
      // request cannot be created.
      throw new BsaException("Error creating secure bootstrap request", 5105, e);
    }
    return bsaRequest;
  }
  
  public static BsaRequest createContinueRequest(long sir, int kpsRsp)
  {
    BsaRequest bsaRequest = new BsaRequest(BsaRequest.Type.CONTINUE);
    KpsResponse response = new KpsResponse();
    response.setKpsRsp(kpsRsp);
    bsaRequest.setKpsResponse(response);
    return bsaRequest;
  }
}
