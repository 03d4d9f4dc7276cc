/*
 * Stand-in for the Root PA trustlet container description (outside code that can't be had): a trustlet's uuid and
 * state.
 */
package com.rootpa.client.service.model;

import com.c.b.e.c.ExtendedStatus;

import java.util.UUID;

public class TeeBridge {

    private final UUID uuid;
    private final ExtendedStatus state;

    public TeeBridge(UUID uuid, ExtendedStatus state) {
        this.uuid = uuid;
        this.state = state;
    }

    public UUID getUuid() {
        return uuid;
    }

    public ExtendedStatus getState() {
        return state;
    }
}
