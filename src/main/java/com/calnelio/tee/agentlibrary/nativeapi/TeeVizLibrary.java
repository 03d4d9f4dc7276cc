/*
 * Single-function JNA binding into the "tee" library: one argument, int return value.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeVizLibrary extends com.sun.jna.Library {

	public static final TeeVizLibrary library = Native.load("tee", TeeVizLibrary.class);

	public int VIZvZ5SCHR23ls2g3s(Object buffer);
}
