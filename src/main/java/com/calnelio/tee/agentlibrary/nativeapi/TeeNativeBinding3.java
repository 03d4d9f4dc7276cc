/*
 * Binds through JNA the three-argument function e1s4i31PC0JpxB of library tee, which
 * NativeByteBuffer.isValid calls.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeNativeBinding3 extends com.sun.jna.Library {
    TeeNativeBinding3 INSTANCE = Native.load(
            "tee", TeeNativeBinding3.class);
    int e1s4i31PC0JpxB(Object paramStruct, Object data, Object pathLen);
}
