/*
 * Holds one mutable Android Rect for a key, and the setter stores the given reference rather than
 * a copy.
 */
package com.welrotec.common.securekeypad.layout;

import android.graphics.Rect;

public class KeyBounds {

    private Rect bounds;

    public Rect getBounds(){
        return bounds;
    }

    public void setBounds(Rect bounds){
        this.bounds = bounds;
    }
}
