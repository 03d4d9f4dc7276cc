package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Same flow as TeeValueQuery, except the slot address is masked with a plain XOR.
 */
public class TeeCodeQuery {

    public static String blobToken= new String("XKLOdFHQcXol");
    private static int valueOffset = 105;               // Padding added to the result buffer allocation.
    /**
     * The int sits at bytes 78 to 81 of a 109-byte allocation.
     */
    private static int resultOffset = 78;               // Offset of result data region for native access.

    private Memory valueBuffer = null;
    private Memory valuePointerBuffer = null;
    private Memory valuePointerBlock = null;

    private Memory createMaskedBlock(long pValue) {
        // Construct a pointer block to deliver native result value.

        Memory pointerBlock = new Memory(Native.getNativeSize(long.class) * 1);
        // Only the low 32 bits change, and applying the same XOR restores the address.
        pointerBlock.setLong(0, pValue ^ 0x7fd678e1L);

        return pointerBlock;
    }

    public int queryIntResult() {

        // Allocate an int buffer to receive the result value.
        this.valueBuffer = new Memory(Native.getNativeSize(int.class) * 1 + valueOffset);

        // Allocate a pointer buffer to hold the pointer value of the result value.
        this.valuePointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        this.valuePointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(this.valueBuffer)+resultOffset));
        this.valuePointerBlock = this.createMaskedBlock(Pointer.nativeValue(this.valuePointerBuffer));
        TeeLibraryOneArgB.INSTANCE.XKLOdFHQcXol(this.valuePointerBlock);

        // The buffers are kept in fields so they stay allocated during the native call.
        return this.valueBuffer.getInt(resultOffset);
    }
}
