/*
 * Binds through JNA the five-argument, int-returning function _AydSRiYggQPfszrkHJZVF9 of the
 * native library tee.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeNativeBinding8 extends com.sun.jna.Library {
    TeeNativeBinding8 INSTANCE = Native.load(
            "tee", TeeNativeBinding8.class);
    int _AydSRiYggQPfszrkHJZVF9( Object pVerify, Object lVerify, Object pPlain, Object lPlain, Object pSalt);
}
