/*
 * Declares four operations an implementer must supply, and only resolve returns a value, an int
 * for a box number.
 */
package com.welrotec.common.securekeypad.listener2;

public interface KeypadListener {


    void setRange(int boxNo, int keyCode);

    void setMode(int mode);

    void reset();

    int resolve(int boxNo);

}
