/*
 * Holds one installable item, tagged as a trustlet binary or perso data, together with its uuid,
 * product id and data bytes. The uuid is stored as a hex string and converted back to bytes on
 * every getUuid call. validate requires the uuid to decode to exactly 16 bytes and a type to be
 * set, reporting either failure with code 5108.
 */
package com.calnelio.tee.agentlibrary;

import com.calnelio.tee.agentlibrary.util.ByteArrays;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

/**
 * Binary to be installed: a TA binary or perso data.
 */
public class Binary implements Validatable {
    public enum Type {
        TRUSTLET_BINARY,
        PERSO_DATA,
    };

    private static final int lengthOfUUID = 16;

    private final Type type;
    private String uuid;
    private final int pid;
    private final byte[] data;

    /**
     * This constructor is package-private; a null uuid leaves the field null, which validate later
     * rejects.
     */
    Binary(Type type, byte[] uuid, int pid, byte[] data) {
        this.type = type;
        if (uuid != null)
            this.uuid = HexStringHelper.convertBytesToHex(uuid);
        this.pid = pid;
        this.data = ByteArrays.copyBytes(data);
    }

    /**
     * @return The binary data
     */
    public byte[] getData() {
        // A null data array is returned as null without passing through copyBytes.
        return data != null ? ByteArrays.copyBytes(data) : null;
    }

    /**
     * @return The product id
     */
    public int getPid() {
        return pid;
    }

    /**
     * @return The binary type : TRUSTLET_BINARY or PERSO_DATA
     */
    public Type getType() {
        return type;
    }

    /**
     * @return The trustlet uuid
     */
    public byte[] getUuid() {
        if (uuid == null)
            return null;
        return HexStringHelper.hexaToBytes(uuid);
    }

    @Override
    public void validate() throws CmpException {
        // The hex string is decoded again here, so the length check counts bytes: 32 hex
        // characters give 16 bytes.
        if (uuid == null || HexStringHelper.hexaToBytes(uuid).length != lengthOfUUID) {
            throw new CmpException("Invalid uuid length should be " + lengthOfUUID, 5108);
        }
        if (type == null) {
            throw new CmpException("Type is missing", 5108);
        }
    }
}
