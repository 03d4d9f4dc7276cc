/*
 * Describes a service provider as its state, numeric id and a growing list of Trustlet entries
 * that callers add one by one. validate requires a state and then validates each trustlet in
 * insertion order, stopping at the first failure.
 */
package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.c.b.e.c.ExtendedStatus;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.Validatable;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure of a service provider: its state, identifier and trustlets.
 */
public class SpStructure implements Validatable {

    private ExtendedStatus spState;
    private int spId;
    /**
     * Created empty in the constructor and returned directly by getTrustlets, so changes made
     * through that list affect this structure.
     */
    private final List<Trustlet> trustlets;

    public SpStructure(ExtendedStatus spState, int spID) {
        this.spState = spState;
        spId = spID;
        trustlets = new ArrayList<>();
    }

    public void setSpID(int spID) {
        this.spId = spID;
    }

    public void setSpState(ExtendedStatus spState) {
        this.spState = spState;
    }

    public void addTaStructure(Trustlet g) {
        trustlets.add(g);
    }

    public int getSpID() {
        return spId;
    }

    public ExtendedStatus getSpState() {
        return spState;
    }

    public List<Trustlet> getTrustlets() {
        return trustlets;
    }

    @Override
    public void validate() throws CmpException {
        if (spState == null) {
            throw new CmpException("Sp State can not be null", 5108);
        }
        if (trustlets != null) {
            for (Trustlet g : trustlets) {
                g.validate();
            }
        }
    }
}
