package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Allocates an int slot, passes its address to native code through a scrambled block, and returns
 * what native code left there.
 */
public class TeeStatusQuery {

    /**
     * Same text as the native function called in queryIntStatus. Compare it with equals.
     */
    public static String idToken = new String("JXwEJtGTvni0");
    private static int valueOffset = 125;               // Padding added to the result buffer allocation.
    /**
     * The int sits at bytes 94 to 97 of a 129-byte allocation.
     */
    private static int resultOffset = 94;               // Offset of result data region for native access.

    private Memory valueBuffer = null;
    private Memory valuePointerBuffer = null;
    private Memory valuePointerBlock = null;

    private Memory createScrambledBlock(long pValue) {
        // Construct a pointer block to deliver native result value.

        Memory pointerBlock = new Memory(Native.getNativeSize(long.class) * 1);

        byte[] paramBytes = new byte[Native.getNativeSize(long.class)/Native.getNativeSize(byte.class)];
        for (int x = 0; x < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); x++) {
            paramBytes[x] = (byte)(((0x000000000000ffL << (x * 8)) & pValue) >> (x*8));
        }

        // Same scheme as the other scrambled blocks; byte 0 of the address is XORed with 0x35.
        int seed = 0x4d31de35;
        for (int i = 0; i < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); ++i) {
            int mask = ~(paramBytes[i] & 0x000000ff);
            paramBytes[i] = (byte)(paramBytes[i] ^ (byte)(seed & 0x000000ff));
            seed = ((seed << i % (Native.getNativeSize(int.class)*8)) | (seed >>> (Native.getNativeSize(int.class)*8 - 1 - (i % (Native.getNativeSize(int.class)*8))))) * mask;
        }
        pValue = 0;
        for (int x = 0; x < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); x++) {
            pValue = pValue | ((paramBytes[x] & 0x00000000000000ffL)<<(x*8));
        }

        pointerBlock.setLong(0, pValue);
        return pointerBlock;
    }

    public int queryIntStatus() {

        // Allocate an int buffer to receive the result value.
        this.valueBuffer = new Memory(Native.getNativeSize(int.class) * 1 + valueOffset);

        // Allocate a pointer buffer to hold the pointer value of the result value.
        this.valuePointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        this.valuePointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(this.valueBuffer)+resultOffset));
        this.valuePointerBlock = this.createScrambledBlock(Pointer.nativeValue(this.valuePointerBuffer));
        TeeLibraryOneArgA.INSTANCE.JXwEJtGTvni0(this.valuePointerBlock);

        // The buffers are kept in fields so they stay allocated during the native call. Each call
        // replaces them.
        return this.valueBuffer.getInt(resultOffset);
    }

}
