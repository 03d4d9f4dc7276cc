/*
 * JNA binding to native library "tee" exposing one int-returning single-argument function.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

interface TeeLibraryOneArg extends com.sun.jna.Library {
    TeeLibraryOneArg instance = com.sun.jna.Native.load("tee", TeeLibraryOneArg.class);

    public int hi6tXutU3AjHU2(java.lang.Object argument);
}
