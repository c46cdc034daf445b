/*
 * Task that reports whether a TCP connection to the address succeeds within 5000 ms without any
 * proxy; every failure gives false, and the socket is closed afterward.
 */
package com.torlelin.device;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.concurrent.Callable;

class PortReachabilityCheck implements Callable<Boolean> {
	InetSocketAddress address = null;

	public PortReachabilityCheck(InetSocketAddress address) {
		this.address = address;
	}

	@Override
	public Boolean call() {
		Socket socket = new Socket(Proxy.NO_PROXY);
		try {
			socket.connect(address, 5000);
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception ex) {
			}
		}
	}
}
