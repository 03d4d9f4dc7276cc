package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Prepares three native arguments (a data area, an int length and a result slot) and passes each
 * to vDvElOef0d2l as a masked address, never as a raw address.
 */
public class TeeByteBuffer {

	/**
	 * Holds the same text as the interface method called in invokeTeeFunction.
	 */
	public static String nativeFunctionName = new String("vDvElOef0d2l");

	/**
	 * Each area is a header allocation plus the data term; the data begins at dataOffset 0x62
	 * (98), so 0x99 - 0x62 = 55 bytes of the 0x99 (153) header lie past the data start.
	 */
	private static int headerSize = 0x99;
	private static int dataOffset = 0x62;
	
	/**
	 * The length slot is at 0x44 (68) in a 0x7b (123) byte header allocation.
	 */
	private static int sizeBufferHeaderSize = 0x7b;
	private static int sizeBufferOffset = 0x44;
	
	/**
	 * The result slot is at 0x52 (82) in a 0x6f (111) byte header allocation.
	 */
	private static int resultBufferHeaderSize = 0x6f;
	private static int resultBufferOffset = 0x52;
	
	/**
	 * These stay in fields so the Memory objects remain reachable while native code uses the
	 * addresses derived from them; JNA may free a Memory once nothing references it.
	 */
	private int arraySize = 0;
	private com.sun.jna.Memory buffer = null;
	private com.sun.jna.Memory pointerCell = null;
	private com.sun.jna.Memory bufferPointer = null;

	private com.sun.jna.Memory sizeBuffer = null;
	private com.sun.jna.Memory sizeBufferPointer = null;

	private com.sun.jna.Memory resultBuffer = null;
	private com.sun.jna.Memory resultBufferCell = null;
	private com.sun.jna.Memory resultPointer = null;
	
	/**
	 * Allocate a bte buffer 
	 * @param arraySizeval the size of the buffer 
	 */
	public void allocateArrayBuffer(int arraySizeval)
	{
		
		// Every call replaces buffer, pointerCell and bufferPointer, so addresses taken from an
		// earlier allocation no longer reach the current buffer.
		arraySize= arraySizeval;
		
		buffer = new com.sun.jna.Memory(headerSize+ com.sun.jna.Native.getNativeSize(byte.class) * arraySize);
		
		// the cell holds the address of the data area inside the buffer
		pointerCell = new com.sun.jna.Memory(1 * com.sun.jna.Native.getNativeSize(long.class));
		
		// Example: a buffer at 0x7f0010000000 gives a data address of 0x7f0010000062.
		long pointerValue = com.sun.jna.Pointer.nativeValue(buffer)+dataOffset;
		
		pointerCell.setPointer(0 * com.sun.jna.Native.getNativeSize(long.class), new com.sun.jna.Pointer(pointerValue));

		// the native side receives the masked address of the cell
		bufferPointer=bufferLong(com.sun.jna.Pointer.nativeValue(pointerCell));
	
		
	}

	/**
	 * Overwrites only the address in the cell; bufferPointer still masks the cell's address, so
	 * the native side follows the new value while buffer stays as it was.
	 */
	public void setLongValue(long value) throws IOException {
		if (buffer == null)
			throw new IOException("must call setArrayByteBufferSize first");
		Pointer pointerValue = new Pointer(value);
		pointerCell.setPointer(0 * com.sun.jna.Native.getNativeSize(long.class), pointerValue);
		
	}
		
	/**
	 * Get a byte in buffer
	 * @param byteIndex index of byte to get 
	 * @return byte at specified index
	 * @throws IOException
	 */
	public byte getByte(int byteIndex) throws IOException
	{
		if (buffer == null)
			throw new IOException("must call setArrayByteBufferSize first");
		return buffer.getByte(dataOffset+byteIndex);		
	}
	
	
	
	/**
	 * Set a byte in buffer
	 * @param byteIndex index of byte to set
	 * @param value value of byte to set 
	 * @throws IOException
	 */
	public void setByte(int byteIndex,byte value) throws IOException
	{
		if (buffer == null)
			throw new IOException("must call setArrayByteBufferSize first");
		buffer.setByte(dataOffset+byteIndex,value);
	}
	
	/**
	 * Get all bytes from buffer
	 * @return array of bytes in buffer
	 * @throws IOException
	 */
	public byte[] getAllBytes() throws IOException
	{
		if (buffer == null)
			throw new IOException("must call setArrayByteBufferSize first");
		// The length comes from the last allocateArrayBuffer call, not from the size set by
		// setSizeIntValue.
		byte[] array = new byte[arraySize];
		buffer.read(0+dataOffset,array,0,arraySize);
		return array;
	}
	
