package com.calnelio.tee.agentlibrary;

import com.calnelio.tee.agentlibrary.util.ByteArrays;

/**
 * Immutable container for a CMP command
 */
public class CmpCommand implements Validatable {

    /**
     * All fields are final and set once in the constructor.
     */
    private final int id;
    // true if an error returned by the CMP command is ignored
    private final boolean ignoreError;
    private final byte[] content;

    /**
     * @param id to be identified with
     * @param ignoreError true to ignore an error of the command
     * @param content of the buffer
     */
    public CmpCommand(int id, boolean ignoreError, byte[] content) {
        this.id = id;
        this.ignoreError = ignoreError;
        this.content = ByteArrays.copyBytes(content);
    }

    /**
     * @return true if we ignore the error
     */
    public boolean isIgnoreError() {
        return ignoreError;
    }

    /**
     * @return the content
     */
    public byte[] getContent() {
        return ByteArrays.copyBytes(content);
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    @Override
    public void validate() throws CmpException {
        // Only a null content is rejected; an empty array passes. The error code 5108 is the same
        // one Binary uses.
        if (null == content) {
            throw new CmpException("CMP command content can not be null", 5108);
        }
    }
}
