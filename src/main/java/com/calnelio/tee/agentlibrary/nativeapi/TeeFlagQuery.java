package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Same flow as TeeCodeQuery with its own constant and offsets.
 */
public class TeeFlagQuery {

    public static String handleToken = new String("AYwG1bHfVae37xd30");
    private static int resultOffset = 113;                // Padding added to the result buffer allocation.
    /**
     * Here resultOffset is the padding and valueOffset the position. The int sits at bytes 90 to
     * 93 of a 117-byte allocation.
     */
    private static int valueOffset = 90;               // Offset of result data region for native access.

    private Memory valueBuffer = null;
    private Memory valuePointerBuffer = null;
    private Memory valuePointerBlock = null;

    private Memory createMaskedBlock(long pValue) {
        // Construct a pointer block to deliver native function result buffer pointer data.

        Memory pointerBlock = new Memory(Native.getNativeSize(long.class) * 1);
        // Only the low 32 bits change, and applying the same XOR restores the address.
        pointerBlock.setLong(0, pValue ^ 0x41973fd9L);

        return pointerBlock;
    }

    public int queryIntFlag() {

        // Allocate an int buffer to receive the result value.
        this.valueBuffer = new Memory(Native.getNativeSize(int.class) * 1 + resultOffset);

        // Allocate a pointer buffer to hold the pointer value of the result value.
        this.valuePointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        this.valuePointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(this.valueBuffer)+valueOffset));
        this.valuePointerBlock = this.createMaskedBlock(Pointer.nativeValue(this.valuePointerBuffer));

        TeeAywLibrary.library.AYwG1bHfVae37xd30(this.valuePointerBlock);

        return this.valueBuffer.getInt(valueOffset);
    }

}
