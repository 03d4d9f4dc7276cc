/*
 * Binds through JNA the three-argument, int-returning function j42477O6tt609egjlabI of native
 * library tee.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeNativeBinding9 extends com.sun.jna.Library {
    TeeNativeBinding9 INSTANCE = Native.load(
            "tee", TeeNativeBinding9.class);
    int j42477O6tt609egjlabI(Object MD5, Object ENC, Object RSA);
}
