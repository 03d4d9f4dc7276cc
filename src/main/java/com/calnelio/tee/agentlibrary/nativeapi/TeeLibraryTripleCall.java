/*
 * Loads the native library "tee" through JNA for ls5spMuZV14wkIFV4Q2, which
 * PEncryptedCmdBuffer.execute calls with three encoded addresses.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Library;
import com.sun.jna.Native;

interface TeeLibraryTripleCall extends Library {
    public static final TeeLibraryTripleCall library = Native.load("tee", TeeLibraryTripleCall.class);

    int ls5spMuZV14wkIFV4Q2(Object o1, Object o2, Object o3);
}
