/*
 * Stand-in for the Root PA service's call result (com.c.b.e.c, outside code that can't be had): the result code of
 * one remote call, 0 meaning success.
 */
package com.c.b.e.c;

public class InvokeResult {

    private final int code;

    public InvokeResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == 0;
    }
}
