/*
 * JNA binding to NeHxUuGB in the native library "tee", which takes a result and an input argument
 * and returns an int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeLibraryTwoArg extends com.sun.jna.Library {
    TeeLibraryTwoArg INSTANCE = (TeeLibraryTwoArg) Native.load(
            "tee",
            TeeLibraryTwoArg.class);

    int NeHxUuGB(Object resultArg, Object inputArg);
}
