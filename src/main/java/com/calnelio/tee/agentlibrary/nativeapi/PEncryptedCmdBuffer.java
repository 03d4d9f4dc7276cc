/*
 * Packages three values for one native call. A byte payload is reached through an eight-byte
 * pointer cell whose address is scrambled with a rolling byte key. An int sits directly in a
 * padded cell whose address is XOR-masked, and a result cell is reached through a second pointer
 * cell masked with another XOR key. execute needs both the payload and the int declared first,
 * passes the three encoded addresses to ls5spMuZV14wkIFV4Q2 with the result first, and returns the
 * int left in the result cell. executeWithData runs that sequence and copies only the payload
 * back.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

public class PEncryptedCmdBuffer {
    public static String methodName;
    private int bufferSize;
    private Memory buffer;
    /**
     * Eight-byte cell that points at the payload. Its scrambled address, not the payload's, is
     * what native code receives.
     */
    private Memory pointerBuffer;
    private Memory encryptedBufferAddress;
    /**
     * Padded allocation that holds the int argument directly, with no pointer cell in front of it.
     */
    private Memory intBuffer;
    private Memory encryptedIntAddress;
    private Memory resultBuffer;
    /**
     * Held in a field so the cell stays reachable while native code uses it; the encoded copy is
     * only a number.
     */
    private Memory resultPointerBuffer;
    private Memory encryptedResultAddress;
    // Padding around the values inside each native allocation
    private static int bufferHeaderSize;
    /**
     * The payload starts at byte 100. With the 123-byte header, 23 bytes of padding follow it, so
     * n bytes of payload need n + 123 bytes.
     */
    private static int dataOffset;
    private static int intHeaderSize;
    /**
     * The int occupies bytes 102 to 105 of a 131-byte allocation (4 plus the 127-byte header).
     */
    private static int intOffset;
    private static int resultHeaderSize;
    private static int resultOffset;
    
    public PEncryptedCmdBuffer() {
        this.bufferSize = 0;
        this.buffer = null;
        this.pointerBuffer = null;
        this.encryptedBufferAddress = null;
        this.intBuffer = null;
        this.encryptedIntAddress = null;
        this.resultBuffer = null;
        this.resultPointerBuffer = null;
        this.encryptedResultAddress = null;
    }
    
    // Scrambles each byte of the address with a rolling key
    private Memory encodeAddress(final long address) {
        final Memory memory = new Memory(1 * Native.getNativeSize(Long.TYPE));
        final byte[] array = new byte[Native.getNativeSize(Long.TYPE) / Native.getNativeSize(Byte.TYPE)];
        for (int i = 0; i < Native.getNativeSize(Long.TYPE) / Native.getNativeSize(Byte.TYPE); ++i) {
            // Splits the address lowest byte first: 0x1122334455667788 yields array[0] = 0x88 and
            // array[7] = 0x11.
            array[i] = (byte)((0xFFL << i * 8 & address) >> i * 8);
        }
        int key = 173757171;
        for (int j = 0; j < Native.getNativeSize(Long.TYPE) / Native.getNativeSize(Byte.TYPE); ++j) {
            // Captured before the XOR, so each later key depends on the plain address byte, not on
            // the encoded one.
            final int inverted = ~(array[j] & 0xFF);
            array[j] ^= (byte)(key & 0xFF);
            // With j below 8, j % 32 equals j. The key is shifted left by j and right by 31 - j,
            // and the product with the inverted byte wraps modulo 2^32.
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
    
    /**
     * Replaces the payload, its pointer cell and its scrambled address at once, discarding any
     * address stored by setBufferAddress or setPointer.
     */
    public void allocateBuffer(final int bufferSize) {
        this.bufferSize = bufferSize;
        // For bufferSize 8 this allocates 8 + 123 = 131 bytes, with the payload at offsets 100 to
        // 107.
        this.buffer = new Memory(bufferSize * Native.getNativeSize(Byte.TYPE) + PEncryptedCmdBuffer.bufferHeaderSize);
        (this.pointerBuffer = new Memory(1 * Native.getNativeSize(Long.TYPE))).setPointer(0L, new Pointer(Pointer.nativeValue(this.buffer) + PEncryptedCmdBuffer.dataOffset));
        this.encryptedBufferAddress = this.encodeAddress(Pointer.nativeValue(this.pointerBuffer));
    }
    
    public void setBufferAddress(final long address) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPEncrypted_CmdByteBufferSize first");
        }
        // Only the cell's contents change. Its encoded address stays valid, so native code follows
        // the new pointer while the local readers still see buffer.
        this.pointerBuffer.setPointer(0L, new Pointer(address));
    }
    
    public byte getByte(final int index) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPEncrypted_CmdByteBufferSize first");
        }
        return this.buffer.getByte(index + PEncryptedCmdBuffer.dataOffset);
    }
    
    public void setByte(final int index, final byte b) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPEncrypted_CmdByteBufferSize first");
        }
        this.buffer.setByte(index + PEncryptedCmdBuffer.dataOffset, b);
    }
    
    public byte[] getBytes() throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPEncrypted_CmdByteBufferSize first");
        }
        final byte[] array = new byte[this.bufferSize];
        this.buffer.read(0 + PEncryptedCmdBuffer.dataOffset, array, 0, this.bufferSize);
        return array;
    }
    
    public byte[] readBytes(final int length) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPEncrypted_CmdByteBufferSize first");
        }
        final byte[] array = new byte[length];
        this.buffer.read(0 + PEncryptedCmdBuffer.dataOffset, array, 0, length);
        return array;
    }
    
    // Copies the native payload back into the given array
    public void setBytes(final byte[] array) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPEncrypted_CmdByteBufferSize first");
        }
        this.buffer.read(0 + PEncryptedCmdBuffer.dataOffset, array, 0, array.length);
    }
    
    public void putBytes(final byte[] array) {
        // Reallocates to exactly array.length; an empty array still gets the 123-byte header.
        this.allocateBuffer(array.length);
        this.buffer.write(0 + PEncryptedCmdBuffer.dataOffset, array, 0, array.length);
    }
    
    public String getString() throws IOException {
        return this.readString(Charset.defaultCharset().name());
    }
    
    public String readString(final String s) throws IOException {
        if (this.buffer == null) {
            throw new IOException("must call setPEncrypted_CmdByteBufferSize first");
        }
        return this.buffer.getString(0 + PEncryptedCmdBuffer.dataOffset, s);
    }
    
    public void setString(final String s) {
        this.setStringWithCharset(s, Charset.defaultCharset());
    }
    
    protected void setStringWithCharset(final String s, final Charset charset) {
        final byte[] bytes = s.getBytes(charset);
        // The extra byte is the zero terminator that readString relies on. "hi" gives bufferSize 3
        // with the zero at offset 102.
        this.allocateBuffer(bytes.length + 1);
        this.buffer.write(0 + PEncryptedCmdBuffer.dataOffset, bytes, 0, bytes.length);
        this.buffer.setByte(bytes.length + PEncryptedCmdBuffer.dataOffset, (byte)0);
    }
    
    public Object getObject() {
        if (this.buffer == null) {
            this.allocateBuffer(Native.POINTER_SIZE);
        }
        return this.pointerBuffer.getPointer(0L);
    }
    
    public void setObject(final Object o) {
        this.allocateBuffer(Native.POINTER_SIZE);
        // The argument must be a byte array of at least POINTER_SIZE bytes. Those bytes overwrite
        // the payload address as the cell's pointer value.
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
    
    // Masks the address with a fixed XOR key before it is handed to native code
    private Memory encodeIntAddress(final long address) {
        final Memory memory = new Memory(1 * Native.getNativeSize(Long.TYPE));
        // The key fits in 32 bits, so only the low half of the address changes; applying it twice
        // gives the address back.
        memory.setLong(0L, address ^ 0x39CC8C8AL);
        return memory;
    }
    
    public void setIntValue(final int value) {
        this.intBuffer = new Memory(1 * Native.getNativeSize(Integer.TYPE) + PEncryptedCmdBuffer.intHeaderSize);
        this.intBuffer.setInt(0 + PEncryptedCmdBuffer.intOffset, value);
        // Masks the int's own address (allocation start plus 102), so native code reads the value
        // without following a pointer, unlike the payload and the result.
        this.encryptedIntAddress = this.encodeIntAddress(Pointer.nativeValue(this.intBuffer) + PEncryptedCmdBuffer.intOffset);
    }
    
    public int getIntValue() throws IOException {
        if (this.intBuffer == null) {
            throw new IOException("must call setBuf_sizeIntValue first");
        }
        // Reads the same cell that execute passes to native code, so after execute it reflects any
        // change made there.
        return this.intBuffer.getInt(0 + PEncryptedCmdBuffer.intOffset);
    }
    
    // Masks the address with a fixed XOR key before it is handed to native code
    private Memory encodeResultAddress(final long address) {
        final Memory memory = new Memory(1 * Native.getNativeSize(Long.TYPE));
        memory.setLong(0L, address ^ 0x313F5D88L);
        return memory;
    }
    
    public int execute() throws IOException {
        // Both payload and int must have been set. The result cell is rebuilt on every call, so
        // repeated calls each get fresh result memory.
        if (this.encryptedBufferAddress == null || this.encryptedIntAddress == null) {
            throw new IOException("must call all parameters declaration methods first");
        }
        this.resultBuffer = new Memory(1 * Native.getNativeSize(Integer.TYPE) + PEncryptedCmdBuffer.resultHeaderSize);
        (this.resultPointerBuffer = new Memory(1 * Native.getNativeSize(Long.TYPE))).setPointer(0L, new Pointer(Pointer.nativeValue(this.resultBuffer) + PEncryptedCmdBuffer.resultOffset));
        // The result cell uses an XOR mask with its own key, while the payload cell is scrambled;
        // each argument position has a fixed encoding.
        this.encryptedResultAddress = this.encodeResultAddress(Pointer.nativeValue(this.resultPointerBuffer));
        // The native function's return value is ignored; the answer is read from the result cell.
        TeeLibraryTripleCall.library.ls5spMuZV14wkIFV4Q2(this.encryptedResultAddress, this.encryptedBufferAddress, this.encryptedIntAddress);
        return this.resultBuffer.getInt(PEncryptedCmdBuffer.resultOffset);
    }
    
    public int executeWithData(final byte[] bytes, final int intValue) throws IOException {
        this.putBytes(bytes);
        this.setIntValue(intValue);
        final int execute = this.execute();
        // Only the payload is copied back into the caller's array; the int argument is not written
        // back.
        this.setBytes(bytes);
        return execute;
    }
    
    static {
        PEncryptedCmdBuffer.methodName = new String("ls5spMuZV14wkIFV4Q2");
        PEncryptedCmdBuffer.bufferHeaderSize = 123;
        PEncryptedCmdBuffer.dataOffset = 100;
        PEncryptedCmdBuffer.intHeaderSize = 127;
        PEncryptedCmdBuffer.intOffset = 102;
        PEncryptedCmdBuffer.resultHeaderSize = 111;
        PEncryptedCmdBuffer.resultOffset = 92;
    }
}
