/*
 * Binds through JNA the three-argument, int-returning function vDvElOef0d2l of the native library
 * tee.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeNativeBinding7 extends com.sun.jna.Library {
    TeeNativeBinding7 INSTANCE = Native.load(
            "tee", TeeNativeBinding7.class);
    int vDvElOef0d2l( Object pInArray, Object pOutArray, Object doSqrt);
}
