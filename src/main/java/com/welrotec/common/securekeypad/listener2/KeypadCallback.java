/*
 * Declares two no-argument callbacks, onShow and onHide, which implementers receive without any
 * data.
 */
package com.welrotec.common.securekeypad.listener2;

public interface KeypadCallback {

    void onShow();

    void onHide();
}
