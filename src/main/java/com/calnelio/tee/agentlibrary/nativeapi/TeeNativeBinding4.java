/*
 * Binds through JNA the one-argument, int-returning function _ApGrHhfHp6yM62pSZApjpw of native
 * library tee.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeNativeBinding4 extends com.sun.jna.Library {
    TeeNativeBinding4 INSTANCE = Native.load(
            "tee", TeeNativeBinding4.class);
    int _ApGrHhfHp6yM62pSZApjpw( Object param_key);
}