	/**
	 * Get nnumberOfBytes bytes in buffer
	 * @param numberOfBytes between 0 and the maximum storable in the buffer
	 * @return truncated array of bytes contained in buffer
	 * @throws IOException
	 */
	public byte[] getBytes(int numberOfBytes) throws IOException
	{
		if (buffer == null)
			throw new IOException("must call setArrayByteBufferSize first");
		byte[] array = new byte[numberOfBytes];
		buffer.read(0+dataOffset,array,0,numberOfBytes);
		return array;
	}
	
	/**
	 * Copy the bytes of the buffer into an array
	 * @param array the array to fill
	 * @throws IOException
	 */
	public void setBytes(byte[] array) throws IOException
	{
		if (buffer == null)
			throw new IOException("must call setArrayByteBufferSize first");
		buffer.read(0+dataOffset,array,0,array.length);
	}
	
	/** Allocate a byte buffer to fit and array and set values form
	 * this array 
	 * @param array the array containing values to set into buffer
	 */
	public void allocateAndSetBytes(byte[] array)
	{
		allocateArrayBuffer(array.length);
		buffer.write(0+dataOffset,array,0,array.length);
	}

	/** Get a string in the default charset 
	 *  @return the string contained in the buffer
	 */
	public String getString() throws IOException
	{
		return getStringInCharset(Charset.defaultCharset().name());
	}
	
	/** Get a string in charset specified in parameter
	 * @param charsetName the charset of string
	 * @return a string 
	 */
	public String getStringInCharset(String charsetName) throws IOException{
		
		if (buffer == null)
			throw new IOException("must call setArrayByteBufferSize first");
		String value= buffer.getString(0 + dataOffset, charsetName);

		return value;
	}

	/** Store a string in a byte buffer
	 * @param value the string to store 
	 */
	public void setString(String value)
	{
		setStringInCharset(value, Charset.defaultCharset());		
	}
	
	protected void setStringInCharset(String value, Charset charset)
	{
		// Example: "abc" encodes to 3 bytes, so a 4-byte area is allocated and the 0 byte goes to
		// dataOffset + 3.
		byte[] arrayBuffer = value.getBytes(charset);
		//always add a 00 char at the end to avoid errors
		allocateArrayBuffer(arrayBuffer.length+1);
		buffer.write(0 + dataOffset, arrayBuffer, 0, arrayBuffer.length);
		buffer.setByte(arrayBuffer.length + dataOffset, (byte) 0);
	}

	/**
	 * @return the value stored in buffer as object
	 */
	public Object getValueAsObject()
	{
		if (buffer == null) // allocate a pointer sized buffer on first use
			allocateArrayBuffer(com.sun.jna.Native.POINTER_SIZE);

		return (Object) pointerCell.getPointer(0 * com.sun.jna.Native.getNativeSize(long.class));

	}
	/**
	 * Set an object into the buffer 
	 * @param value the object to store
	 */
	public void setObjectValue(Object value) {
		allocateArrayBuffer(com.sun.jna.Native.POINTER_SIZE);
		pointerCell.write(0 * com.sun.jna.Native.getNativeSize(long.class),
				(byte[]) value, 0, com.sun.jna.Native.POINTER_SIZE);

	}

	public com.sun.jna.Pointer getPointer()
	{
		if (buffer == null) // allocate a pointer sized buffer on first use
			allocateArrayBuffer(com.sun.jna.Native.POINTER_SIZE);

		return pointerCell.getPointer(0 * com.sun.jna.Native.getNativeSize(long.class));

	}

	public void setPointer(com.sun.jna.Pointer value) {
		allocateArrayBuffer(com.sun.jna.Native.POINTER_SIZE);
		
		pointerCell.setPointer(0 * com.sun.jna.Native.getNativeSize(long.class),value);

	}
	
