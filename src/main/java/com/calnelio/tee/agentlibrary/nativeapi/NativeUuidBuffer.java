/*
 * Stages a byte array, a size int and an int result slot in padded native buffers, then calls one
 * native function with scrambled addresses of them. Data sits at offset 0x4a of uuidBuffer,
 * pointerBuffer holds that data address, and keyBuffer holds pointerBuffer's address xor-masked.
 * The size int sits at offset 0x58 of sizeBuffer and is passed by its scrambled address.
 * callNativeFunction builds a result slot the same way. computeResult runs the sequence: write the
 * bytes, set the size, call, and copy the bytes back.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

public class NativeUuidBuffer {
  public static String key = new String("j42477O6tt609egjlabI");
  private static int headerSize = 0x67;
  private static int dataOffset = 0x4a;
  private int uuidSize = 0;
  private Memory uuidBuffer = null;
  private Memory pointerBuffer = null;
  private Memory keyBuffer = null;

  // Wraps the xor-masked address in a pointer-sized buffer for the native side.
  private Memory encodeAddressA(long address)
  {
    Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
    buffer.setLong(0, address ^ 0x45239522L);

    return buffer;
  }

  /**
   * Each call replaces all three buffers, so keyBuffer changes and any address set earlier is
   * lost. For size 16 the buffer is 16 + 103 = 119 bytes, and the data spans offsets 74 to 89.
   */
  public void setUuidByteBufferSize(int size)
  {
    uuidSize = size;
    int buffer_size = Native.getNativeSize(byte.class) * size + headerSize;
    uuidBuffer = new Memory(buffer_size);

    int pointerBufferSize = Native.getNativeSize(long.class) * 1;
    pointerBuffer = new Memory(pointerBufferSize);

    pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(uuidBuffer) + dataOffset));
    keyBuffer = encodeAddressA(Pointer.nativeValue(pointerBuffer));
  }

  /**
   * Only the stored pointer changes, so the native side reaches the new address through the
   * unchanged keyBuffer. The getters here still read uuidBuffer.
   */
  public void setUuidAddress(long address) throws IOException {
    if (uuidBuffer != null)
    {
      pointerBuffer.setPointer(0, new Pointer(address));
    }
    else
      throw new IOException("must call setUuidByteBufferSize first");
  }

  public byte getUuidByte(int i) throws IOException {
    if (uuidBuffer != null)
      return uuidBuffer.getByte(dataOffset+i);
    else
      throw new IOException("must call setUuidByteBufferSize first");
  }

  public void setUuidByte(int i, byte b) throws IOException {
    if (uuidBuffer != null)
      uuidBuffer.setByte(dataOffset+i, b);
    else
      throw new IOException("must call setUuidByteBufferSize first");
  }

  public byte[] getUuidBytes() throws IOException {
    if (uuidBuffer != null)
    {
      byte[] b = new byte[uuidSize];
      uuidBuffer.read(dataOffset + 0, b, 0, uuidSize);
      return b;
    }
    else
      throw new IOException("must call setUuidByteBufferSize first");
  }

  /**
   * Reads length bytes from the data start, whatever size the buffer was given.
   */
  public byte[] readUuidBytes(int length) throws IOException {
    if (uuidBuffer != null)
    {
      byte[] b = new byte[length];
      uuidBuffer.read(dataOffset + 0, b, 0, length);
      return b;
    }
    else
      throw new IOException("must call setUuidByteBufferSize first");
  }

  // Copies the native buffer contents back into the given array.
  public void setUuidBytes(byte[] b) throws IOException {
    // Fills b.length bytes, which is how computeResult hands native output back in the caller's
    // array.
    if (uuidBuffer != null)
      uuidBuffer.read(dataOffset + 0, b, 0, b.length);
    else
      throw new IOException("must call setUuidByteBufferSize first");

  }

  public void writeUuidBytes(byte[] b) {
    // Reallocates to exactly b.length data bytes before copying, so an empty array leaves only the
    // 103 bytes of padding.
    setUuidByteBufferSize(b.length);
    uuidBuffer.write(dataOffset + 0, b, 0, b.length);
  }

  public String getUuidString() throws IOException {
    return readUuidString(Charset.defaultCharset().name());
  }

  /**
   * Memory.getString reads from the data start up to the first zero byte, which writeUuidString
   * supplies.
   */
  public String readUuidString(String encoding) throws IOException {
    if (uuidBuffer != null)
      return uuidBuffer.getString(dataOffset+0, encoding);
    else
      throw new IOException("must call setUuidByteBufferSize first");
  }

  public void setUuidString(String s) {
    writeUuidString(s, Charset.defaultCharset());
  }

  protected void writeUuidString(String s, Charset charset) {
    byte[] cstring = s.getBytes(charset);
    // One extra byte holds the terminating zero. For "abc" that makes 4 data bytes, with the zero
    // at offset 77.
    setUuidByteBufferSize(cstring.length+1);
    uuidBuffer.write(dataOffset + 0, cstring, 0, cstring.length);
    uuidBuffer.setByte(dataOffset + cstring.length, (byte)0);
  }

  /**
   * Returns the pointer stored in pointerBuffer, not the data. That pointer is the data address
   * unless setUuidAddress or setUuidPointer replaced it.
   */
  public Object getUuidObject() {
      if (this.uuidBuffer == null)
      {
          setUuidByteBufferSize(Native.POINTER_SIZE);
      }
      return this.pointerBuffer.getPointer(0);
  }

  public void setUuidObject(Object o) {
      setUuidByteBufferSize(Native.POINTER_SIZE);
      // Copies the first POINTER_SIZE bytes of the array over the stored pointer; any argument
      // that is not a byte[] fails the cast.
      this.pointerBuffer.write(0, (byte[]) o, 0, Native.POINTER_SIZE);
  }

  public Pointer getUuidPointer() {
    if (this.uuidBuffer == null)
        setUuidByteBufferSize(Native.POINTER_SIZE);
    return this.pointerBuffer.getPointer(0);
  }

  public void setUuidPointer(Pointer p) {
      setUuidByteBufferSize(Native.POINTER_SIZE);
      this.pointerBuffer.setPointer(0, p);
  }

  private Memory sizeBuffer = null;
  private static int sizeBufferSize = 0x8d;
  private static int sizeOffset = 0x58;
  private Memory sizePointer = null;

  // Scrambles the address byte by byte with a rolling key and stores it in a pointer-sized buffer.
  private Memory encodeAddressB(long address)
  {
    Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
    long mask[]; int bytes[]; int i; long partial;

    mask = new long[Native.getNativeSize(long.class)];
    // mask[i] keeps only byte i of the address, and the next loop shifts it down to 0–255, giving
    // one entry per byte with the lowest first.
    for (i = 0; i < Native.getNativeSize(long.class); ++i)
    {
      mask[i] = address & (0xffL << (8*i));
    }

    bytes = new int[Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)];
    for (i = 0; (i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)); ++i)
    {
      bytes[i] = (int) ((mask[i] >> (8*i)) & 0xff);
    }

    int key = 245699276;
    // Each byte is xored with the key's low byte. The key then becomes (key << i | key >>> (31 -
    // i)) times the complement of that byte's original value, so each later byte depends on all
    // earlier unscrambled bytes. The first byte is xored with 0xCC, the low byte of 245699276.
    for (i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); ++i)
    {
      int prevx = bytes[i] & 0xff;
      int x = ~prevx;
      bytes[i] = bytes[i] ^ (key & 0xff);
      int xmap1 = key << (i % (Native.getNativeSize(int.class) * 8));
      int xmap = (key >>> ((Native.getNativeSize(int.class)*8 - 1) - (i % (Native.getNativeSize(int.class) * 8)))) |  xmap1;
      key = xmap * x;
    }

    partial = 0;
    for (i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); ++i)
    {
      partial = partial | (((long)(bytes[i] & 0xff)) << (8*i));
    }

    buffer.setLong(0, partial);

    return buffer;
  }

  /**
   * The int sits at offset 88 of a 4 + 141 = 145 byte buffer. sizePointer scrambles the address of
   * that int directly, with no intermediate pointer buffer.
   */
  public void setSizeIntValue(int value) {
    sizeBuffer = new Memory(Native.getNativeSize(int.class) * 1 + sizeBufferSize);
    sizeBuffer.setInt(sizeOffset + 0, value);
    sizePointer = encodeAddressB(Pointer.nativeValue(sizeBuffer)+sizeOffset);
  }
  
  /**
   * Reads the same slot, so it returns the slot's current contents, including any native write.
   */
  public int getSizeIntValue() throws IOException {
      if (sizeBuffer != null)
          return sizeBuffer.getInt(sizeOffset + 0);
      else
          throw new IOException("must call setSizeIntValue first");
  }

  private Memory resultBuffer = null;
  private static int resultHeaderSize = 0x7b;
  private static int resultOffset = 0x52;
  private Memory resultPointerBuffer = null;
  private Memory resultArgBuffer = null;

  // Same scrambling as encodeAddressB, with a different starting key.
  private Memory encodeAddressC(long address)
  {
    Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
    long mask[]; int bytes[]; int i; long partial;

    mask = new long[Native.getNativeSize(long.class)];
    for (i = 0; i < Native.getNativeSize(long.class); ++i)
    {
      mask[i] = address & (0xffL << (8*i));
    }

    bytes = new int[Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)];
    for (i = 0; (i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)); ++i)
    {
      bytes[i] = (int) ((mask[i] >> (8*i)) & 0xff);
    }

    // The first address byte here is xored with 0xA1, the low byte of 1088224673.
    int key = 1088224673;
    for (i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); ++i)
    {
      int prevx = bytes[i] & 0xff;
      int x = ~prevx;
      bytes[i] = bytes[i] ^ (key & 0xff);
      int xmap1 = key << (i % (Native.getNativeSize(int.class) * 8));
      int xmap = (key >>> ((Native.getNativeSize(int.class)*8 - 1) - (i % (Native.getNativeSize(int.class) * 8)))) |  xmap1;
      key = xmap * x;
    }

    partial = 0;
    for (i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); ++i)
    {
      partial = partial | (((long)(bytes[i] & 0xff)) << (8*i));
    }

    buffer.setLong(0, partial);

    return buffer;
  }

  
    /**
     * keyBuffer comes from setUuidByteBufferSize and sizePointer from setSizeIntValue, so both
     * must have run before this call.
     */
    public int callNativeFunction() throws IOException {
        if (keyBuffer == null || sizePointer == null)
            throw new IOException(
                    "must call all parameters declaration methods first");

        resultBuffer = new Memory(Native.getNativeSize(int.class) * 1
                + resultHeaderSize);
        resultPointerBuffer = new Memory(
                Native.getNativeSize(long.class) * 1);
        // The result slot is at offset 82 of a 4 + 123 = 127 byte buffer. It is reached through
        // resultPointerBuffer, as the data area is reached through pointerBuffer.
        resultPointerBuffer.setPointer(0, new Pointer(
                Pointer.nativeValue(resultBuffer) + resultOffset));
        resultArgBuffer = this.encodeAddressC(Pointer
                .nativeValue(resultPointerBuffer));
        // The native call's own return value is dropped; the method returns the int left in the
        // result slot.
        TeeNativeBinding9.INSTANCE.j42477O6tt609egjlabI(
                resultArgBuffer, keyBuffer, sizePointer);
        return resultBuffer.getInt(resultOffset);
    }

  public int computeResult(byte[] bytes, int arraySize) throws IOException {
    int status;
    int result;

    // Order matters: writing reallocates the data buffers and keyBuffer, and the copy-back after
    // the call overwrites bytes with the buffer's contents. arraySize is passed as given and is
    // not checked against bytes.length.
    writeUuidBytes(bytes);
    setSizeIntValue(arraySize);
    status = this.callNativeFunction();
    result = status;

    setUuidBytes(bytes);

    return result;
  }

}
