/*
 * JNA binding to JXwEJtGTvni0 in the native library "tee", which takes one argument and returns an
 * int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeLibraryOneArgA extends com.sun.jna.Library {
    TeeLibraryOneArgA INSTANCE = (TeeLibraryOneArgA) Native.load(
            "tee",
            TeeLibraryOneArgA.class);

    int JXwEJtGTvni0(Object resultArg);
}
