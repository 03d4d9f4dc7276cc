package com.calnelio.tee.agentlibrary.nativeapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.charset.Charset;

public class CommandBuffer
{
	/**
	 * Matches the name of the library method called in invokeNative.
	 */
	public static String nativeEntryName = new String("sQTvpRWKLqfSv");

	// Offset for pCmd buffer
	private static int cmdPadding = 89;
	private static int cmdOffset = 74;
	// Offset for cmd size
	private static int cmdSizePadding = 133;
	private static int cmdSizeOffset = 98;
	// Offset for pResp buffer
	private static int respPadding = 97;
	private static int respOffset = 84;
	// Offset for rspSize
	private static int rspSizePadding = 113;
	private static int rspSizeOffset = 70;
	// Offset for return value
	private static int resultPadding = 125;
	private static int resultOffset = 82;

	private int cmdSize = 0;
	/**
	 * These fields keep each Memory reachable, because JNA frees a Memory's native block once the
	 * object is collected, and the native call reads through them.
	 */
	private Memory cmdBuffer = null;           // buffer for pCmd
	private Memory cmdPtrBuffer = null;        // buffer for pointer to cmdBuffer
	private Memory cmdEncodedPtr = null;       // encoded version of the cmdPtrBuffer
	private Memory cmdSizeBuffer = null;       // buffer for cmd size
	private Memory cmdSizeEncodedPtr = null;   // encoded version of the cmdSize

	private int respLength = 0;
	private Memory respBuffer = null;          // buffer for pResp
	private Memory respPtrBuffer = null;       // buffer for pointer to respBuffer
	private Memory respEncodedPtr = null;      // encoded version of the respPtrBuffer

	private int rspSizeLength = 0;
	private Memory rspSizeBuffer = null;       // buffer for rsp size
	private Memory rspSizePtrBuffer = null;    // buffer for pointer to rspSizeBuffer
	private Memory rspSizeEncodedPtr = null;   // encoded version of the rspSizePtrBuffer

	private Memory resultBuffer = null;        // buffer for return value
	private Memory resultPtrBuffer = null;     // buffer for pointer to resultBuffer
	private Memory resultEncodedPtr = null;    // encoded version of the resultPtrBuffer

	/**
	 * XORs with a key that fits in 32 bits, so only the low 32 bits of the address change and the
	 * high 32 bits pass through as they are.
	 */
	private Memory wrapCmdPointer(long ptrVal)
	{
		Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);

		long encodeKey = 0x5bd09255;
		buffer.setLong(0, ptrVal ^ encodeKey);

