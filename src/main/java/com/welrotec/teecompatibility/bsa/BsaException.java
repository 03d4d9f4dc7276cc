/*
 * Passes a message, a numeric error code and an optional cause to CmpException; this is the error
 * type the bootstrap code throws.
 */
package com.welrotec.teecompatibility.bsa;

import com.calnelio.tee.agentlibrary.CmpException;

@SuppressWarnings("serial")
public class BsaException extends CmpException
{
	public BsaException(String message, int errorCode, Throwable cause)
	{
		super(message, errorCode, cause);
	}
	
	public BsaException(String message, int errorCode)
	{
		super(message, errorCode);
	}
}
