/*
 * Carries the client's integer result code for the previous server command; it defaults to 0, and
 * validate rejects any negative value with 5108.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;

class KpsResponse
  implements Validatable
{
  private static final int SUCCESS_CODE = 0;
  private int kpsRsp;
  
  void setKpsRsp(int kpsRsp)
  {
    this.kpsRsp = kpsRsp;
  }
  
  int getKpsRsp()
  {
    return this.kpsRsp;
  }
  
  public void validate()
    throws BsaException
  {
    if (this.kpsRsp < 0)
    {
      String message = "Invalid Tsm response code";
      throw new BsaException(message, 5108);
    }
  }
}
