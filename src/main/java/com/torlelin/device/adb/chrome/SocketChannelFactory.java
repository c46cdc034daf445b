package com.torlelin.device.adb.chrome;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Opens the connections to a browser's debug port, directly or through an agent's forwarder.
 */
public interface SocketChannelFactory {

	void connect(SocketChannel channel, String host, int port) throws IOException;

	void connectSocket(Socket socket, InetAddress address, int port, InetAddress localAddress, int localPort,
			int timeout) throws IOException;

	void connectSocket(Socket socket, InetAddress address, int port, int timeout) throws IOException;
}
