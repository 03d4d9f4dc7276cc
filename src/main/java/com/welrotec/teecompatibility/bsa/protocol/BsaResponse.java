/*
 * Holds a server reply: a status, the KpsRequest telling the client what to do next, and a long
 * value named sir. validate accepts any status of zero or more and requires a KpsRequest, which it
 * validates in turn.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;

public class BsaResponse
  implements Validatable
{
  private static final int SUCCESS_STATUS = 0;
  private final int status;
  private final KpsRequest kpsRequest;
  private final long sir;
  
  BsaResponse(int status, KpsRequest kpsRequest, long sir)
  {
    this.status = status;
    this.kpsRequest = kpsRequest;
    this.sir = sir;
  }
  
  public int getStatus()
  {
    return this.status;
  }
  
  public KpsRequest getKpsRequest()
  {
    return this.kpsRequest;
  }
  
  public long getSir()
  {
    return this.sir;
  }
  
  public void validate()
    throws BsaException
  {
    if (this.status < 0) {
      throw new BsaException("BsaResponse status should be a positive number", 5108);
    }
    if (this.kpsRequest == null) {
      throw new BsaException("KpsRequest can not be null", 5108);
    }
    this.kpsRequest.validate();
  }
}
