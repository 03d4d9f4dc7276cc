/*
 * Stand-in for the Root PA structure callback (outside code that can't be had): the service reports a service
 * provider's state and its trustlet containers into it.
 */
package com.rootpa.client.service.model;

import com.c.b.e.c.ExtendedStatus;

import java.util.ArrayList;
import java.util.List;

public class StructureReceiver {

    private ExtendedStatus spState;
    private final List<TeeBridge> taStructures = new ArrayList<>();

    public ExtendedStatus getSpState() {
        return spState;
    }

    public List<TeeBridge> getTaStructures() {
        return taStructures;
    }
}
