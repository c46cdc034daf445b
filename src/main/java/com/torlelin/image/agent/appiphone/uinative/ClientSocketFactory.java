/*
 * Hands the HTTP client the one socket already held by a UsbHttpClient, so requests go over that
 * socket instead of new connections.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.params.HttpParams;

public final class ClientSocketFactory implements SchemeSocketFactory {
	private UsbHttpClient client;
	
	public ClientSocketFactory(UsbHttpClient client) {
		this.client = client;
	}

	@Override
	public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpParams params) {
		return socket;
	}

	@Override
	public Socket createSocket(HttpParams params) {
		return client.socket;
	}

	@Override
	public boolean isSecure(Socket socket) {
		return false;
	}

}
