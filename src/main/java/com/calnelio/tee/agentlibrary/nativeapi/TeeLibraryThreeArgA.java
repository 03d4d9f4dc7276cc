/*
 * JNA binding to OekM9OujrRS in the native library "tee", which takes result, key and size
 * arguments and returns an int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeLibraryThreeArgA extends com.sun.jna.Library {
    TeeLibraryThreeArgA INSTANCE = (TeeLibraryThreeArgA) Native.load(
            "tee",
            TeeLibraryThreeArgA.class);

    int OekM9OujrRS(Object resultArg, Object keyArg, Object sizeArg);
}
