/*
 * Stand-in for the Root PA service's version out-parameter (com.c.b.e.c, outside code that can't be had): the
 * service fills a Bundle of component versions.
 */
package com.c.b.e.c;

import android.os.Bundle;

public class ParcelBlock {

    private final Bundle bundle = new Bundle();

    public Bundle getBundle() {
        return bundle;
    }
}
