/*
 * Binds through JNA the int-returning two-argument function hu4YwmLaM8scY6a of native library tee.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeNativeBinding2 extends com.sun.jna.Library {
    TeeNativeBinding2 INSTANCE = Native.load(
            "tee", TeeNativeBinding2.class);
    int hu4YwmLaM8scY6a( Object pAES, Object pSAFE );
}
