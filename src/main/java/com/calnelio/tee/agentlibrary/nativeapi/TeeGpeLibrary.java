/*
 * JNA binding for a single native "tee" function that takes one argument and returns int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeGpeLibrary extends com.sun.jna.Library {

	public static final TeeGpeLibrary library = Native.load("tee", TeeGpeLibrary.class);

	public int GpeNeAgyaRDeCue(Object buffer);
}
