/*
 * Plain holder for a nonce, an encryption key and a MAC key as byte arrays. The setters keep the
 * given array references, the getters return them as stored, and each field is null until set.
 */
package com.welrotec.teecompatibility.bsa.protocol.bootstrap;

public class BootstrapReqParams {
	private static final String TAG = "BootstrapReqParams";
	byte[] nonce;
	byte[] encKey;
	byte[] macKey;

	public byte[] getEncKey() {
		return encKey;
	}

	public void setEncKey(byte[] encKey) {
		this.encKey = encKey;
	}

	public byte[] getMacKey() {
		return macKey;
	}

	public void setMacKey(byte[] macKey) {
		this.macKey = macKey;
	}

	public byte[] getNonce() {
		return nonce;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}
}
