/*
 * Mutable holder for a session key, an encryption key and a MAC key as byte arrays, each null
 * until its setter is called; BootstrapManager.bootstrap declares it as its return type.
 */
package com.welrotec.teecompatibility.bsa.protocol.bootstrap;

public class KeyMaterial {

	byte[] sessionKey;
	byte[] encKey;
	byte[] macKey;

	public byte[] getEncKey() {
		return encKey;
	}

	public void setEncKey(byte[] encKey) {
		this.encKey = encKey;
	}

	public byte[] getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
	}

	public byte[] getMacKey() {
		return macKey;
	}

	public void setMacKey(byte[] macKey) {
		this.macKey = macKey;
	}
}
