/*
 * Holds the device attributes sent with a request, keeping the SUID internally as a hex string and
 * converting it to and from bytes in its setter and getter. validate() requires the decoded SUID
 * to be exactly 16 bytes and reports a failure as CmpException code 5108.
 */
package com.calnelio.softtee.agentlibrary.proxy.protocol;

import android.util.Log;

import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.Validatable;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

public class DeviceInfo2 implements Validatable {

    private long availableSpace;

    private String imei;

    /**
     * Stored in hex form: setSuid encodes and getSuid decodes, so callers pass and receive raw
     * bytes.
     */
    private String suid;

    private String softTeeVersion;

    private String platform;

    private String platformVersion;

    private String architecture;

    public void setAvailableSpace(long availableSpace) {
        this.availableSpace = availableSpace;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setSoftTeeVersion(String softTeeVersion) {
        this.softTeeVersion = softTeeVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    /**
     * A null array clears the SUID instead of being encoded, so a later getSuid returns null.
     */
    public void setSuid(byte[] suid) {
        if(suid == null)
            this.suid = null;
        else
            this.suid = HexStringHelper.convertBytesToHex(suid);
    }

    public long getAvailableSpace() {
        return availableSpace;
    }

    public String getImei() {
        return imei;
    }

    public String getSoftTeeVersion() {
        return softTeeVersion;
    }

    public byte[] getSuid() {
        if(suid == null) return null;
        return HexStringHelper.hexaToBytes(suid);
    }

    @Override
    public void validate() throws CmpException {
        if (LogConfig.logEnabled)
            Log.i("DeviceInfo", "suid: " + suid + " length: " + HexStringHelper.hexaToBytes(suid).length);
        // The hex string is decoded before the length check, so the length is counted in bytes
        // rather than hex characters.
        if(suid == null || HexStringHelper.hexaToBytes(suid).length != 16)
            throw new CmpException("SUID should have 16 bytes", 5108);
    }
}
