/*
 * Declares a checked exception that carries only a message and no error code.
 */
package com.welrotec.teecompatibility.bsa;

@SuppressWarnings("serial")
public class BsaFault extends Exception {

	public BsaFault (String message) {
		super (message);
	}
}
