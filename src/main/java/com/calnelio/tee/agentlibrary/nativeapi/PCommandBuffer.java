/*
 * Wraps one native call. A byte payload sits at a fixed offset inside a padded native allocation,
 * an eight-byte cell stores the payload's address, and that cell's own address is XOR-masked.
 * execute then builds a padded int cell for the result and stores its address in a second cell. It
 * scrambles that cell's address with a rolling byte key, passes both encoded addresses to
 * hu4YwmLaM8scY6a and returns the int left in the result cell. A payload setter such as
 * allocateBuffer, putBytes, setString or setPointer must run before execute or any reader.
 * executeWithData does the whole round trip.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

public class PCommandBuffer {
    public static String methodName;
    private int bufferSize;
    private Memory buffer;
    /**
     * Eight-byte cell that holds a pointer to the payload. Native code receives the masked address
     * of this cell, not of the payload, so it follows one pointer to reach the data.
     */
    private Memory pointerBuffer;
    private Memory encryptedBufferAddress;
    private Memory resultBuffer;
    /**
     * Kept as a field so the pointer cell stays reachable during the native call. The scrambled
     * copy holds only a number, which would not keep the allocation from being collected.
     */
    private Memory resultPointerBuffer;
    // Padding around the payload inside each native allocation
    private static int bufferHeaderSize;
    /**
     * The payload starts at byte 94 of buffer, and every accessor adds this offset. With the
     * 137-byte header, 43 bytes of padding follow the payload (94 + n + 43 = n + 137).
     */
    private static int dataOffset;
    private static int resultHeaderSize;
    private static int resultOffset;
    private Memory encryptedResultAddress;
    
    public PCommandBuffer() {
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
        memory.setLong(0L, address ^ 0x1173F18DL);
        return memory;
    }
    
    /**
     * Replaces the payload, the pointer cell and the masked address together. Any address set
     * earlier through setBufferAddress or setPointer is lost, and the old allocations are no
     * longer referenced here.
     */
    public void allocateBuffer(final int bufferSize) {
        this.bufferSize = bufferSize;
        this.buffer = new Memory(bufferSize * Native.getNativeSize(Byte.TYPE) + PCommandBuffer.bufferHeaderSize);
        (this.pointerBuffer = new Memory(1 * Native.getNativeSize(Long.TYPE))).setPointer(0L, new Pointer(Pointer.nativeValue(this.buffer) + PCommandBuffer.dataOffset));
        this.encryptedBufferAddress = this.xorEncodeAddress(Pointer.nativeValue(this.pointerBuffer));
    }
    
    public void setBufferAddress(final long address) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPCommandByteBufferSize first");
        }
        // Only the pointer stored in the cell changes. The masked cell address stays valid, so
        // execute hands the new target to native code, while getByte and the other readers still
        // use buffer.
        this.pointerBuffer.setPointer(0L, new Pointer(address));
    }
    
    public byte getByte(final int index) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPCommandByteBufferSize first");
        }
        return this.buffer.getByte(index + PCommandBuffer.dataOffset);
    }
    
    public void setByte(final int index, final byte b) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPCommandByteBufferSize first");
        }
        this.buffer.setByte(index + PCommandBuffer.dataOffset, b);
    }
    
    public byte[] getBytes() throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPCommandByteBufferSize first");
        }
        final byte[] array = new byte[this.bufferSize];
        this.buffer.read(0 + PCommandBuffer.dataOffset, array, 0, this.bufferSize);
        return array;
    }
    
    public byte[] readBytes(final int length) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPCommandByteBufferSize first");
        }
        final byte[] array = new byte[length];
        this.buffer.read(0 + PCommandBuffer.dataOffset, array, 0, length);
        return array;
    }
    
    // Copies the native payload back into the given array
    public void setBytes(final byte[] array) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPCommandByteBufferSize first");
        }
        this.buffer.read(0 + PCommandBuffer.dataOffset, array, 0, array.length);
    }
    
    public void putBytes(final byte[] array) {
        // Reallocates to exactly the array length. An empty array still gives a 137-byte
        // allocation because of the header.
        this.allocateBuffer(array.length);
        this.buffer.write(0 + PCommandBuffer.dataOffset, array, 0, array.length);
    }
    
    public String getString() throws IOException {
        return this.readString(Charset.defaultCharset().name());
    }
    
    public String readString(final String s) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPCommandByteBufferSize first");
        }
        return this.buffer.getString(0 + PCommandBuffer.dataOffset, s);
    }
    
    public void setString(final String s) {
        this.setStringWithCharset(s, Charset.defaultCharset());
    }
    
    protected void setStringWithCharset(final String s, final Charset charset) {
        final byte[] bytes = s.getBytes(charset);
        // One extra byte holds the terminator. "abc" in UTF-8 is 3 bytes, so bufferSize is 4 and
        // the zero lands at offset 97.
        this.allocateBuffer(bytes.length + 1);
        this.buffer.write(0 + PCommandBuffer.dataOffset, bytes, 0, bytes.length);
        this.buffer.setByte(bytes.length + PCommandBuffer.dataOffset, (byte)0);
    }
    
    public Object getObject() {
        if (this.buffer == null) {
            this.allocateBuffer(Native.POINTER_SIZE);
        }
        return this.pointerBuffer.getPointer(0L);
    }
    
    public void setObject(final Object o) {
        this.allocateBuffer(Native.POINTER_SIZE);
        // The object must be a byte array of at least POINTER_SIZE bytes. Its raw bytes become the
        // pointer value in the cell, replacing the payload address.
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
        this.pointerBuffer.setPointer(0L, pointer);
    }
    
    // Scrambles each byte of the address with a rolling key
    private Memory scrambleAddress(final long address) {
        final Memory memory = new Memory(1 * Native.getNativeSize(Long.TYPE));
        final byte[] array = new byte[Native.getNativeSize(Long.TYPE) / Native.getNativeSize(Byte.TYPE)];
        for (int i = 0; i < Native.getNativeSize(Long.TYPE) / Native.getNativeSize(Byte.TYPE); ++i) {
            // Splits the address into bytes, lowest first: 0x1122334455667788 gives array[0] =
            // 0x88 through array[7] = 0x11.
            array[i] = (byte)((0xFFL << i * 8 & address) >> i * 8);
        }
        int key = 2003348039;
        for (int j = 0; j < Native.getNativeSize(Long.TYPE) / Native.getNativeSize(Byte.TYPE); ++j) {
            // Taken from the plain byte before the XOR below, so the next key depends on the
            // original address byte. Moving it after the XOR would change every later byte.
            final int inverted = ~(array[j] & 0xFF);
            array[j] ^= (byte)(key & 0xFF);
            // j is at most 7, so j % 32 is just j. The key is shifted left by j and right by 31 -
            // j; at j = 0 the right part is only the top bit.
            final int shiftedLeft = key << j % (Native.getNativeSize(Integer.TYPE) * 8);
            final int shiftedRight = key >>> Native.getNativeSize(Integer.TYPE) * 8 - 1 - j % (Native.getNativeSize(Integer.TYPE) * 8);
            key = (shiftedLeft | shiftedRight) * inverted;
        }
        long result = 0L;
        for (int k = 0; k < Native.getNativeSize(Long.TYPE) / Native.getNativeSize(Byte.TYPE); ++k) {
            final long previous = result;
            final int unsignedByte = array[k] & 0xFF;
            final int shift = k * 8;
            result = (previous | (long)unsignedByte << shift);
        }
        memory.setLong(0L, result);
        return memory;
    }
    
    public int execute() throws IOException {
        if (this.encryptedBufferAddress == null) {
            throw new IOException("must call all parameters declaration methods first");
        }
        this.resultBuffer = new Memory(1 * Native.getNativeSize(Integer.TYPE) + PCommandBuffer.resultHeaderSize);
        (this.resultPointerBuffer = new Memory(1 * Native.getNativeSize(Long.TYPE))).setPointer(0L, new Pointer(Pointer.nativeValue(this.resultBuffer) + PCommandBuffer.resultOffset));
        this.encryptedResultAddress = this.scrambleAddress(Pointer.nativeValue(this.resultPointerBuffer));
        // The native function's own return value is discarded; the status comes from the result
        // cell.
        TeeNativeBinding2.INSTANCE.hu4YwmLaM8scY6a(this.encryptedResultAddress, this.encryptedBufferAddress);
        return this.resultBuffer.getInt(PCommandBuffer.resultOffset);
    }
    
    public int executeWithData(final byte[] bytes) throws IOException {
        this.putBytes(bytes);
        final int execute = this.execute();
        // Copies the payload back into the same array, so the caller sees whatever native code
        // wrote there.
        this.setBytes(bytes);
        return execute;
    }
    
    static {
        PCommandBuffer.methodName = new String("hu4YwmLaM8scY6a");
        PCommandBuffer.bufferHeaderSize = 137;
        PCommandBuffer.dataOffset = 94;
        PCommandBuffer.resultHeaderSize = 103;
        PCommandBuffer.resultOffset = 76;
    }
}
