/*
 * Stand-in for the CMP engine's per-command answer (outside code that can't be had): the bytes the TEE returned for
 * one CMP command.
 */
package com.cmp.core.engine.model;

public class CmpError {

    private final byte[] errorCode;

    public CmpError(byte[] errorCode) {
        this.errorCode = errorCode;
    }

    public byte[] getErrorCode() {
        return errorCode;
    }
}
