/*
 * Represents a client message of the bootstrap protocol: a request type, optional encrypted
 * parameters and MAC, and a KpsResponse carrying the client's result code. validate requires the
 * type and a KpsResponse, then checks that the response code is not negative. The encrypted
 * parameters and MAC are not checked.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;

public class BsaRequest
  implements Validatable
{
  private byte[] reqParamEnc;
  private byte[] reqParamMac;
  /**
   * Starts as a fresh KpsResponse whose result code is 0, so a request passes validation unless
   * null is set later.
   */
  private KpsResponse kpsResponse = new KpsResponse();
  private final Type reqType;
  
  public static enum Type
  {
    CONTINUE,  BOOTSTRAP_REQ;
    
    private Type() {}
  }
  
  public byte[] getReqParamEnc()
  {
    return this.reqParamEnc;
  }
  
  public void setReqParamEnc(byte[] reqParamEnc)
  {
    this.reqParamEnc = reqParamEnc;
  }
  
  public byte[] getReqParamMac()
  {
    return this.reqParamMac;
  }
  
  public void setReqParamMac(byte[] reqParamMac)
  {
    this.reqParamMac = reqParamMac;
  }
  
  BsaRequest(Type reqType)
  {
    this.reqType = reqType;
  }
  
  Type getReqType()
  {
    return this.reqType;
  }
  
  void setKpsResponse(KpsResponse kpsResponse)
  {
    this.kpsResponse = kpsResponse;
  }
  
  KpsResponse getKpsResponse()
  {
    return this.kpsResponse;
  }
  
  public void validate()
    throws BsaException
  {
    if (this.reqType == null) {
      throw new BsaException("BsaRequest type can not be null", 5108);
    }
    if (this.kpsResponse == null) {
      throw new BsaException("KpsResponse can not be null", 5108);
    }
    this.kpsResponse.validate();
  }
}
