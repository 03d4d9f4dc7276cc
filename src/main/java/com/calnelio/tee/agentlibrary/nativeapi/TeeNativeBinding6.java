/*
 * Binds through JNA the six-argument, int-returning function bS6u5I0MU of the native library tee,
 * arguments paired.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeNativeBinding6 extends com.sun.jna.Library {
    TeeNativeBinding6 INSTANCE = Native.load(
            "tee", TeeNativeBinding6.class);
    int bS6u5I0MU( Object pSTART, Object lSTART, Object pCRTC, Object lCRTC, Object pSEG, Object lSEG);
}
