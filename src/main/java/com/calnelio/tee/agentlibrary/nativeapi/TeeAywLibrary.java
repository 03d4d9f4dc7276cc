/*
 * JNA binding to one native function in library "tee", taking one argument and returning int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Native;

interface TeeAywLibrary extends com.sun.jna.Library {

	public static final TeeAywLibrary library = Native.load("tee", TeeAywLibrary.class);

	public int AYwG1bHfVae37xd30(Object buffer);
}
