/*
 * Pairs the random and the crypted id cut from advertising data, and compares and hashes them by
 * content so that two splits of equal bytes are equal; getFirst and getSecond return the stored
 * arrays themselves, not copies.
 */
package com.jallazo.inblue.communication.vehicle.sdk.advertising.parser;

import java.util.Arrays;

/**
 * Random accessor and crypted iD for advertising data processing
 */
public final class CryptedIdKeys {
    private final byte [] random;
    private final byte [] cryptedId;

    public CryptedIdKeys(byte[] random, byte[] cryptedId) {
        this.random = random;
        this.cryptedId = cryptedId;
    }

    public final byte[] getFirst(){
        return this.random;
    }

    public final byte[] getSecond(){
        return this.cryptedId;
    }


    @Override
    public boolean equals(Object o){
        boolean ret = true;

        if (o == this) return true;

        if (o == null || o.getClass() != getClass()){
            return false;
        }

        CryptedIdKeys keys = (CryptedIdKeys) o;
        if (!Arrays.equals(random, keys.getFirst()) || !Arrays.equals(cryptedId, keys.getSecond())) ret = false;

        return ret;
    }


    /**
     * Hashing the concatenation lets ({1,2},{3}) and ({1},{2,3}) share a hash while equals still
     * tells them apart; a null field throws NullPointerException here.
     */
    @Override
    public int hashCode(){
        byte[] merged = new byte[random.length + cryptedId.length];
        System.arraycopy( random, 0, merged, 0, random.length);
        System.arraycopy( cryptedId, 0, merged, random.length, cryptedId.length);

        return Arrays.hashCode(merged);
    }
}
