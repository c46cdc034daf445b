/*
 * Holds a connection state from ErrorCode and an optional token;
 * CloudDeviceManager.checkConnection puts the server version in the token.
 */
package com.torlelin.image.agent.cloud2;

public final class ServerSession {
	public int state = ErrorCode.INITIAL;
	public String token;

	public ServerSession(int state) {
		this(state, null);
	}

	public ServerSession(int state, String token) {
		this.state = state;
		this.token = token;
	}

	public final boolean isConnected() {
		return state == ErrorCode.CONNECTED;
	}
}
