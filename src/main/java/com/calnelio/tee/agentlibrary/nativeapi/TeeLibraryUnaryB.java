/*
 * Loads the native library "tee" through JNA and exposes the one-argument MV2spriKn8h, which
 * returns an int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

interface TeeLibraryUnaryB extends Library {
    public static final TeeLibraryUnaryB library = Native.load("tee", TeeLibraryUnaryB.class);

    int MV2spriKn8h(Object o);
}
