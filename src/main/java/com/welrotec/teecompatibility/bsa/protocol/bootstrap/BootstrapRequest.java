/*
 * Holds the two parts of a bootstrap request that BootstrapManager cuts from the native output: 96
 * encrypted bytes and a 32-byte MAC.
 */
package com.welrotec.teecompatibility.bsa.protocol.bootstrap;

public class BootstrapRequest {

	private byte[] encrypted;
	private byte[] mac;

	public byte[] getEncrypted() {
		return encrypted;
	}

	public void setEncrypted(byte[] encrypted) {
		this.encrypted = encrypted;
	}

	public byte[] getMac() {
		return mac;
	}

	public void setMac(byte[] mac) {
		this.mac = mac;
	}

}
