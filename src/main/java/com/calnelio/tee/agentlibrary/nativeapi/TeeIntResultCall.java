/*
 * Calls a native function and reads an int back from memory allocated on the Java side.
 * runNativeQuery allocates a buffer and stores the address of a slot intOffset bytes into it in a
 * pointer-sized cell. It then masks the cell's own address with shuffledLongBuffer and passes that
 * masked value to the native call. Afterwards it reads the int from the same slot. Each call
 * allocates new memory, so earlier results are not kept.
 */
package com.calnelio.tee.agentlibrary.nativeapi;

public class TeeIntResultCall {

	public static String nativeFunctionName = new String("hi6tXutU3AjHU2");

	private static int intHeaderSize = 0x75;
	private static int intOffset = 0x44;

	private com.sun.jna.Memory intBuffer = null;

	private com.sun.jna.Memory pointerCell = null;
	private com.sun.jna.Memory resultPointer = null;


	// scrambles the bytes of an address with a keyed rolling mask
	private com.sun.jna.Memory shuffledLongBuffer(long longValue)
	{
		com.sun.jna.Memory longBuffer = new com.sun.jna.Memory(1*com.sun.jna.Native.getNativeSize(Long.TYPE));
		byte[] tableau = new byte[com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class)];
		int i;
		// Splits the address into bytes, lowest first: byte i holds bits 8*i to 8*i+7, so 0x1234
		// gives 0x34, 0x12, then zeros.
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
			int j = i*8;
			long mask = 0xffL<<j;
			long val = mask & longValue;
			val = val >> j;
			tableau[i] = (byte)val;
		}
		int a = 0x20dc0296;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
			// k equals the bitwise complement of the byte before masking, so each later mask
			// depends on the bytes already processed.
			int k = -(tableau[i]&0xff);
			k -=1;
			int Fr1B = (a&0xff);
			tableau[i] = (byte) (tableau[i]^Fr1B);
			int t1 =com.sun.jna.Native.getNativeSize(int.class)*8;
			int Su2e_ = (a << (i%(t1)))|(a >>> -((i)%(t1))-1);
			a= Su2e_*k;
		}
		long val0 = 0;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
			long val1 = (long)(tableau[i]&0xff);
			int j = i*8;
			val0 |=  (val1 << j);			
		}
		longBuffer.setLong(0*com.sun.jna.Native.getNativeSize(Long.TYPE), val0);
		return longBuffer;
	}

	/**
	 * @return the return value of native function
	 */
	public int runNativeQuery() {
		intBuffer = new com.sun.jna.Memory(intHeaderSize
				+ com.sun.jna.Native.getNativeSize(int.class) * 1);

		pointerCell = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(Long.TYPE) * 1);
		
		long pointerValue = com.sun.jna.Pointer.nativeValue(intBuffer);
		pointerValue += intOffset;
		pointerCell.setPointer(0 * com.sun.jna.Native.getNativeSize(Long.TYPE),
				new com.sun.jna.Pointer(pointerValue));
				
		resultPointer = shuffledLongBuffer(com.sun.jna.Pointer
				.nativeValue(pointerCell));

		TeeLibraryOneArg instance = TeeLibraryOneArg.instance;
		instance.hi6tXutU3AjHU2(resultPointer);
		return intBuffer.getInt(intOffset);
	}
}
