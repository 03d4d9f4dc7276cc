/*
 * Holds the command a server response gives the client, together with an spID, a nextRetry value
 * and a list of Binary items. validate requires a command. Only for BINARY does it also require a
 * non-null list whose items each pass Binary.validate; RETRY and FINISHED accept any other values.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;

import java.util.List;

public class KpsRequest
  implements Validatable
{
  private final KpsCommand kpsCmd;
  private final int spID;
  private final int nextRetry;
  private final List<Binary> binaries;
  
  KpsRequest(KpsCommand kpsCmd, int spID, int nextRetry, List<Binary> binaries)
  {
    this.kpsCmd = kpsCmd;
    this.spID = spID;
    this.nextRetry = nextRetry;
    this.binaries = binaries;
  }
  
  public int getSpID()
  {
    return this.spID;
  }
  
  public KpsCommand getKpsCmd()
  {
    return this.kpsCmd;
  }
  
  public int getNextRetry()
  {
    return this.nextRetry;
  }
  
  public List<Binary> getBinaries()
  {
    return this.binaries;
  }
  
  public void validate()
    throws BsaException
  {
    if (this.kpsCmd == null) {
      throw new BsaException("TsmCommand command can not be null", 5108);
    }
    switch (this.kpsCmd)
    {
    case BINARY: 
      if (this.binaries == null)
      {
        String message = "Binaries can not be null";
        throw new BsaException(message, 5108);
      }
      // An empty list passes, because only null is rejected and there is nothing to loop over.
      for (Binary binary : this.binaries) {
        binary.validate();
      }
      break;
    case RETRY: 
    case FINISHED: 
      break;
    }
  }
  
  public static enum KpsCommand
  {
    BINARY,  FINISHED,  RETRY;
    
    private KpsCommand() {}
  }
}
