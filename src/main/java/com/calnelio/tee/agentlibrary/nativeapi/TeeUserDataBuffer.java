package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Prepares the user data, its length and a result slot, and passes each to OekM9OujrRS as a masked
 * address.
 */
public class TeeUserDataBuffer {

	/**
	 * Holds the same text as the interface method called in invokeNativeFunction.
	 */
	public static String nativeFunctionName = new String("OekM9OujrRS");

	/**
	 * The data starts at 0x60 (96) in a header of 0x71 (113), leaving 17 header bytes past the
	 * data start.
	 */
	private static int headerSize = 0x71;
	private static int dataOffset = 0x60;
	
	/**
	 * The length slot is at 0x4C (76) in a 0x5D (93) byte header allocation.
	 */
	private static int userDataLengthHeaderSize =0x5D;
	private static int userDataLengthOffset =0x4C;
	
	/**
	 * The result slot is at 0x56 (86) in a 0x7F (127) byte header allocation.
	 */
	private static int resultBufferHeaderSize =0x7F;
	private static int resultBufferOffset =0x56;
	
	/**
	 * The Memory fields keep the native areas reachable while their addresses are in use.
	 */
	private int userDataSize = 0;
	private com.sun.jna.Memory buffer = null;
	
	private com.sun.jna.Memory pointerCell = null;
	private com.sun.jna.Memory bufferPointer = null;
	
	private com.sun.jna.Memory userDataLengthBuffer = null;
	private com.sun.jna.Memory userDataLengthPointer = null;
	
