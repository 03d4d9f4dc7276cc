/*
 * Describes one binary item from a server KpsRequest: a type, a 16-byte UUID kept as a hex string,
 * a pid and a data array. validate runs from KpsRequest.validate for BINARY commands and rejects a
 * missing or wrong-length UUID, or a missing type, with code 5108.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;
import com.calnelio.tee.agentlibrary.util.ByteArrays;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

public class Binary
  implements Validatable
{
  private final Type type;
  private String uuid;
  private final int pid;
  private final byte[] data;
  
  Binary(Type type, byte[] uuid, int pid, byte[] data)
  {
    this.type = type;
    // A null uuid stays null, and validate then rejects it.
    if (uuid != null) {
      this.uuid = HexStringHelper.convertBytesToHex(uuid);
    }
    this.pid = pid;
    this.data = ByteArrays.copyBytes(data);
  }
  
  public byte[] getData()
  {
    return this.data != null ? ByteArrays.copyBytes(this.data) : null;
  }
  
  public int getPid()
  {
    return this.pid;
  }
  
  public Type getType()
  {
    return this.type;
  }
  
  public byte[] getUuid()
  {
    if (this.uuid == null) {
      return null;
    }
    return HexStringHelper.hexaToBytes(this.uuid);
  }
  
  public void validate()
    throws BsaException
  {
    // The null test comes first, so hexaToBytes is never given null; a 32-hex-digit string decodes
    // to the required 16 bytes.
    if ((this.uuid == null) || (HexStringHelper.hexaToBytes(this.uuid).length != 16)) {
      throw new BsaException("Invalid uuid length should be 16", 5108);
    }
    if (this.type == null) {
      throw new BsaException("Type is missing", 5108);
    }
  }
  
  public static enum Type
  {
    TRUSTLET_BINARY,  PERSO_DATA,  PERSO_ENC,  PERSO_MAC;
    
    private Type() {}
  }
}
