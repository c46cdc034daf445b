/*
 * Reports whether a TCP connection to the address can be opened directly, without any configured
 * proxy, within 5000 ms.
 */
package com.torlelin.device;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.concurrent.Callable;

class SocketReachabilityCheck implements Callable<Boolean> {

	InetSocketAddress address = null;

	public SocketReachabilityCheck(InetSocketAddress address) {
		this.address = address;
	}

	public Boolean call() {
		Socket testConnectionSocket = new Socket(Proxy.NO_PROXY);;
		try {
			testConnectionSocket.connect(address, 5000);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// The socket is closed on every path, and errors from closing are ignored.
			try {
				testConnectionSocket.close();
			} catch (Exception e) {}
		}
	}
};
