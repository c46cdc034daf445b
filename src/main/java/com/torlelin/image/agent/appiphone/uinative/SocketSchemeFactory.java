/*
 * Socket factory for HttpClient's scheme registry that opens nothing itself: createSocket returns
 * the owner's existing socket, and connectSocket hands back the socket it was given, ignoring
 * addresses and params.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.params.HttpParams;

public class SocketSchemeFactory implements SchemeSocketFactory {
	
	/**
	 * The client whose socket field supplies the connection.
	 */
	final SocketHttpClient owner;
	
	public SocketSchemeFactory(SocketHttpClient owner) {
		this.owner = owner;
	}

	@Override
	public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpParams params) {
		return socket;
	}

	@Override
	public Socket createSocket(HttpParams params) {
		return owner.socket;
	}

	@Override
	public boolean isSecure(Socket socket) {
		// Plain, unencrypted connection.
		return false;
	}

}
