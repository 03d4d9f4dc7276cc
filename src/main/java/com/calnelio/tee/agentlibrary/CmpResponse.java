/*
 * Pairs an integer id with byte content, which goes through ByteArrays.copyBytes both when stored
 * and when returned. validate, from Validatable, fails with code 5108 when the stored content is
 * null.
 */
package com.calnelio.tee.agentlibrary;

import com.calnelio.tee.agentlibrary.util.ByteArrays;

public class CmpResponse implements Validatable {
    private final byte[] content;
    private int id;

    public CmpResponse(int id, byte[] content) {
        this.id = id;
        this.content = ByteArrays.copyBytes(content);
    }

    public byte[] getContent() {
        return ByteArrays.copyBytes(this.content);
    }

    public int getId() {
        return this.id;
    }

    @Override
    public void validate() throws CmpException {
        if (content == null) {
            throw new CmpException("CMP Response content can not be null", 5108);
        }

    }
}
