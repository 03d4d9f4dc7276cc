/*
 * JNA binding to SVDrjS67PPZ in the native library "tee", which takes result, key and size
 * arguments and returns an int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeLibraryThreeArgB extends com.sun.jna.Library {
    TeeLibraryThreeArgB INSTANCE = (TeeLibraryThreeArgB) Native.load(
            "tee",
            TeeLibraryThreeArgB.class);

    int SVDrjS67PPZ(Object resultArg, Object keyArg, Object sizeArg);
}
