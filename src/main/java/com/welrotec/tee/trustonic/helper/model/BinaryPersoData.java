/*
 * A perso data item whose byte form is the very array it was given, returned as the same
 * reference.
 */
package com.welrotec.tee.trustonic.helper.model;

public class BinaryPersoData extends AbstractPersoData {

    byte[] data = null;

    public BinaryPersoData(int id, byte[] data) {
        super(id);
        this.data = data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] toBytes() {
        return data;
    }
}
