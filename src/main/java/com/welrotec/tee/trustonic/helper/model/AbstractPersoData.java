/*
 * Base for perso data items that carry an integer id and render themselves as bytes.
 */
package com.welrotec.tee.trustonic.helper.model;

public abstract class AbstractPersoData {

    private int id;
    public abstract byte[] toBytes();

    public AbstractPersoData(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