	private com.sun.jna.Memory resultBuffer = null;
	private com.sun.jna.Memory resultBufferCell = null;
	private com.sun.jna.Memory resultPointer = null;
	
	
	// scrambles the bytes of an address with a keyed rolling mask
	private com.sun.jna.Memory shuffledDataPointer(long longValue)
	{
		com.sun.jna.Memory longBuffer = new com.sun.jna.Memory(1*com.sun.jna.Native.getNativeSize(Long.TYPE));
		byte[] tableau = new byte[com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class)];
		int i;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
			// Byte i takes bits 8i to 8i+7, lowest first; the byte cast removes any sign extension
			// from the shift.
			int j = i*8;
			long mask = 0xffL<<j;
			long val = mask & longValue;
			val = val >> j;
			tableau[i] = (byte)val;
		}
		int a = 0x70d65a96;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
			// k comes from the byte before masking, so the bytes must be handled in index order.
			int k = -(tableau[i]&0xff);
			k -=1;
			int Fr1B = (a&0xff);
			tableau[i] = (byte) (tableau[i]^Fr1B);
			int t1 =com.sun.jna.Native.getNativeSize(int.class)*8;
			// Java masks shift counts to 5 bits, so -(i%t1)-1 becomes 31 for i = 0 and 30 for i =
			// 1.
			int Su2e_ = (a << (i%(t1)))|(a >>> -((i)%(t1))-1);
			a= Su2e_*k;
		}
		long val0 = 0;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
			// Masking with 0xff keeps a negative byte from spilling into the higher bytes.
			long val1 = (long)(tableau[i]&0xff);
			int j = i*8;
			val0 |=  (val1 << j);			
		}
		longBuffer.setLong(0*com.sun.jna.Native.getNativeSize(Long.TYPE), val0);
		return longBuffer;
	}
	
	public void allocateArrayBuffer(int arraySize)
	
	
	{
		// Each call replaces the buffer, the cell and the masked pointer together.
		userDataSize= arraySize;
		buffer = new com.sun.jna.Memory(headerSize + com.sun.jna.Native.getNativeSize(byte.class) * arraySize);
		// the cell holds the address of the data area inside the buffer
		pointerCell = new com.sun.jna.Memory(1 * com.sun.jna.Native.getNativeSize(long.class));

		// Example: a buffer at 0x7f0020000000 puts the data at 0x7f0020000060.
		long pointerValue = com.sun.jna.Pointer.nativeValue(buffer)+dataOffset;
		pointerCell.setPointer(0 * com.sun.jna.Native.getNativeSize(long.class), new com.sun.jna.Pointer(pointerValue));
		
		bufferPointer=shuffledDataPointer(com.sun.jna.Pointer.nativeValue(pointerCell));

	}

	/**
	 * Only the cell contents change; the masked cell address that the native side receives stays
	 * the same.
	 */
	public void setLongValue(long value) throws IOException {
		if (buffer == null)
			throw new IOException("must call set_userdataByteBufferSize first");
		Pointer pointerValue = new Pointer(value);
		pointerCell.setPointer(0 * com.sun.jna.Native.getNativeSize(long.class), pointerValue);
	}
		
	/**
	 * Get a byte in buffer
	 * 
	 * @param byteIndex
	 *            index of byte to get
	 * @return byte at specified index
	 * @throws IOException
	 */
	public byte getByte(int byteIndex) throws IOException {
		if (buffer == null)
			throw new IOException("must call set_userdataByteBufferSize first");
		return buffer.getByte(dataOffset+byteIndex);
	}

	/**
	 * Set a byte in buffer
	 * 
	 * @param byteIndex
	 *            index of byte to set
	 * @param value
	 *            value of byte to set
	 * @throws IOException
	 */
	public void setByte(int byteIndex, byte value) throws IOException {
		if (buffer == null)
			throw new IOException("must call set_userdataByteBufferSize first");
		buffer.setByte(dataOffset+byteIndex, value);
	}

	/**
	 * Get all bytes from buffer
	 * 
	 * @return array of bytes in buffer
	 * @throws IOException
	 */
	public byte[] getAllBytes() throws IOException {
		if (buffer == null)
			throw new IOException("must call set_userdataByteBufferSize first");
		// The length is the last allocated size, which can differ from the value passed to
		// setUserDataSizeIntValue.
		byte[] array = new byte[userDataSize];
		buffer.read(0+dataOffset, array, 0, userDataSize);
		return array;
	}

	/**
	 * Get nnumberOfBytes bytes in buffer
	 * 
	 * @param numberOfBytes
	 *            between 0 and the maximum storable in the buffer
	 * @return truncated array of bytes contained in buffer
	 * @throws IOException
	 */
	public byte[] getBytes(int numberOfBytes) throws IOException {
		if (buffer == null)
			throw new IOException("must call set_userdataByteBufferSize first");
		byte[] array = new byte[numberOfBytes];
		buffer.read(0+dataOffset, array, 0, numberOfBytes);
		return array;
	}

	/**
	 * Copy the bytes of the buffer into an array
	 * 
	 * @param array
	 *            the array to fill
	 * @throws IOException
	 */
	public void setBytes(byte[] array) throws IOException {
		if (buffer == null)
			throw new IOException("must call set_userdataByteBufferSize first");
		buffer.read(0+dataOffset, array, 0, array.length);
	}

	/**
	 * Allocate a byte buffer to fit and array and set values form this array
	 * 
	 * @param array
	 *            the array containing values to set into buffer
	 */
	public void allocateAndSetBytes(byte[] array) {
		allocateArrayBuffer(array.length);
		buffer.write(0+dataOffset, array, 0, array.length);
	}

	/**
	 * Get a string in the default charset
	 * 
	 * @return the string contained in the buffer
	 */
	public String getString() throws IOException {
		return getStringInCharset(Charset.defaultCharset().name());
	}

	/**
	 * Get a string in charset specified in parameter
	 * 
	 * @param charsetName
	 *            the charset of string
	 * @return a string
	 */
	public String getStringInCharset(String charsetName) throws IOException {

		if (buffer == null)
			throw new IOException("must call set_userdataByteBufferSize first");
		String value = buffer.getString(0+dataOffset, charsetName);

		return value;
	}

	/**
	 * Store a string in a byte buffer
	 * 
	 * @param value
	 *            the string to store
	 */
	public void setString(String value) {
		setStringInCharset(value, Charset.defaultCharset());
	}

	protected void setStringInCharset(String value, Charset charset) {
		byte[] arrayBuffer = value.getBytes(charset);
		// Example: 5 encoded bytes give a 6-byte area, with the 0 byte at dataOffset + 5.
		allocateArrayBuffer(arrayBuffer.length + 1);
		buffer.write(0+dataOffset, arrayBuffer, 0, arrayBuffer.length);
		// force a 0 value at the last char of string to simulate 0 char for a
		// string in a null terminated string
		buffer.setByte(arrayBuffer.length + dataOffset, (byte) 0);
	}

	/**
	 * @return the value stored in buffer as object
	 */
	public Object getValueAsObject() {
		if (buffer == null) // allocate a pointer sized buffer on first use
			allocateArrayBuffer(com.sun.jna.Native.POINTER_SIZE);

		return (Object) pointerCell.getPointer(0 * com.sun.jna.Native.getNativeSize(long.class));
	}

	/**
	 * Set an object into the buffer
	 * 
	 * @param value
	 *            the object to store
	 */
	public void setObjectValue(Object value) {
		allocateArrayBuffer(com.sun.jna.Native.POINTER_SIZE);
		
		pointerCell.write(0 * com.sun.jna.Native.getNativeSize(long.class), (byte[]) value, 0, com.sun.jna.Native.POINTER_SIZE);
	}

	public Pointer getPointer() {
		if (buffer == null) // allocate a pointer sized buffer on first use
			allocateArrayBuffer(com.sun.jna.Native.POINTER_SIZE);

		return pointerCell.getPointer(0 * com.sun.jna.Native.getNativeSize(long.class));
	}

	public void setPointer(Pointer value) {
		// This allocates a new buffer and cell before storing the value, so masked addresses taken
		// earlier refer to the previous cell.
		allocateArrayBuffer(com.sun.jna.Native.POINTER_SIZE);
		
		pointerCell.setPointer(0 * com.sun.jna.Native.getNativeSize(long.class),value);
	}

	// scrambles the bytes of an address with a keyed rolling mask
	private com.sun.jna.Memory shuffledLengthPointer(long longValue)
	{
		com.sun.jna.Memory longBuffer = new com.sun.jna.Memory(1*com.sun.jna.Native.getNativeSize(Long.TYPE));
		byte[] tableau = new byte[com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class)];
		int i;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
			int j = i*8;
			long mask = 0xffL<<j;
			long val = mask & longValue;
			val = val >> j;
			tableau[i] = (byte)val;
		}
		// Each masking routine starts from its own seed, so the three arguments are masked with
		// different byte sequences.
		int a = 0x52f56a32;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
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
	
	public void setUserDataSizeIntValue(int newSize)
	{
		// Rebuilt on every call, so a later call replaces the address that userDataLengthPointer
		// masks.
		userDataLengthBuffer = new com.sun.jna.Memory(userDataLengthHeaderSize + com.sun.jna.Native.getNativeSize(int.class) * 1);

		userDataLengthBuffer.setInt(userDataLengthOffset + 0 * com.sun.jna.Native.getNativeSize(int.class), newSize);
		
		long pointerValue = com.sun.jna.Pointer.nativeValue(userDataLengthBuffer)+userDataLengthOffset;
		
		// The masked address points straight at the int slot, with no cell in between.
		userDataLengthPointer=shuffledLengthPointer(pointerValue);
	}
	
	
	public int getUserDataSizeIntValue() throws IOException
	{
		if (userDataLengthBuffer==null)
			throw new IOException("must call setUserDatalenIntValue first");
		return userDataLengthBuffer.getInt(userDataLengthOffset + 0 * com.sun.jna.Native.getNativeSize(int.class));
	}
	// scrambles the bytes of an address with a keyed rolling mask
	private com.sun.jna.Memory shuffledResultPointer(long longValue)
	{
		com.sun.jna.Memory longBuffer = new com.sun.jna.Memory(1*com.sun.jna.Native.getNativeSize(Long.TYPE));
		byte[] tableau = new byte[com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class)];
		int i;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
			int j = i*8;
			long mask = 0xffL<<j;
			long val = mask & longValue;
			val = val >> j;
			tableau[i] = (byte)val;
		}
		int a = 0x2db2ea9d;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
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
	
	public int invokeNativeFunction() throws IOException
	{

		TeeLibraryThreeArgA instance;

		// The data and length must both be declared first; the result area is rebuilt on every
		// call.
		if ((bufferPointer==null) ||(userDataLengthPointer ==null))
			throw new IOException("must call all parameters declaration methods first");
				
		resultBuffer = new com.sun.jna.Memory(resultBufferHeaderSize + com.sun.jna.Native.getNativeSize(int.class) * 1);

		resultBufferCell = new com.sun.jna.Memory(1 * com.sun.jna.Native.getNativeSize(long.class));

		long pointerValue = com.sun.jna.Pointer.nativeValue(resultBuffer);
		pointerValue += resultBufferOffset;

		resultBufferCell.setPointer(0 * com.sun.jna.Native.getNativeSize(long.class), new com.sun.jna.Pointer(pointerValue));
		
		resultPointer =shuffledResultPointer(com.sun.jna.Pointer.nativeValue(resultBufferCell));

		instance = TeeLibraryThreeArgA.INSTANCE;

		instance.OekM9OujrRS(resultPointer, bufferPointer,userDataLengthPointer);
		
		// Read back from the slot that resultBufferCell points at, once the native call returns.
		return resultBuffer.getInt(resultBufferOffset);
	}
	
	public int processData(byte[] dataBytes, int dataLenNumber) throws IOException
	{
		// Order matters: the data area, then the length, then the call, and then the bytes are
		// copied back into dataBytes.
		allocateAndSetBytes(dataBytes);
		// The length is stored as passed, without any check against dataBytes.length.
		setUserDataSizeIntValue(dataLenNumber);
		int nativeReturnCode = invokeNativeFunction();

		/* recover returned bytes in Java objects */
		setBytes(dataBytes);

		return nativeReturnCode;
	}
}
