/*
 * Shared state for one tunnel: its name, socket source, current accepted and device sockets, and a
 * volatile stop flag the server thread polls.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.net.Socket;

public final class TunnelSession {

	Socket				clientSocket;
	Socket				serverSocket;
	int					waitCount	= 0;
	Thread				thread		= null;
	String				name		= null;
	public volatile boolean		stop		= false;
	IosBridge socketSource;

	public TunnelSession(String name, IosBridge socketSource) {
		this.name = name;
		this.socketSource = socketSource;
	}
}