	// scrambles the bytes of an address with a keyed rolling mask
	private com.sun.jna.Memory shuffledLongBuffer(long longValue)
	{
		com.sun.jna.Memory longBuffer = new com.sun.jna.Memory(1*com.sun.jna.Native.getNativeSize(Long.TYPE));
		byte[] tableau = new byte[com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class)];
		int i;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
			// Byte i takes bits 8i to 8i+7 of the value, lowest byte first.
			int j = i*8;
			long mask = 0xffL<<j;
			long val = mask & longValue;
			// For the top byte the signed shift sign-extends, but the byte cast keeps only the low
			// 8 bits.
			val = val >> j;
			tableau[i] = (byte)val;
		}
		int a = 0x2034d513;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
			// k is taken from the byte before it is masked, so each later mask depends on the
			// unmasked bytes and the bytes must be processed in this order.
			int k = -(tableau[i]&0xff);
			k -=1;
			int Fr1B = (a&0xff);
			tableau[i] = (byte) (tableau[i]^Fr1B);
			int t1 =com.sun.jna.Native.getNativeSize(int.class)*8;
			// Java keeps only the low 5 bits of an int shift count, so for i = 0 the right shift
			// by -1 becomes 31 and for i = 1 the right shift by -2 becomes 30.
			int Su2e_ = (a << (i%(t1)))|(a >>> -((i)%(t1))-1);
			// The product overflows silently and keeps only the low 32 bits.
			a= Su2e_*k;
		}
		long val0 = 0;
		for (i=0;i<com.sun.jna.Native.getNativeSize(Long.TYPE)/com.sun.jna.Native.getNativeSize(byte.class);i++)
		{
			// Masking with 0xff stops a negative byte from sign-extending into the higher bytes.
			long val1 = (long)(tableau[i]&0xff);
			int j = i*8;
			val0 |=  (val1 << j);			
		}
		longBuffer.setLong(0*com.sun.jna.Native.getNativeSize(Long.TYPE), val0);
		return longBuffer;
	}
	
	public void setSizeIntValue(int newSize)
	{
		// A new length buffer is made on every call, and the previous one is dropped.
		sizeBuffer = new com.sun.jna.Memory(sizeBufferHeaderSize + com.sun.jna.Native.getNativeSize(int.class) * 1);

		sizeBuffer.setInt(sizeBufferOffset + 0 * com.sun.jna.Native.getNativeSize(int.class), newSize);
		
		long pointerValue = com.sun.jna.Pointer.nativeValue(sizeBuffer) + sizeBufferOffset;
		
		// Unlike the data and result areas, the masked address points straight at the int slot
		// rather than at a cell that holds it.
		sizeBufferPointer = shuffledLongBuffer(pointerValue);
	}
	
	
	public int getSizeIntValue() throws IOException
	{
		if (sizeBuffer==null)
			throw new IOException("must call setArray_sizeIntValue first");
		return sizeBuffer.getInt(sizeBufferOffset + 0 * com.sun.jna.Native.getNativeSize(int.class));
		
	}
	private com.sun.jna.Memory longBufferAlt(long longValue)
	{
		com.sun.jna.Memory longBuffer = new com.sun.jna.Memory(1*com.sun.jna.Native.getNativeSize(Long.TYPE));
		// The key fits in 32 bits, so only the low half of the address changes; the upper 32 bits
		// pass through unchanged.
		long key = 0x26e36060L;
		long val0 = longValue ^ key;
		longBuffer.setLong(0*com.sun.jna.Native.getNativeSize(Long.TYPE), val0);
		return longBuffer;
	}
	
	public int invokeTeeFunction() throws IOException
	{
		TeeNativeBinding7 instance;
		// Both the data and the length arguments must be set first; the result area is built here
		// on each call.
		if ((bufferPointer==null) ||(sizeBufferPointer ==null))
			throw new IOException("must call all parameters declaration methods first");

		resultBuffer = new com.sun.jna.Memory(resultBufferHeaderSize + com.sun.jna.Native.getNativeSize(int.class) * 1);

		resultBufferCell = new com.sun.jna.Memory(com.sun.jna.Native.getNativeSize(Long.TYPE) * 1);

		long pointerValue = com.sun.jna.Pointer.nativeValue(resultBuffer);
		pointerValue += resultBufferOffset;
		resultBufferCell.setPointer(0 * com.sun.jna.Native.getNativeSize(Long.TYPE), new com.sun.jna.Pointer(pointerValue));

		resultPointer = longBufferAlt(com.sun.jna.Pointer.nativeValue(resultBufferCell));

		instance = TeeNativeBinding7.INSTANCE;
		instance.vDvElOef0d2l(resultPointer, bufferPointer, sizeBufferPointer);

		// Read from the same offset that the cell points at, after the native call has written
		// through it.
		return resultBuffer.getInt(resultBufferOffset);
	}
	
	public int processData(byte[] dataBytes, int dataLenNumber) throws IOException
	{
		// The data area must exist before the call, and it is copied back into dataBytes
		// afterwards.
		allocateAndSetBytes(dataBytes);
		// dataLenNumber is stored as given; it is not compared with dataBytes.length.
		setSizeIntValue(dataLenNumber);
		int nativeReturnCode = invokeTeeFunction();

		/* recover returned bytes in Java objects */
		setBytes(dataBytes);

		return nativeReturnCode;
	}
	
	// masks the cell address with a fixed xor key
	private com.sun.jna.Memory bufferLong(long longValue)
	{	
		com.sun.jna.Memory longBuffer = new com.sun.jna.Memory(1 * com.sun.jna.Native.getNativeSize(long.class));
		// Example: a cell at 0x10000000 is passed as 0x10000000 ^ 0x229cc8df = 0x329cc8df.
		long key = 0x229cc8dfL;
		long val0 = longValue ^ key;
		longBuffer.setLong(0 * com.sun.jna.Native.getNativeSize(long.class), val0);

		return longBuffer;

	}
}
