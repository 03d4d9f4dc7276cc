/*
 * Sends a byte payload to native code and collects an int status. The payload sits at a fixed
 * offset inside a padded allocation, an eight-byte cell holds its address, and that cell's address
 * is XOR-masked. execute makes a padded int result cell, stores its address in a second cell,
 * scrambles that cell's address with a rolling byte key and calls NeHxUuGB with both encoded
 * addresses, result first. One of the payload setters must run before execute or any reader, and
 * executeWithData copies the payload back into the caller's array after the call.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

public class PUuidToNbOrderBuffer {
    public static String methodName;
    private int bufferSize;
    private Memory buffer;
    /**
     * Pointer cell whose masked address native code receives; dereferencing it reaches the payload
     * at buffer plus 66.
     */
    private Memory pointerBuffer;
    private Memory encryptedBufferAddress;
    private Memory resultBuffer;
    private Memory resultPointerBuffer;
    /**
     * The result pointer cell is held in a field so it stays reachable during the call; this
     * encoded copy is only a number.
     */
    private Memory encryptedResultAddress;
    // Padding around the payload inside each native allocation
    private static int bufferHeaderSize;
    /**
     * The payload starts at byte 66. With the 91-byte header, 25 bytes of padding follow a payload
     * of any length.
     */
    private static int dataOffset;
    private static int resultHeaderSize;
    /**
     * The result int occupies bytes 72 to 75 of a 107-byte allocation (4 plus the 103-byte
     * header).
     */
    private static int resultOffset;
    
    public PUuidToNbOrderBuffer() {
        this.bufferSize = 0;
        this.buffer = null;
        this.pointerBuffer = null;
        this.encryptedBufferAddress = null;
        this.resultBuffer = null;
        this.resultPointerBuffer = null;
        this.encryptedResultAddress = null;
    }
    
    // Masks the address with a fixed XOR key before it is handed to native code
    private Memory xorEncodeAddress(final long address) {
        final Memory memory = new Memory(1 * Native.getNativeSize(Long.TYPE));
        // The key is below 2^32, so only the low 32 bits of the address change, and XOR with the
        // same key restores it.
        memory.setLong(0L, address ^ 0x29C42FFAL);
        return memory;
    }
    
    /**
     * Replaces payload, pointer cell and masked address together, so an earlier setBufferAddress
     * or setPointer redirect is dropped.
     */
    public void allocateBuffer(final int bufferSize) {
        this.bufferSize = bufferSize;
        // For 16 payload bytes this allocates 16 + 91 = 107 bytes, with the payload at offsets 66
        // to 81.
        this.buffer = new Memory(bufferSize * Native.getNativeSize(Byte.TYPE) + PUuidToNbOrderBuffer.bufferHeaderSize);
        (this.pointerBuffer = new Memory(1 * Native.getNativeSize(Long.TYPE))).setPointer(0L, new Pointer(Pointer.nativeValue(this.buffer) + PUuidToNbOrderBuffer.dataOffset));
        this.encryptedBufferAddress = this.xorEncodeAddress(Pointer.nativeValue(this.pointerBuffer));
    }
    
    public void setBufferAddress(final long address) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPUuidToNBOrderByteBufferSize first");
        }
        // The cell now points elsewhere, but its masked address is unchanged, so execute sends the
        // new target without re-encoding. The byte readers still read buffer.
        this.pointerBuffer.setPointer(0L, new Pointer(address));
    }
    
    public byte getByte(final int index) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPUuidToNBOrderByteBufferSize first");
        }
        return this.buffer.getByte(index + PUuidToNbOrderBuffer.dataOffset);
    }
    
    public void setByte(final int index, final byte b) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPUuidToNBOrderByteBufferSize first");
        }
        this.buffer.setByte(index + PUuidToNbOrderBuffer.dataOffset, b);
    }
    
    public byte[] getBytes() throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPUuidToNBOrderByteBufferSize first");
        }
        final byte[] array = new byte[this.bufferSize];
        this.buffer.read(0 + PUuidToNbOrderBuffer.dataOffset, array, 0, this.bufferSize);
        return array;
    }
    
    public byte[] readBytes(final int length) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPUuidToNBOrderByteBufferSize first");
        }
        final byte[] array = new byte[length];
        this.buffer.read(0 + PUuidToNbOrderBuffer.dataOffset, array, 0, length);
        return array;
    }
    
    // Copies the native payload back into the given array
    public void setBytes(final byte[] array) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPUuidToNBOrderByteBufferSize first");
        }
        this.buffer.read(0 + PUuidToNbOrderBuffer.dataOffset, array, 0, array.length);
    }
    
    public void putBytes(final byte[] array) {
        // Sizes the allocation to the array exactly; an empty array gives a header-only 91-byte
        // allocation.
        this.allocateBuffer(array.length);
        this.buffer.write(0 + PUuidToNbOrderBuffer.dataOffset, array, 0, array.length);
    }
    
    public String getString() throws IOException {
        return this.readString(Charset.defaultCharset().name());
    }
    
    public String readString(final String s) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPUuidToNBOrderByteBufferSize first");
        }
        return this.buffer.getString(0 + PUuidToNbOrderBuffer.dataOffset, s);
    }
    
    public void setString(final String s) {
        this.setStringWithCharset(s, Charset.defaultCharset());
    }
    
    protected void setStringWithCharset(final String s, final Charset charset) {
        final byte[] bytes = s.getBytes(charset);
        // Adds a byte for the zero terminator: a 5-byte string gives bufferSize 6, with the zero
        // at offset 71.
        this.allocateBuffer(bytes.length + 1);
        this.buffer.write(0 + PUuidToNbOrderBuffer.dataOffset, bytes, 0, bytes.length);
        this.buffer.setByte(bytes.length + PUuidToNbOrderBuffer.dataOffset, (byte)0);
    }
    
    public Object getObject() {
        if (this.buffer == null) {
            this.allocateBuffer(Native.POINTER_SIZE);
        }
        return this.pointerBuffer.getPointer(0L);
    }
    
    public void setObject(final Object o) {
        this.allocateBuffer(Native.POINTER_SIZE);
        // Requires a byte array of at least POINTER_SIZE bytes; its bytes replace the payload
        // address in the cell.
        this.pointerBuffer.write(0L, (byte[])o, 0, Native.POINTER_SIZE);
    }
    
    public Pointer getPointer() {
        if (this.buffer == null) {
            this.allocateBuffer(Native.POINTER_SIZE);
        }
        return this.pointerBuffer.getPointer(0L);
    }
    
    public void setPointer(final Pointer pointer) {
        this.allocateBuffer(Native.POINTER_SIZE);
        // The new allocation only supplies a cell and its masked address; the cell then points at
        // the caller's memory.
        this.pointerBuffer.setPointer(0L, pointer);
    }
    
    // Scrambles each byte of the address with a rolling key
    private Memory encodeAddress(final long address) {
        final Memory memory = new Memory(1 * Native.getNativeSize(Long.TYPE));
        final byte[] array = new byte[Native.getNativeSize(Long.TYPE) / Native.getNativeSize(Byte.TYPE)];
        for (int i = 0; i < Native.getNativeSize(Long.TYPE) / Native.getNativeSize(Byte.TYPE); ++i) {
            // Lowest byte first: 0x1122334455667788 gives array[0] = 0x88 through array[7] = 0x11.
            array[i] = (byte)((0xFFL << i * 8 & address) >> i * 8);
        }
        int key = 997596650;
        for (int j = 0; j < Native.getNativeSize(Long.TYPE) / Native.getNativeSize(Byte.TYPE); ++j) {
            // Computed from the unencoded byte, so the key chain depends on the original address.
            // Reordering this after the XOR would change every later output byte.
            final int inverted = ~(array[j] & 0xFF);
            array[j] ^= (byte)(key & 0xFF);
            // j stays below 8, so the key is shifted left by j and right by 31 - j. The product
            // with the inverted byte wraps modulo 2^32.
            final int shiftedLeft = key << j % (Native.getNativeSize(Integer.TYPE) * 8);
            final int shiftedRight = key >>> Native.getNativeSize(Integer.TYPE) * 8 - 1 - j % (Native.getNativeSize(Integer.TYPE) * 8);
            key = (shiftedLeft | shiftedRight) * inverted;
        }
        long result = 0L;
        for (int k = 0; k < Native.getNativeSize(Long.TYPE) / Native.getNativeSize(Byte.TYPE); ++k) {
            final long previous = result;
            final int unsignedByte = array[k] & 0xFF;
            final int shift = k * 8;
            // Puts each byte back at the position it came from, so k = 7 fills bits 56 to 63.
            result = (previous | (long)unsignedByte << shift);
        }
        memory.setLong(0L, result);
        return memory;
    }
    
    public int execute() throws IOException {
        // Only the payload is required; the result cell is rebuilt on each call.
        if (this.encryptedBufferAddress == null) {
            throw new IOException("must call all parameters declaration methods first");
        }
        this.resultBuffer = new Memory(1 * Native.getNativeSize(Integer.TYPE) + PUuidToNbOrderBuffer.resultHeaderSize);
        (this.resultPointerBuffer = new Memory(1 * Native.getNativeSize(Long.TYPE))).setPointer(0L, new Pointer(Pointer.nativeValue(this.resultBuffer) + PUuidToNbOrderBuffer.resultOffset));
        this.encryptedResultAddress = this.encodeAddress(Pointer.nativeValue(this.resultPointerBuffer));
        // Takes the scrambled result-cell address first and the XOR-masked payload-cell address
        // second; the call's own return value is ignored.
        TeeLibraryTwoArg.INSTANCE.NeHxUuGB(this.encryptedResultAddress, this.encryptedBufferAddress);
        return this.resultBuffer.getInt(PUuidToNbOrderBuffer.resultOffset);
    }
    
    public int executeWithData(final byte[] bytes) throws IOException {
        this.putBytes(bytes);
        final int execute = this.execute();
        // Overwrites the caller's array with the payload as left after the native call.
        this.setBytes(bytes);
        return execute;
    }
    
    static {
        PUuidToNbOrderBuffer.methodName = new String("NeHxUuGB");
        PUuidToNbOrderBuffer.bufferHeaderSize = 91;
        PUuidToNbOrderBuffer.dataOffset = 66;
        PUuidToNbOrderBuffer.resultHeaderSize = 103;
        PUuidToNbOrderBuffer.resultOffset = 72;
    }
}
