/*
 * JNA binding to XKLOdFHQcXol in the native library "tee", which takes one argument and returns an
 * int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeLibraryOneArgB extends com.sun.jna.Library {
    TeeLibraryOneArgB INSTANCE = (TeeLibraryOneArgB) Native.load(
            "tee",
            TeeLibraryOneArgB.class);

    int XKLOdFHQcXol(Object resultArg);
}
