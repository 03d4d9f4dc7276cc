package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class ResultBuffer
{
	public static String nativeEntryName = new String("MV2spriKn8h");

	// Offset for return value buffer
	private static int resultPadding = 109;
	private static int resultOffset = 70;

	private Memory resultBuffer = null;        // buffer for return value
	private Memory resultPtrBuffer = null;     // buffer for pointer to resultBuffer
	private Memory resultEncodedPtr = null;    // encoded version of the resultPtrBuffer

	private Memory wrapResultPointer(long ptrVal)
	{
		Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);

		long encodeKey = 0x56f4dc71;
		buffer.setLong(0, ptrVal ^ encodeKey);

		return buffer;
	}

	/**
	 * Allocates fresh buffers on every call, keeps them in fields until the next call, and returns
	 * the int written at resultOffset.
	 */
	public int readResult()
	{
		resultBuffer = new Memory(Native.getNativeSize(int.class) * 1 + resultPadding);
		resultPtrBuffer = new Memory(Native.getNativeSize(long.class) * 1);
		resultPtrBuffer.setPointer(0L, new Pointer(Pointer.nativeValue(resultBuffer) + resultOffset));
		resultEncodedPtr = wrapResultPointer(Pointer.nativeValue(resultPtrBuffer));

		TeeLibraryUnaryB.library.MV2spriKn8h(resultEncodedPtr);

		int ret = resultBuffer.getInt(resultOffset);
		return ret;
	}
}
