/*
 * Contract for forwarding device ports to local sockets and connecting through them. openForward
 * returns the local address to connect to. The get, put and remove methods keep forward records
 * keyed by socket name.
 */
package com.torlelin.device.android;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.Socket;

public interface PortForwarder extends Closeable {
	/**
	 * 
	 * @param localPort - can be ignored by providing -1
	 */
	InetSocketAddress openForward(int localPort, int remote, String serial);

	Socket connect(InetSocketAddress l, int timeout);

	@Override
	void close();

	void attachDevice(AndroidDevice device);

	void removeForward(String sock);

	PortMapping getForward(String sock);

	void putForward(String sock, PortMapping m);

}
