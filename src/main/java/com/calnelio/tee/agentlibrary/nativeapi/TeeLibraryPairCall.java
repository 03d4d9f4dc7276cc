/*
 * Loads the native library "tee" through JNA and exposes Q1VyIQx3BapHfh, which takes two arguments
 * and returns an int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

interface TeeLibraryPairCall extends Library {
    public static final TeeLibraryPairCall library = Native.load("tee", TeeLibraryPairCall.class);

    int Q1VyIQx3BapHfh(Object o1, Object o2);
}
