/*
 * Collects device details for the bootstrap exchange; the TEE id feeds
 * BsaRequestFactory.createBootstrapRequest. The suid is kept as a hex string and decoded on each
 * getSuid call, while the TEE id array is stored and returned as given. validate requires only the
 * TEE id and OS; every other field may stay null or zero.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

public class DeviceInfo2
  implements Validatable
{
  private byte[] teeId;
  private String suid;
  private String abi;
  private String os;
  private String osVer;
  private long availableSpace;
  private String imei;
  private NoOpValidatable teeVersion;
  
  public void setAvailableSpace(long availableSpace)
  {
    this.availableSpace = availableSpace;
  }
  
  public void setImei(String imei)
  {
    this.imei = imei;
  }
  
  public void setTrustonicVersion(NoOpValidatable teeVersion)
  {
    this.teeVersion = teeVersion;
  }
  
  /**
   * A null suid clears the stored value; otherwise the value is stored hex-encoded.
   */
  public void setSuid(byte[] suid)
  {
    if (suid == null) {
      this.suid = null;
    } else {
      this.suid = HexStringHelper.convertBytesToHex(suid);
    }
  }
  
  public long getAvailableSpace()
  {
    return this.availableSpace;
  }
  
  public String getImei()
  {
    return this.imei;
  }
  
  public NoOpValidatable getTeeVersion()
  {
    return this.teeVersion;
  }
  
  /**
   * Decodes the stored hex string on each call, and returns null when no suid has been set.
   */
  public byte[] getSuid()
  {
    if (this.suid == null) {
      return null;
    }
    return HexStringHelper.hexaToBytes(this.suid);
  }
  
  public String getAbi()
  {
    return this.abi;
  }
  
  public void setAbi(String abi)
  {
    this.abi = abi;
  }
  
  public String getOsVer()
  {
    return this.osVer;
  }
  
  public void setOsVer(String osVer)
  {
    this.osVer = osVer;
  }
  
  public String getOs()
  {
    return this.os;
  }
  
  public void setOs(String os)
  {
    this.os = os;
  }
  
  public byte[] getTeeId()
  {
    return this.teeId;
  }
  
  /**
   * Stores the caller's array itself, so later changes to that array change the TEE id.
   */
  public void setTeeId(byte[] teeId)
  {
    this.teeId = teeId;
  }
  
  public void validate()
    throws BsaException
  {
    if (this.teeId == null) {
      throw new BsaException("Device TEE id cannot not be null", 5108);
    }
    if (this.os == null) {
      throw new BsaException("Device OS cannot not be null", 5108);
    }
  }
}
