/*
 * Reads one int from the native library through two layers of indirection. fetchValue allocates a
 * padded result buffer and stores the address of its 0x58 slot in a pointer buffer. It xor-masks
 * that pointer buffer's address and passes the mask to the native call. Afterwards it reads the
 * int written into the slot.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class KeyedResultReader
{
  public static String key = new String("m2JMt8OPWQ8v4Tw");
  private static int intOffset = 0x7b;
  private static int pointerOffset = 0x58;
  private Memory sizeBuffer = null;
  private Memory pointerBuffer = null;
  private Memory encodedBuffer = null;

  // Wraps the xor-masked address in a pointer-sized buffer for the native side.
  private Memory encodeHandle(long handle)
  {
    Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
    buffer.setLong(0, handle ^ 0x6efd4054L);
    return buffer;
  }

  public int fetchValue()
  {
    int sizeBufferSize = Native.getNativeSize(int.class) * 1 + intOffset;
    sizeBuffer = new Memory(sizeBufferSize);

    int pointerBufferSize = Native.getNativeSize(long.class) * 1;
    pointerBuffer = new Memory(pointerBufferSize);

    // The slot starts 88 bytes in, and the buffer is 4 + 123 = 127 bytes, so bytes 88 to 91 fit.
    pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(sizeBuffer) + pointerOffset));
    encodedBuffer = encodeHandle(Pointer.nativeValue(pointerBuffer));

    TeeLibraryUnaryA.library.m2JMt8OPWQ8v4Tw(encodedBuffer);
    
    return sizeBuffer.getInt(pointerOffset);
  }

}
