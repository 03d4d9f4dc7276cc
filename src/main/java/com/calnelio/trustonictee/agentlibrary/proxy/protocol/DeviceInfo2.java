package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.Validatable;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

/**
 * Device information (IMEI, SUID, available space and Trustonic version)
 */
public class DeviceInfo2 implements Validatable {
	
	/**
	 * Available memory space (= size of available flash memory)
	 */
	private long availableSpace;
	/**
	 * The IMEI of the device
	 */
	private String imei;
	
	/**
	 * Trustonic version within the device
	 */
	private TrustonicVersion trustonicVersion;
	
	/**
	 * Secure id of the chip
	 */
	private String suid;
	
	/**
	 * availableSpace and imei are not checked by validate, so 0, negative and null values are
	 * accepted.
	 */
	public void setAvailableSpace(long availableSpace) {
		this.availableSpace = availableSpace;
	}
	
	public void setImei(String imei) {
		this.imei = imei;
	}
	
	public void setTrustonicVersion(TrustonicVersion trustonicVersion) {
		this.trustonicVersion = trustonicVersion;
	}
	
	/**
	 * Sets the Secure Unit Identifier
	 * @param suid Secure Unit Identifier : 16 bytes array
	 */
	public void setSuid(byte[] suid){
		// Unlike Trustlet.setUuid, null here clears the stored value, which then fails validate.
		if(suid == null){
			this.suid = null;
		}else{
			this.suid = HexStringHelper.convertBytesToHex(suid);
		}
	}
	
	public long getAvailableSpace() {
		return availableSpace;
	}
	
	public String getImei() {
		return imei;
	}
	
	public TrustonicVersion getTrustonicVersion() {
		return trustonicVersion;
	}
	
	/**
	 * The bytes are decoded from the stored hex string on each call, or null if none is set.
	 */
	public byte[] getSuid() {
		return suid == null ? null : HexStringHelper.hexaToBytes(suid);
	}
	
	@Override
	public void validate() throws CmpException {
		// The SUID must decode to exactly 16 bytes. It is checked before the version, so a bad
		// SUID is reported first.
		if (suid == null || HexStringHelper.hexaToBytes(suid).length != 16) {
			throw new CmpException("SUID should have 16 bytes", 5108);
		}
		if (trustonicVersion == null) {
			throw new CmpException("Trustonic version should not be null", 5108);
		}
		// This is currently a no-op, as TrustonicVersion accepts any values.
		trustonicVersion.validate();
	}
	
}
