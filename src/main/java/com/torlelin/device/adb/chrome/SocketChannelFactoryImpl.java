package com.torlelin.device.adb.chrome;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Connects straight to the host and port asked for.
 */
public class SocketChannelFactoryImpl implements SocketChannelFactory {

	@Override
	public void connect(SocketChannel channel, String host, int port) throws IOException {
		channel.connect(new InetSocketAddress(host, port));
	}

	@Override
	public void connectSocket(Socket socket, InetAddress address, int port, InetAddress localAddress, int localPort,
			int timeout) throws IOException {
		socket.bind(new InetSocketAddress(localAddress, localPort));
		connectSocket(socket, address, port, timeout);
	}

	@Override
	public void connectSocket(Socket socket, InetAddress address, int port, int timeout) throws IOException {
		socket.connect(new InetSocketAddress(address, port), timeout);
	}
}
