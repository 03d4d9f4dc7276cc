package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.c.b.e.c.BasicStatus;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.Validatable;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

/**
 * Trustlet
 */
public class Trustlet implements Validatable {

    /**
     * UUID of the Trustlet Container
     * The uuid is stored as a String
     */
    private String uuid;

    /**
     * State of the Trustlet Container
     */
    private BasicStatus state;

    /**
     * The UUID is kept as a hex string and decoded again when read. A null uuid leaves the field
     * null, which fails validate.
     */
    public Trustlet(BasicStatus state, byte[] uuid) {
        if (uuid != null) {
            this.uuid = HexStringHelper.convertBytesToHex(uuid);
        }
        this.state = state;
    }

    /**
     * Returns the TrustletContainerState of the Trustlet.
     *
     * @return TrustletContainerState of the Trustlet
     */
    BasicStatus getState() {
        return state;
    }

    /**
     * Returns the UUID of the Trustlet.
     *
     * @return uuid as a byte array
     */
    byte[] getUuidBytes() {
        // The array is rebuilt from the hex string on each call.
        return uuid == null ? null : HexStringHelper.hexaToBytes(uuid);
    }

    /**
     * Sets the UUID of the Trustlet.
     *
     * @param uuid the uuid to set
     */
    public void setUuid(byte[] uuid) {
        // Passing null keeps the previous UUID rather than clearing it.
        if (uuid != null) {
            this.uuid = HexStringHelper.convertBytesToHex(uuid);
        }
    }

    /**
     * Sets the state of the Trustlet.
     *
     * @param state the state to set
     */
    public void setState(BasicStatus state) {
        this.state = state;
    }

    @Override
    public void validate() throws CmpException {
        // The state is checked before the UUID, so a null state is reported first.
        if (state == null) {
            throw new CmpException("TrustletContainerState can not be null", 5108);
        }
        // Exactly 16 decoded bytes are required. For example, a 32-character hex string passes and
        // a 30-character one fails.
        if (uuid == null || HexStringHelper.hexaToBytes(uuid).length != 16) {
            throw new CmpException("UUID should 16 bytes but is", 5108);
        }
    }

}
