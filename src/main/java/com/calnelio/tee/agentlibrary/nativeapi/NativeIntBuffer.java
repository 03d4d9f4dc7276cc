/*
 * Hands an int array to one native function and reads back one int result, passing each argument
 * as an 8-byte block holding a transformed address. process allocates a padded int buffer with the
 * data at a fixed offset, records that address in a pointer buffer and scrambles the pointer
 * buffer's address into pointerBlock. invokeNative then builds a result buffer reached through an
 * XOR-masked block, makes the call and reads the int. A sizing call must come before every
 * accessor and before invokeNative, and each sizing call replaces the earlier buffers.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;

public class NativeIntBuffer {

    /**
     * Holds the same text as the name of the native function that invokeNative calls.
     */
    public static String cipherToken = new String("Q1VyIQx3BapHfh");
    private static int baseOffset = 115;                // Initial padding value prior to primary Integer buffer allocation.
    private static int dataOffset = 96;                 // Offset of primary Integer buffer data region for native access.
    private static int pathOffset = 105;                // Initial padding value prior to native result buffer allocation.
    private static int resultOffset = 78;               // Offset of native result buffer data region for native access.

    /**
     * Element count of the current region, used by getInts.
     */
    private int count = 0;

    private Memory dataBuffer = null;
    private Memory pointerBuffer = null;
    private Memory pointerBlock = null;

    private Memory resultBuffer = null;
    private Memory resultPointerBuffer = null;
    private Memory resultPointerBlock = null;

    private Memory createScrambledBlock(long pValue) {
        // Construct a buffer block to deliver native function pointer data.

        Memory pointerBlock = new Memory(Native.getNativeSize(long.class) * 1);

        byte[] paramBytes = new byte[Native.getNativeSize(long.class)/Native.getNativeSize(byte.class)];
        for (int x = 0; x < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); x++) {
            paramBytes[x] = (byte)(((0x000000000000ffL << (x * 8)) & pValue) >> (x*8));
        }

        // Same per-byte scramble as in NativeByteBuffer with a different seed; through mask, each
        // output byte depends on all earlier input bytes.
        int seed = 0x3919da1b;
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

    public void setPOutSizeIntBufferSize( int size )  {

        // Allocate a primary Integer buffer with the requested size.
        this.count = size;
        // Example: 3 ints allocate 12 + 115 = 127 bytes, the region spans offsets 96 to 107, and
        // 19 bytes follow it.
        this.dataBuffer = new Memory(Native.getNativeSize(int.class) * size + baseOffset);

        // Allocate a pointer buffer to hold the pointer value of the primary Integer buffer data region.
        this.pointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        this.pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(dataBuffer)+dataOffset));
        // Scrambles the pointer buffer's address, not the data's, so setPOutPointerValue can
        // redirect the native side without rebuilding the block.
        this.pointerBlock = this.createScrambledBlock(Pointer.nativeValue(pointerBuffer));
    }

    public void setPOutPointerValue( long pointerVal ) throws IOException {

        if (this.dataBuffer!=null) {
            // Changes only the stored address; getInt and the other accessors still use the
            // original region.
            this.pointerBuffer.setPointer(0, new Pointer(pointerVal));
        } else {
            throw new IOException("must call setPOutSizeIntBufferSize first");
        }
    }

    public int getInt( int index ) throws IOException {
        if (this.dataBuffer!=null) {
            // index is a byte offset into the region, not an element number: the second int is at
            // index 4, and index 1 reads bytes 97 to 100, spanning two ints.
            return dataBuffer.getInt(index+dataOffset);
        } else {
            throw new IOException("must call setPOutSizeIntBufferSize first");
        }
    }

    public void setInt( int index, int data ) throws IOException {
        if (this.dataBuffer!=null) {
            dataBuffer.setInt(index+dataOffset, data);
        } else {
            throw new IOException("must call setPOutSizeIntBufferSize first");
        }
    }

    public int[] getInts() throws IOException {
        if (this.dataBuffer!=null) {
            int[] ints = new int[this.count];
            // Reads count ints of 4 bytes each from the region start.
            dataBuffer.read(0+dataOffset, ints, 0, this.count);
            return ints;
        } else {
            throw new IOException("must call setPOutSizeIntBufferSize first");
        }
    }

    public int[] readInts( int count ) throws IOException {
        if (this.dataBuffer!=null) {
            int[] ints = new int[count];
            // With n ints allocated, up to n + 4 whole ints fit from the region start, since 19
            // spare bytes follow it.
            dataBuffer.read(0+dataOffset, ints, 0, count);
            return ints;
        } else {
            throw new IOException("must call setPOutSizeIntBufferSize first");
        }
    }

    public void setInts( int[] data ) throws IOException {
        if (this.dataBuffer!=null) {
            // Copies from native memory into data, overwriting the array with the region's first
            // data.length ints.
            dataBuffer.read(0+dataOffset, data, 0, data.length);
        } else {
            throw new IOException("must call setPOutSizeIntBufferSize first");
        }
    }

    public void allocateAndSetInts( int[] data ) {
        setPOutSizeIntBufferSize(data.length);
        dataBuffer.write(0+dataOffset, data, 0, data.length);
    }

    private Memory createMaskedBlock(long pValue) {
        // Construct a pointer block to deliver native function result buffer pointer data.

        Memory pointerBlock = new Memory(Native.getNativeSize(long.class) * 1);
        // XOR with a constant whose upper 32 bits are zero flips only the low half of the address.
        pointerBlock.setLong(0, pValue ^ 0x35071847L);

        return pointerBlock;
    }

    public int invokeNative() throws IOException {

        // Only the data block is checked; the result block is built here on every call.
        if (this.pointerBlock != null) {

            // One int result at offset 78 of a 4 + 105 = 109 byte buffer, occupying bytes 78 to
            // 81.
            this.resultBuffer = new Memory(Native.getNativeSize(int.class) * 1 + pathOffset);
            this.resultPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
            this.resultPointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(resultBuffer) + resultOffset));
            this.resultPointerBlock = createMaskedBlock(Pointer.nativeValue(resultPointerBuffer));
            // Arguments go result first, then data; the call's return value is ignored and the
            // result is read from the buffer instead.
            TeeLibraryPairCall.library.Q1VyIQx3BapHfh(resultPointerBlock, pointerBlock);

            return this.resultBuffer.getInt(resultOffset);
        } else {
            throw new IOException("must call all parameters declaration methods first");
        }
    }

    public int process( int[] data ) throws IOException {

        this.allocateAndSetInts(data);
        int result = this.invokeNative();
        // Copies the region back into data, so ints the native call changed there reach the
        // caller's array.
        this.setInts(data);

        return result;
    }
}
