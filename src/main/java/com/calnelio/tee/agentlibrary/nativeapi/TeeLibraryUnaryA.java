/*
 * Loads the native library "tee" through JNA and exposes the one-argument m2JMt8OPWQ8v4Tw, which
 * returns an int.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

interface TeeLibraryUnaryA extends Library {
    public static final TeeLibraryUnaryA library = Native.load("tee", TeeLibraryUnaryA.class);

    int m2JMt8OPWQ8v4Tw(Object o);
}
