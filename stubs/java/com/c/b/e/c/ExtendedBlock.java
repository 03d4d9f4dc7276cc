/*
 * Stand-in for the Root PA service's command block (com.c.b.e.c, outside code that can't be had): one CMP command
 * handed to the service.
 */
package com.c.b.e.c;

public class ExtendedBlock {

    private final byte[] content;

    public ExtendedBlock(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
