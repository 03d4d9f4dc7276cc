/*
 * Passes a byte buffer and an int to one native function and reads back a one-byte result, handing
 * each argument over as an 8-byte block that holds a transformed address rather than a plain
 * pointer. verify drives the path: allocateAndSetBytes places the bytes inside a padded buffer at
 * a fixed offset and records that address in a separate pointer buffer, setPathLenIntValue does
 * the same for the int, and isValid builds a result buffer, makes the call and tests the result
 * byte. The Memory fields are instance state that each setter replaces, so a buffer must be sized
 * before the accessors, and both setters must run before isValid.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

public class NativeByteBuffer {

    /**
     * Holds the same text as the name of the native function that isValid calls.
     */
    public static String dataToken = new String("e1s4i31PC0JpxB");
    private static int bufferBaseOffset = 101;      // Initial padding value prior to primary byte buffer allocation.
    private static int dataOffset = 78;             // Offset of primary byte buffer data region for native access.
    private static int pathLenPadding = 129;        // Initial padding value prior to pathLen buffer allocation.
    private static int pathLenOffset = 74;          // Offset of pathLen data region for native access.
    private static int paramPadding = 111;          // Initial padding value prior to parameter struct allocation.
    private static int paramOffset = 74;            // Offset of parameter struct data region for native access.

    /**
     * Byte count of the current data region; getBytes reads exactly this many.
     */
    private int size = 0;

    /**
     * Padded allocation whose usable region starts at dataOffset; it stays null until a sizing
     * call, and the accessors test it before use.
     */
    private Memory dataBuffer = null;
    /**
     * Eight bytes holding an address, by default the start of the data region.
     */
    private Memory dataPointerBuffer = null;
    /**
     * Masked address of dataPointerBuffer, so the native side receives a pointer to the pointer
     * rather than to the data.
     */
    private Memory dataPointerBlock = null;

    private Memory pathLenBuffer = null;
    private Memory pathLenPointerBlock = null;

    /**
     * One-byte result buffer, created anew by each isValid call.
     */
    private Memory paramBuffer = null;
    private Memory paramPointerBuffer = null;
    private Memory paramPointerBlock = null;

    private Memory createPointerBlock(long paramPointerLong) {
        // Construct a buffer block to deliver native function pointer data.

        Memory pointerBlock = new Memory(Native.getNativeSize(long.class) * 1);
        // XOR with a constant whose upper 32 bits are zero changes only the low 32 bits of the
        // address; the high half passes through unchanged.
        pointerBlock.setLong(0, paramPointerLong ^ 0x7588fa8dL);

        return pointerBlock;
    }

    public void setFileDirByteBufferSize( int size )  {

        // Allocate a primary byte buffer with the requested size.
        this.size = size;
        // Example: size 10 allocates 10 + 101 = 111 bytes, the region spans offsets 78 to 87, and
        // 23 bytes remain after it, so the region always fits because dataOffset is smaller than
        // the padding.
        this.dataBuffer = new Memory(Native.getNativeSize(byte.class) * size + bufferBaseOffset);

        // Allocate a pointer buffer to hold the pointer value of the primary byte buffer data region.
        this.dataPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
        this.dataPointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(dataBuffer)+dataOffset));
        // The block masks the address of the pointer buffer, not of the data, so
        // setFileDirPointerValue can later redirect the native side without rebuilding the block.
        this.dataPointerBlock = this.createPointerBlock(Pointer.nativeValue(dataPointerBuffer));
    }

    public void setFileDirPointerValue( long pointerVal ) throws IOException {

        if (this.dataBuffer!=null) {
            // Replaces the stored address only; dataPointerBlock still names this pointer buffer,
            // so the next native call follows pointerVal, while the byte accessors keep using the
            // old region.
            this.dataPointerBuffer.setPointer(0, new Pointer(pointerVal));
        } else {
            throw new IOException("must call setFileDirByteBufferSize first");
        }
    }

    public byte getByte( int index ) throws IOException {
        if (this.dataBuffer!=null) {
            // index is relative to the data region, so index 0 reads offset 78.
            return dataBuffer.getByte(index+dataOffset);
        } else {
            throw new IOException("must call setFileDirByteBufferSize first");
        }
    }

    public void setByte( int index, byte data ) throws IOException {
        if (this.dataBuffer!=null) {
            dataBuffer.setByte(index+dataOffset, data);
        } else {
            throw new IOException("must call setFileDirByteBufferSize first");
        }
    }

    public byte[] getBytes() throws IOException {
        if (this.dataBuffer!=null) {
            byte[] bytes = new byte[this.size];
            dataBuffer.read(0+dataOffset, bytes, 0, this.size);
            return bytes;
        } else {
            throw new IOException("must call setFileDirByteBufferSize first");
        }
    }

    public byte[] readBytes( int size ) throws IOException {
        if (this.dataBuffer!=null) {
            byte[] bytes = new byte[size];
            // Reads the given count from the region start regardless of this.size; with a region
            // of n bytes the allocation holds up to n + 23 bytes from offset 78.
            dataBuffer.read(0+dataOffset, bytes, 0, size);
            return bytes;
        } else {
            throw new IOException("must call setFileDirByteBufferSize first");
        }
    }

    public void setBytes( byte[] data ) throws IOException {
        if (this.dataBuffer!=null) {
            // Copies from native memory into data, filling the array with the region's first
            // data.length bytes and leaving the buffer unchanged.
            dataBuffer.read(0+dataOffset, data, 0, data.length);
        } else {
            throw new IOException("must call setFileDirByteBufferSize first");
        }
    }

    public void allocateAndSetBytes( byte[] data ) {
        setFileDirByteBufferSize(data.length);
        // Writes data at the region start after sizing the region to exactly data.length; an empty
        // array yields a zero-length region inside a 101-byte allocation.
        dataBuffer.write(0+dataOffset, data, 0, data.length);
    }

    public String readString() throws IOException {
        // Uses the JVM's default charset name, so the decoded text depends on the platform
        // setting.
        return readString(Charset.defaultCharset().name());
    }

    public String readString(String encoding) throws IOException {
        if (this.dataBuffer!=null) {
            // Decodes from the region start up to the first zero byte.
            return dataBuffer.getString(0+dataOffset, encoding);
        } else {
            throw new IOException("must call setFileDirByteBufferSize first");
        }
    }

    public void writeString(String val) {
        writeString(val, Charset.defaultCharset());
    }

    protected void writeString(String val, Charset charset) {
        byte[] chars = val.getBytes(charset);
        // The extra byte makes room for the zero terminator that readString relies on; for "ab" in
        // a single-byte charset the region is 3 bytes, with the zero at offset 80.
        this.setFileDirByteBufferSize(chars.length + 1);
        dataBuffer.write(0+dataOffset, chars, 0, chars.length);
        dataBuffer.setByte(chars.length+dataOffset, (byte)0);
    }

    public Object getObject() {
        if (this.dataBuffer == null) {
            // Allocates a pointer-sized region on first use so a pointer buffer exists to read.
            setFileDirByteBufferSize(Native.POINTER_SIZE);
        }
        // Returns the address stored in dataPointerBuffer, not the region's contents; after a
        // fresh allocation this is the data region's own address.
        return dataPointerBuffer.getPointer(0);
    }

    public void setObject(Object objVal) {
        this.setFileDirByteBufferSize(Native.POINTER_SIZE);
        // objVal must be a byte array of at least Native.POINTER_SIZE bytes; those bytes replace
        // the stored address, so the native side follows that raw value.
        dataPointerBuffer.write(0, (byte[])objVal, 0, Native.POINTER_SIZE);
    }

    public Pointer getPointer() {
        if (this.dataBuffer == null) {
            setFileDirByteBufferSize(Native.POINTER_SIZE);
        }
        return dataPointerBuffer.getPointer(0);
    }

    public void setPointer(Pointer pointerVal) {
        // Reallocating first drops any earlier data region and its contents before the stored
        // address is replaced.
        this.setFileDirByteBufferSize(Native.POINTER_SIZE);
        dataPointerBuffer.setPointer(0, pointerVal);
    }


    //---------------------------------------------------------------------------------------

    private Memory createMaskedBlock(long paramPointerLong) {
        // Construct a buffer block to deliver native function pointer data.

        Memory pointerBlock = new Memory(Native.getNativeSize(long.class) * 1);
        // Same low-32-bit XOR scheme as createPointerBlock with a different constant; only the
        // path length block uses it.
        pointerBlock.setLong(0, paramPointerLong ^ 0x710e8d5fL);

        return pointerBlock;
    }

    public void setPathLenIntValue( int pathLen )  {

        // Allocate an int buffer holding the path length.
        this.pathLenBuffer = new Memory(Native.getNativeSize(int.class) * 1 + pathLenPadding);
        // Stores the int at offset 74 of a 4 + 129 = 133 byte buffer, occupying bytes 74 to 77.
        this.pathLenBuffer.setInt(0+pathLenOffset, pathLen);
        // Unlike the data block, this one masks the int's own address, so the native side gets a
        // single level of indirection.
        this.pathLenPointerBlock = this.createMaskedBlock(Pointer.nativeValue(pathLenBuffer)+pathLenOffset);
    }

    public int getPathLenIntValue() throws IOException {
        if (this.pathLenBuffer != null) {
            return this.pathLenBuffer.getInt(0+pathLenOffset);
        } else {
            throw new IOException("must call setPathLenIntValue first");
        }
    }


    //---------------------------------------------------------------------------------------

    private Memory createScrambledBlock(long paramPointerLong) {
        // Construct a buffer block to deliver native function pointer data.

        Memory pointerBlock = new Memory(Native.getNativeSize(long.class) * 1);

        byte[] paramBytes = new byte[Native.getNativeSize(long.class)/Native.getNativeSize(byte.class)];
        for (int x = 0; x < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); x++) {
            // Splits the 8-byte value into bytes, lowest first: byte x holds bits x*8 to x*8+7,
            // and the byte cast keeps only those bits even when the arithmetic shift sign-extends
            // at x = 7.
            paramBytes[x] = (byte)(((0x000000000000ffL << (x * 8)) & paramPointerLong) >> (x*8));
        }

        int seed = 0x799bbc61;
        for (int i = 0; i < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); ++i) {
            // mask is the complement of the byte before it is changed, so every later seed, and
            // with it every later output byte, depends on all earlier input bytes.
            int mask = ~(paramBytes[i] & 0x000000ff);
            // Example: at i = 0 the low seed byte is 0x61, so an input byte 0x10 becomes 0x71 and
            // mask is ~0x10, which is -17.
            paramBytes[i] = (byte)(paramBytes[i] ^ (byte)(seed & 0x000000ff));
            // The seed is shifted left by i, ORed with itself shifted unsigned right by 31 - i,
            // then multiplied by mask with int overflow; at i = 0 this keeps the seed and adds
            // only its top bit.
            seed = ((seed << i % (Native.getNativeSize(int.class)*8)) | (seed >>> (Native.getNativeSize(int.class)*8 - 1 - (i % (Native.getNativeSize(int.class)*8))))) * mask;
        }
        paramPointerLong = 0;
        for (int x = 0; x < Native.getNativeSize(long.class)/Native.getNativeSize(byte.class); x++) {
            // Reassembles the bytes lowest first, masking each to 8 bits so negative bytes don't
            // spill into the higher bits.
            paramPointerLong = paramPointerLong | ((paramBytes[x] & 0x00000000000000ffL)<<(x*8));
        }

        pointerBlock.setLong(0, paramPointerLong);

        return pointerBlock;
    }

    public boolean isValid() throws IOException {

        // Requires both the data and path length setup, since the native call receives both
        // blocks.
        if (this.dataPointerBlock != null && this.pathLenPointerBlock != null) {

            // One result byte at offset 74 of a 1 + 111 = 112 byte buffer.
            this.paramBuffer = new Memory(Native.getNativeSize(byte.class) * 1 + paramPadding);
            this.paramPointerBuffer = new Memory(Native.getNativeSize(long.class) * 1);
            this.paramPointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(paramBuffer) + paramOffset));
            // The result block uses the byte-scrambling transform and addresses a pointer buffer,
            // so the native side reaches the result byte through two levels.
            this.paramPointerBlock = createScrambledBlock(Pointer.nativeValue(paramPointerBuffer));
            // Argument order is result, data, path length; the int the call returns is not used.
            TeeNativeBinding3.INSTANCE.e1s4i31PC0JpxB(paramPointerBlock, dataPointerBlock, pathLenPointerBlock);

            // Any nonzero byte at the result offset counts as valid.
            return this.paramBuffer.getByte(paramOffset) != 0;
        } else {
            throw new IOException("must call all parameters declaration methods first");
        }
    }

    public boolean verify( byte[] data, int pathLen ) throws IOException {

        // Each verify call reallocates every buffer, so an earlier redirection through
        // setFileDirPointerValue does not carry over.
        this.allocateAndSetBytes(data);
        this.setPathLenIntValue(pathLen);
        boolean result = this.isValid();
        // Copies the region back into data after the call, so bytes the native function changed
        // there reach the caller's array.
        this.setBytes(data);

        return result;
    }

}