		return buffer;
	}

	/**
	 * Replaces all three command buffers, so any pointer taken from an earlier allocation no
	 * longer refers to the current data.
	 */
	public void allocCmdBuffer(int cmdSize)
	{
		this.cmdSize = cmdSize;
		cmdBuffer = new Memory(Native.getNativeSize(byte.class) * cmdSize + cmdPadding);
		cmdPtrBuffer = new Memory(Native.getNativeSize(long.class) * 1);
		// The slot points at the data start, not at the allocation start.
		cmdPtrBuffer.setPointer(0L, new Pointer(Pointer.nativeValue(cmdBuffer) + cmdOffset));
		// Encodes the address of the pointer slot, not of the data, so native code follows one
		// extra indirection.
		cmdEncodedPtr = wrapCmdPointer(Pointer.nativeValue(cmdPtrBuffer));
	}

	/**
	 * Only redirects the slot; the encoded pointer stays valid because it refers to the slot
	 * itself.
	 */
	public void setCmdAddress(long cmdAddress) throws IOException
	{
		if(cmdBuffer == null)
		{
			throw new IOException("must call setPCmdByteBufferSize first");
		}

		cmdPtrBuffer.setPointer(0L, new Pointer(cmdAddress));
	}

	public byte getCmdByte(int idx) throws IOException
	{
		if(cmdBuffer == null)
		{
			throw new IOException("must call setPCmdByteBufferSize first");
		}
		return cmdBuffer.getByte(idx + cmdOffset);
	}

	public void setCmdByte(int idx, byte b) throws IOException
	{
		if(cmdBuffer == null)
		{
			throw new IOException("must call setPCmdByteBufferSize first");
		}
		cmdBuffer.setByte(idx + cmdOffset, b);
	}

	public byte[] getCmdBytes() throws IOException
	{
		if(cmdBuffer == null)
		{
			throw new IOException("must call setPCmdByteBufferSize first");
		}
		byte[] ret = new byte[cmdSize];
		cmdBuffer.read(0 + cmdOffset, ret, 0, cmdSize);
		return ret;
	}

	/**
	 * numBytes is not checked against cmdSize, so reads can reach into the trailing padding.
	 */
	public byte[] readCmdBytes(int numBytes) throws IOException
	{
		if(cmdBuffer == null)
		{
			throw new IOException("must call setPCmdByteBufferSize first");
		}
		byte[] ret = new byte[numBytes];
		cmdBuffer.read(0 + cmdOffset, ret, 0, numBytes);
		return ret;
	}

	/**
	 * Copies native data into the given array, the reverse of resetCmdBytes.
	 */
	public void setCmdBytes(byte[] cmdBytes) throws IOException
	{
		if(cmdBuffer == null)
		{
			throw new IOException("must call setPCmdByteBufferSize first");
		}
		cmdBuffer.read(0 + cmdOffset, cmdBytes, 0, cmdBytes.length);
	}

	/**
	 * An empty array leaves a buffer of padding only and writes nothing.
	 */
	public void resetCmdBytes(byte[] cmdBytes)
	{
		allocCmdBuffer(cmdBytes.length);
		cmdBuffer.write(0 + cmdOffset, cmdBytes, 0, cmdBytes.length);
	}

	public String getCmdString() throws IOException
	{
		return readCmdString(Charset.defaultCharset().name());
	}

	public String readCmdString(String charsetName) throws IOException
	{
		if(cmdBuffer == null)
		{
			throw new IOException("must call setPCmdByteBufferSize first");
		}

		return cmdBuffer.getString(0 + cmdOffset, charsetName);
	}

	public void setCmdString(String cmd)
	{
		putCmdString(cmd, Charset.defaultCharset());
	}

	protected void putCmdString(String cmd, Charset charset)
	{
		byte[] data = cmd.getBytes(charset);
		// One extra byte for the NUL terminator that getString stops at; "ab" in UTF-8 gives a
		// 3-byte buffer.
		allocCmdBuffer(data.length + 1);
		cmdBuffer.write(0 + cmdOffset, data, 0, data.length);
		cmdBuffer.setByte(data.length + cmdOffset, (byte)0);
	}

	public Object getCmdObject()
	{
		if(cmdBuffer == null)
		{
			// Allocated on first use, so the returned slot then points at fresh, unset data.
			allocCmdBuffer(Native.POINTER_SIZE);
		}

		Object ret = cmdPtrBuffer.getPointer(0L);
		return ret;
	}

	public void setCmdObject(Object obj)
	{
		allocCmdBuffer(Native.POINTER_SIZE);
		// obj must be a byte[] of at least POINTER_SIZE bytes, otherwise the cast or the copy
		// throws; its bytes overwrite the slot set by allocCmdBuffer.
		cmdPtrBuffer.write(0L, (byte[])obj, 0, Native.POINTER_SIZE);
	}

	public Pointer getCmdPointer()
	{
		if(cmdBuffer == null)
		{
			allocCmdBuffer(Native.POINTER_SIZE);
		}

		Pointer ret = cmdPtrBuffer.getPointer(0L);
		return ret;
	}

	public void setCmdPointer(Pointer ptr)
	{
		allocCmdBuffer(Native.POINTER_SIZE);
		cmdPtrBuffer.setPointer(0L, ptr);
	}

	private Memory wrapCmdSizePointer(long ptrVal)
	{
		Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);

		long encodeKey = 0x665e09c9;
		buffer.setLong(0, ptrVal ^ encodeKey);

		return buffer;
	}

	public void allocCmdSize(int cmdSize)
	{
		cmdSizeBuffer = new Memory(Native.getNativeSize(int.class) * 1 + cmdSizePadding);
		cmdSizeBuffer.setInt(0 + cmdSizeOffset, cmdSize);
		// Unlike the other parameters, this encodes the address of the int itself, with no pointer
		// slot between.
		cmdSizeEncodedPtr = wrapCmdSizePointer(Pointer.nativeValue(cmdSizeBuffer) + cmdSizeOffset);
	}

	public int getCmdSize() throws IOException
	{
		if(cmdSizeBuffer == null)
		{
			throw new IOException("must call setCmdSizeIntValue first");
		}

		return cmdSizeBuffer.getInt(0 + cmdSizeOffset);
	}

	// Encodes the pointer value byte by byte with a rolling key that depends on the bytes themselves
	private Memory scrambleRespPointer(long ptrVal)
	{
		Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
		byte[] ptrBytes = new byte[Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)];
		for(int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++)
		{
			ptrBytes[i] = (byte)((ptrVal & (0x00ffL << (8 * i))) >> (8 * i));
		}

		int cipherKey = 0x62177248;
		for(int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++)
		{
			int ptrByte = 0x00ff & ptrBytes[i];
			// For a byte b in 0..255 this gives -(b + 1), from -256 to -1, so the multiplier below
			// is never zero.
			ptrByte = ~ptrByte;
			ptrBytes[i] ^= cipherKey & 0xff;

			// Left shift by i ORed with an unsigned right shift by 31 - i; at i = 0 this is key |
			// (key >>> 31).
			cipherKey = (cipherKey << (i % (8 * Native.getNativeSize(int.class)))) | (cipherKey >>> ((8 * Native.getNativeSize(int.class) - 1) - (i % (8 * Native.getNativeSize(int.class)))));

			cipherKey *= ptrByte;
		}

		long ret = 0;
		for(int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++)
		{
			ret |= ((long)(ptrBytes[i] & 0xff)) << (8 * i);
		}

		buffer.setLong(0, ret);
		return buffer;
	}

	public void allocRespBuffer(int respSize)
	{
		respLength = respSize;
		respBuffer = new Memory(Native.getNativeSize(byte.class) * respSize + respPadding);
		respPtrBuffer = new Memory(Native.getNativeSize(long.class) * 1);
		respPtrBuffer.setPointer(0L, new Pointer(Pointer.nativeValue(respBuffer) + respOffset));
		respEncodedPtr = scrambleRespPointer(Pointer.nativeValue(respPtrBuffer));
	}

	public void setRespAddress(long respAddress) throws IOException
	{
		if(respBuffer == null)
		{
			throw new IOException("must call setPRespByteBufferSize first");
		}

		respPtrBuffer.setPointer(0L, new Pointer(respAddress));
	}

	public byte getRespByte(int idx) throws IOException
	{
		if(respBuffer == null)
		{
			throw new IOException("must call setPRespByteBufferSize first");
		}
		return respBuffer.getByte(idx + respOffset);
	}

	public void setRespByte(int idx, byte b) throws IOException
	{
		if(respBuffer == null)
		{
			throw new IOException("must call setPRespByteBufferSize first");
		}
		respBuffer.setByte(idx + respOffset, b);
	}

	public byte[] getRespBytes() throws IOException
	{
		if(respBuffer == null)
		{
			throw new IOException("must call setPRespByteBufferSize first");
		}
		byte[] ret = new byte[respLength];
		respBuffer.read(0 + respOffset, ret, 0, respLength);
		return ret;
	}

	public byte[] readRespBytes(int numBytes) throws IOException
	{
		if(respBuffer == null)
		{
			throw new IOException("must call setPRespByteBufferSize first");
		}
		byte[] ret = new byte[numBytes];
		respBuffer.read(0 + respOffset, ret, 0, numBytes);
		return ret;
	}

	public void setRespBytes(byte[] respBytes) throws IOException
	{
		if(respBuffer == null)
		{
			throw new IOException("must call setPRespByteBufferSize first");
		}
		respBuffer.read(0 + respOffset, respBytes, 0, respBytes.length);
	}

	public void resetRespBytes(byte[] respBytes)
	{
		allocRespBuffer(respBytes.length);
		respBuffer.write(0 + respOffset, respBytes, 0, respBytes.length);
	}

	public String getRespString() throws IOException
	{
		return readRespString(Charset.defaultCharset().name());
	}

	public String readRespString(String charsetName) throws IOException
	{
		if(respBuffer == null)
		{
			throw new IOException("must call setPRespByteBufferSize first");
		}

		return respBuffer.getString(0 + respOffset, charsetName);
	}

	public void setRespString(String resp)
	{
		putRespString(resp, Charset.defaultCharset());
	}

	protected void putRespString(String resp, Charset charset)
	{
		byte[] data = resp.getBytes(charset);
		allocRespBuffer(data.length + 1);
		respBuffer.write(0 + respOffset, data, 0, data.length);
		respBuffer.setByte(data.length + respOffset, (byte)0);
	}

	public Object getRespObject()
	{
		if(respBuffer == null)
		{
			allocRespBuffer(Native.POINTER_SIZE);
		}

		Object ret = respPtrBuffer.getPointer(0L);
		return ret;
	}

	public void setRespObject(Object obj)
	{
		allocRespBuffer(Native.POINTER_SIZE);
		respPtrBuffer.write(0L, (byte[])obj, 0, Native.POINTER_SIZE);
	}

	public Pointer getRespPointer()
	{
		if(respBuffer == null)
		{
			allocRespBuffer(Native.POINTER_SIZE);
		}

		Pointer ret = respPtrBuffer.getPointer(0L);
		return ret;
	}

	public void setRespPointer(Pointer ptr)
	{
		allocRespBuffer(Native.POINTER_SIZE);
		respPtrBuffer.setPointer(0L, ptr);
	}

	private Memory wrapRspSizePointer(long ptrVal)
	{
		Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);

		long encodeKey = 0x77ea0cc1;
		buffer.setLong(0, ptrVal ^ encodeKey);

		return buffer;
	}

	/**
	 * rspSizeSize counts ints, so the data area is 4 bytes per entry.
	 */
	public void allocRspSizeInt(int rspSizeSize)
	{
		rspSizeLength = rspSizeSize;
		rspSizeBuffer = new Memory(Native.getNativeSize(int.class) * rspSizeSize + rspSizePadding);
		rspSizePtrBuffer = new Memory(Native.getNativeSize(long.class) * 1);
		rspSizePtrBuffer.setPointer(0L, new Pointer(Pointer.nativeValue(rspSizeBuffer) + rspSizeOffset));
		rspSizeEncodedPtr = wrapRspSizePointer(Pointer.nativeValue(rspSizePtrBuffer));
	}

	public void setRspSizeAddress(long address) throws IOException
	{
		if(rspSizeBuffer == null)
		{
			throw new IOException("must call setPRspSizeIntBufferSize first");
		}

		rspSizePtrBuffer.setPointer(0L, new Pointer(address));
	}

	/**
	 * idx is a byte offset, so the second int is at idx 4.
	 */
	public int getRspSizeAt(int idx) throws IOException
	{
		if(rspSizeBuffer == null)
		{
			throw new IOException("must call setPRspSizeIntBufferSize first");
		}
		return rspSizeBuffer.getInt(idx + rspSizeOffset);
	}

	public void setRspSizeAt(int idx, int rspSize) throws IOException
	{
		if(rspSizeBuffer == null)
		{
			throw new IOException("must call setPRspSizeIntBufferSize first");
		}
		rspSizeBuffer.setInt(idx + rspSizeOffset, rspSize);
	}

	public int[] getRspSizes() throws IOException
	{
		if(rspSizeBuffer == null)
		{
			throw new IOException("must call setPRspSizeIntBufferSize first");
		}
		int[] ret = new int[rspSizeLength];
		rspSizeBuffer.read(0 + rspSizeOffset, ret, 0, rspSizeLength);
		return ret;
	}

	public int[] readRspSizes(int numSizes) throws IOException
	{
		if(rspSizeBuffer == null)
		{
			throw new IOException("must call setPRspSizeIntBufferSize first");
		}
		int[] ret = new int[numSizes];
		rspSizeBuffer.read(0 + rspSizeOffset, ret, 0, numSizes);
		return ret;
	}

	public void setRspSizes(int[] rspSizes) throws IOException
	{
		if(rspSizeBuffer == null)
		{
			throw new IOException("must call setPRspSizeIntBufferSize first");
		}

		rspSizeBuffer.read(0 + rspSizeOffset, rspSizes, 0, rspSizes.length);
	}

	public void resetRspSizes(int[] rspSizes)
	{
		allocRspSizeInt(rspSizes.length);
		rspSizeBuffer.write(0 + rspSizeOffset, rspSizes, 0, rspSizes.length);
	}

	// Encodes the pointer value byte by byte with a rolling key that depends on the bytes themselves
	private Memory scrambleResultPointer(long ptrVal)
	{
		Memory buffer = new Memory(Native.getNativeSize(long.class) * 1);
		byte[] ptrBytes = new byte[Native.getNativeSize(long.class) / Native.getNativeSize(byte.class)];
		for(int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++)
		{
			ptrBytes[i] = (byte)((ptrVal & (0x00ffL << (8 * i))) >> (8 * i));
		}

		int cipherKey = 0x601729d6;
		for(int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++)
		{
			int ptrByte = 0x00ff & ptrBytes[i];
			ptrByte = ~ptrByte;
			ptrBytes[i] ^= cipherKey & 0xff;

			cipherKey = (cipherKey << (i % (8 * Native.getNativeSize(int.class)))) | (cipherKey >>> ((8 * Native.getNativeSize(int.class) - 1) - (i % (8 * Native.getNativeSize(int.class)))));

			cipherKey *= ptrByte;
		}

		long ret = 0;
		for(int i = 0; i < Native.getNativeSize(long.class) / Native.getNativeSize(byte.class); i++)
		{
			ret |= ((long)(ptrBytes[i] & 0xff)) << (8 * i);
		}

		buffer.setLong(0, ret);
		return buffer;
	}

	/**
	 * Each call allocates a new result block, so a result from an earlier call is not kept.
	 */
	public int invokeNative() throws IOException
	{
		// cmdSize is checked like the others, although allocCmdSize is the only method that sets
		// it.
		if(cmdEncodedPtr == null || cmdSizeEncodedPtr == null || respEncodedPtr == null || rspSizeEncodedPtr == null)
		{
			throw new IOException("must call all parameters declaration methods first");
		}

		resultBuffer = new Memory(Native.getNativeSize(int.class) * 1 + resultPadding);
		resultPtrBuffer = new Memory(Native.getNativeSize(long.class) * 1);
		resultPtrBuffer.setPointer(0L, new Pointer(Pointer.nativeValue(resultBuffer) + resultOffset));
		resultEncodedPtr = scrambleResultPointer(Pointer.nativeValue(resultPtrBuffer));

		TeeNativeBinding5.INSTANCE.sQTvpRWKLqfSv(resultEncodedPtr, cmdEncodedPtr, cmdSizeEncodedPtr, respEncodedPtr, rspSizeEncodedPtr);

		// Reads from the same offset the encoded pointer addresses.
		int ret = resultBuffer.getInt(resultOffset);
		return ret;
	}

	/**
	 * The array lengths decide the buffer sizes; cmdSize is passed separately and not checked
	 * against cmd.length.
	 */
	public int executeCommand(byte[] cmd, int cmdSize, byte[] resp, int[] rspSizes) throws IOException
	{
		resetCmdBytes(cmd);
		allocCmdSize(cmdSize);
		resetRespBytes(resp);
		resetRspSizes(rspSizes);

		int ret = invokeNative();

		// After the call, cmd, resp and rspSizes are overwritten in place with whatever the native
		// side left in the buffers.
		setCmdBytes(cmd);
		setRespBytes(resp);
		setRspSizes(rspSizes);

		return ret;
	}
}
