package com.torlelin.device.ios;

import java.net.Socket;

/**
 * ValeriaScreenSupplier connects through this in start() and closes it in close().
 */
public interface ValeriaConnection {

	/**
	 * Opens connection to Valeria
	 * @param destination - host
	 * @param port - port
	 */
	 void connect(String destination, int port);

	 Socket openSocket(String host, int port);
	 String getResponse();

	 void close();
}
