/*
 * Stand-in for the Root PA service's container state (com.c.b.e.c, outside code that can't be had): the state of a
 * service provider or trustlet container, with its basic state.
 */
package com.c.b.e.c;

public class ExtendedStatus {

    private final BasicStatus basicStatus;

    public ExtendedStatus(BasicStatus basicStatus) {
        this.basicStatus = basicStatus;
    }

    public BasicStatus getBasicStatus() {
        return basicStatus;
    }
}
