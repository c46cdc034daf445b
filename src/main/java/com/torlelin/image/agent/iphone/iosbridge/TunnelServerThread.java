/*
 * Serves one tunnel. It accepts a local connection, gets a socket to the device from the tunnel's
 * socket source, and copies data both ways with two SocketTunnelReader threads until both finish.
 * It then closes both sockets and waits for the next connection, looping until the tunnel's stop
 * flag is set.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

final class TunnelServerThread extends Thread {
	private ServerSocket	listenSocket;
	private TunnelSession	tunnel;

	TunnelServerThread(TunnelSession aTunnel, String name, ServerSocket ssock) {
		super(name);
		tunnel = aTunnel;
		listenSocket = ssock;
	}

	@Override
	public final void run() {

		while (!tunnel.stop) {

			try {
				System.out.println(tunnel.name + " tunnel server wait on " + tunnel.waitCount);
				tunnel.serverSocket = listenSocket.accept();
				// A stop set while the thread was blocked in accept is seen here, and the finally
				// block still closes the accepted socket.
				if (!tunnel.stop) {
					System.out.println(tunnel.name + " tunnel server accepted");
					tunnel.clientSocket = tunnel.socketSource.getSocket();

					if ((null == tunnel.clientSocket) || (!tunnel.clientSocket.isConnected())) {
						tunnel.clientSocket = tunnel.socketSource.getSocket();
					}
					InputStream fromDeviceStream;
					OutputStream fromDeviceTo;
					// If the device socket's streams cannot be obtained, the source reconnects and
					// a fresh socket is taken once; a second failure ends this connection.
					try {
						fromDeviceStream = tunnel.clientSocket.getInputStream();
						fromDeviceTo = tunnel.clientSocket.getOutputStream();
					} catch (Exception e) {
						// At this point the socket is unstable. Try a reset.

						tunnel.socketSource.connect();
						tunnel.clientSocket = tunnel.socketSource.getSocket();
						fromDeviceStream = tunnel.clientSocket.getInputStream();
						fromDeviceTo = tunnel.clientSocket.getOutputStream();
					}

					InputStream toDeviceFrom = tunnel.serverSocket.getInputStream();
					OutputStream toDeviceTo = tunnel.serverSocket.getOutputStream();
					SocketTunnelReader s1r, s2r;
					s1r = new SocketTunnelReader(fromDeviceStream, toDeviceTo, false, tunnel.name);
					s2r = new SocketTunnelReader(toDeviceFrom, fromDeviceTo, true, tunnel.name);
					s1r.start();
					s2r.start();
					s1r.join();
					s2r.join();
					tunnel.clientSocket.close();
				}
				else {
					return;
				}
			}
			catch (Exception e) {
				// An error ends only the current connection; the loop goes on to the next accept.
				e.printStackTrace();
			}
			finally {
				closeQuietly(tunnel.serverSocket);
				closeQuietly(tunnel.clientSocket);
			}
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
