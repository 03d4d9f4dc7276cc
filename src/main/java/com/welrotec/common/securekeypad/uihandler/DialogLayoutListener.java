/*
 * Layout callback that hands the keypad view's first global layout pass to the fragment's
 * adjustDialogLayout, which can then read the measured view size.
 */
package com.welrotec.common.securekeypad.uihandler;

import android.view.ViewTreeObserver;

class DialogLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Fields
     */
    final KeypadDialogFragment fragment;

    DialogLayoutListener(KeypadDialogFragment fragment) {
        this.fragment = fragment;
    }


    /**
     * Suppresses the warning for the deprecated removeGlobalOnLayoutListener call.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {

        fragment.adjustDialogLayout();

        // one-shot listener: unregister after the first layout pass
        fragment.keypadView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
