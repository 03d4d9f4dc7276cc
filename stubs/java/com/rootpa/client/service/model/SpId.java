/*
 * Stand-in for the Root PA service provider id (outside code that can't be had).
 */
package com.rootpa.client.service.model;

public class SpId {

    private final int id;

    public SpId(int id) {
        this.id = id;
    }
}
