/*
 * Reads one int from the native library by the same scheme as KeyedResultReader. It uses a padded
 * result buffer and a pointer buffer holding the address of the buffer's 0x50 slot. An xor-masked
 * copy of the pointer buffer's address is passed to the native call, and the int is read back from
 * the slot.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class KeyedValueReader
{
  public static String key = new String("GpeNeAgyaRDeCue");
  private static int headerOffset = 0x77;
  private static int resultOffset = 0x50;
  private Memory resultBuffer = null;
  private Memory pointerBuffer = null;
  private Memory encodedBuffer = null;

  // Wraps the xor-masked address in a pointer-sized buffer for the native side.
  private Memory encodeHandle(long handle)
  {
    Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
    buffer.setLong(0, handle ^ 0x4be15d8aL);
    return buffer;
  }

  public int fetchValue()
  {
    int resultBufferSize = Native.getNativeSize(int.class) * 1 + headerOffset;
    resultBuffer = new Memory(resultBufferSize);

    int pointerBufferSize = Native.getNativeSize(long.class) * 1;
    pointerBuffer = new Memory(pointerBufferSize);

    // The slot starts 80 bytes in, and the buffer is 4 + 119 = 123 bytes, so bytes 80 to 83 fit.
    pointerBuffer.setPointer(0, new Pointer(Pointer.nativeValue(resultBuffer) + resultOffset));
    encodedBuffer = encodeHandle(Pointer.nativeValue(pointerBuffer));

    TeeGpeLibrary.library.GpeNeAgyaRDeCue(encodedBuffer);

    return resultBuffer.getInt(resultOffset);
  }
}
