/*
 * Reports whether a debugger is attached through Android's Debug.isDebuggerConnected, gated by a
 * constant flag that is set to true.
 */
package com.welrotec.util;

import android.os.Debug;

public final class DebugDetector{

    private static final boolean enabled = true;

    private DebugDetector(){

    }

    public static boolean isDebugging(){
        return enabled && queryDebugger();
    }

    private static boolean queryDebugger() {
        return Debug.isDebuggerConnected();
    }
}
