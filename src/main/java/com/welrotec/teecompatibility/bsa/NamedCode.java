/*
 * Pairs a name with an integer code in an immutable value object that exposes only getters.
 */
package com.welrotec.teecompatibility.bsa;

public final class NamedCode {

	private final String name;
  	private final int    code;

  	public NamedCode(String name, int code) {
    	this.name = name;
    	this.code = code;
	}

  	public String getName() {
    	return this.name;
  	}

  	public int getCode() {
    	return this.code;
  	}
}
