/*
 * Binds through JNA the five-argument, int-returning function sQTvpRWKLqfSv of the native library
 * tee.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeNativeBinding5 extends com.sun.jna.Library {
    TeeNativeBinding5 INSTANCE = Native.load(
            "tee", TeeNativeBinding5.class);
    int sQTvpRWKLqfSv( Object pOut, Object lOut, Object pIn, Object lIn, Object pSalt);
}
