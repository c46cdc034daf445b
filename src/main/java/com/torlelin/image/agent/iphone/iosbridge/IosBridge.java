/*
 * Opens a tunnel to one port on one iOS device through the device multiplexing service.
 * Construction calls connect at once. connect opens a socket to the service and wraps it in a
 * MuxProtocolHandler. It then resolves the device id from the serial number, sends a connect
 * request for the device port and waits for the reply. close shuts the socket and stops any
 * attached TunnelSession. Checked exceptions leave connect undeclared through sneakyThrow.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.image.agent.cloud.CloudDevice;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.StateConstants;
import com.torlelin.utils.OsUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class IosBridge extends BridgeEndpoint {

	private Logger _log = Logger.getLogger(IosBridge.class);

	PortType portType = null;
	TunnelSession bridgeServer = null;

	private String serialNumber = null;
	
	/**
	 * Port on the device that the connect request asks for; -1 until init runs.
	 */
	private long localPort = -1;

	public IosBridge(String serialNumber, PortType portType, String host, int port, SocketFactory socketFactory) {
		super(host, port, socketFactory);
		// This constructor takes the device port from the PortType. The other takes it as an
		// argument and uses the default bridge address.
		init(serialNumber, portType,portType.port);
	}
	
	public IosBridge(String serialNumber, PortType portType, int port) {
		super();
		init(serialNumber, portType, port);
	}
	
	
	private void init(String serialNumber, PortType portType, int port) {
		this.serialNumber = serialNumber;
		this.portType = portType;
		this.localPort = port;
		
		this.connect();
	}

	
	public final void connect() {
		try {
			try {
				// Any earlier socket is closed first, so calling connect again replaces the
				// connection; errors from that close are ignored.
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
			try {
				socket = new Socket();
				
				// On macOS with a loopback host, the service is reached through the
				// /var/run/usbmuxd Unix domain socket, wrapped as a Socket. Otherwise a supplied
				// factory connects to host at defaultBridgePort. Without one, a plain TCP socket
				// connects to host and port with a 30000 ms timeout.
				if(OsUtils.isMac() && (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1"))){
					File socketFile = new File("/var/run/usbmuxd");
					socket = new UnixSocketAdapter(AFUNIXSocket.newInstance(), portType.name());
					socket.connect(new AFUNIXSocketAddress(socketFile), 30000);
				} else if (socketFactory != null) {
					socket = socketFactory.createSocket(host, defaultBridgePort);
					
				} else {	
					socket.connect(new InetSocketAddress(host, port), 30000);
				}
			} catch (IOException e1) {
				throw new IOException(
						"Failed to connect a socket to Apple Mobile Device Service (AMDS). \n"
								+ "Please verify iTunes is properly installed on your machine, and AMDS is running, \n"
								+ "or try to stop and restart the service.", e1);
			}
			connection = new MuxProtocolHandler(socket);
			
			// Stays -1 if the cloud lookup fails or the serial is unknown locally; the request is
			// still sent with it.
			int deviceId = -1;

			// a remote agent in cloud mode gets the device id from the cloud server
			if(!(host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1"))
					&& CloudDevice.CLOUD_MODE == StateConstants.CLOUD_SERVER) {
				try {
					deviceId = CloudServerManager.resolveIosDeviceId(host, port, serialNumber, socketFactory);
				} catch (Exception e) {
					_log.error("Cannot get ios device id from cloud server", e);
				}
			} else {
	    		deviceId = IosDeviceManager.getInstance().getDeviceIdBySerial(serialNumber);				
			}
			
			//make sure the connection is closed even if we fail
			try {
				connection.sendConnectRequest(deviceId, localPort, connection.socket);
				connection.readWithTimeout(5000);
			} catch (Throwable t) {
				// close also stops any TunnelSession before the original throwable is rethrown.
				close();
				throw t;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public final void close() {
		try {
            socket.close();
            
            if (bridgeServer == null) {
                return;
            }
            bridgeServer.stop = true;
            if (bridgeServer.thread != null) {
                (bridgeServer.thread).interrupt();
            }
            try {
                (bridgeServer.serverSocket).close();
            } catch (final Exception ex) {
            }
            try {
                (bridgeServer.clientSocket).close();
            } catch (final Exception ex2) {
            	
    		}
		} catch (IOException e) {
			_log.warn("Exception during bridge close", e);
		}
    }

	public final Socket getSocket() {
		return socket;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The declared RuntimeException return lets callers write throw sneakyThrow(t). The cast
		// is erased, so the original throwable is thrown unchanged.
		throw (T) thrown;
	}
	
}
