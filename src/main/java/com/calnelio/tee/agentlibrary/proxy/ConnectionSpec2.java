package com.calnelio.tee.agentlibrary.proxy;

/**
 * This class keeps the input connection parameters required to connect with the
 * servers.
 *
 */
public final class ConnectionSpec2 {

	private final String token;

	private final String host;

	private final int port;

	/**
	 * Builds an instance of this data holder.
	 *
	 */
	public ConnectionSpec2(final String host, final String token, final int port) {
		// Values are stored as given, with no null, empty or port-range check here.
		this.token = token;
		this.host = host;
		this.port = port;
	}

	public String getToken() {
		return token;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
