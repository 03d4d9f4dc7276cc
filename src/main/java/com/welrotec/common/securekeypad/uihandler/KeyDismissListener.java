/*
 * Dialog key listener that turns the back key into finishing the host activity and consumes that
 * event; any other key returns false so the dialog handles it as usual.
 */
package com.welrotec.common.securekeypad.uihandler;

import android.content.DialogInterface;
import android.view.KeyEvent;

class KeyDismissListener implements DialogInterface.OnKeyListener {

    /**
     * Fields
     */
    final KeypadDialogFragment fragment;


    KeyDismissListener(KeypadDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            fragment.getActivity().finish();
            return true;
        }
        return false;
    }
}
