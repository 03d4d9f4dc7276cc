/*
 * Holds an spid, a UUID, optional binaries and perso data items keyed by id. A helper renders the
 * UUID as 16 bytes.
 */
package com.welrotec.tee.trustonic.helper.model;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BasicTrustonicTAInfo implements TAInfo{

    private int spid = 0;
    private UUID uuid = new UUID(0, 0);
    private byte[] binaries = null;
    private Map<Integer, AbstractPersoData> persoDataMap = new HashMap<Integer, AbstractPersoData>();

    public BasicTrustonicTAInfo(){    }

    public BasicTrustonicTAInfo(int spid, UUID uuid, byte[] binaries){
        setSpid(spid);
        setUuid(uuid);
        setBinaries(binaries);
    }

    public BasicTrustonicTAInfo(int spid, UUID uuid){
        this(spid, uuid, null);
    }

    @Override
    public int getSpid() {
        return spid;
    }

    @Override
    public void setSpid(int spid) {
        this.spid = spid;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Writes the most significant half and then the least significant half big-endian, which is
     * ByteBuffer's default order. For example, UUID(1, 2) gives seven zero bytes then 01, then
     * seven zero bytes then 02.
     */
    public byte[] getUuidBytes() {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    @Override
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public byte[] getBinaries() {
        return binaries;
    }

    @Override
    public void setBinaries(byte[] binaries) {
        this.binaries = binaries;
    }

    /**
     * Items are keyed by getId(), so an item whose id is already present replaces the earlier one.
     */
    public void addPersoData(AbstractPersoData persoData) {
        persoDataMap.put(persoData.getId(), persoData);
    }

    /**
     * Returns null when no item has this id.
     */
    public AbstractPersoData getPersoData(Integer id) {
        return persoDataMap.get(id);
    }
}
