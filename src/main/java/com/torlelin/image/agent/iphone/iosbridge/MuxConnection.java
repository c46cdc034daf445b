/*
 * Keeps one control connection to a host's mobile-device mux service and turns its device
 * notifications into device registry updates. connectSocket opens the socket and wraps it in a
 * fresh MuxProtocolHandler. When the host is local on Unix, it connects through the
 * /var/run/usbmuxd domain socket. init then starts a MuxListenerThread, which sends the listen
 * request, passes each message to handleMessage and calls connectSocket again after failures. The
 * closed and listening flags are shared with that thread, and close marks this host's devices
 * disconnected.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.device.ConnectionListener;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.RemoteDeviceManager;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.utils.OsUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class MuxConnection extends BridgeEndpoint {

	static Logger _log = Logger.getLogger(MuxConnection.class);
	private Thread listenerThread;
	Boolean	listening			= false;
	volatile boolean	closed	= false;

	public MuxConnection() throws MuxProtocolException {
		super();
		init();
	}

	public MuxConnection(String aHost, int aPort, SocketFactory aFactory) throws MuxProtocolException {
		super(aHost, aPort, aFactory);
		init();
	}

	/**
	 * Connect before starting the thread, so the listener finds a socket and handler already in
	 * place when it sends its listen request.
	 */
	private void init() throws MuxProtocolException {
		connectSocket();
		if (listening) {
			throw new MuxProtocolException("MuxConnection is allready listenning.");
		}

		listenerThread = new MuxListenerThread(this, "MuxListenning " + host + ":" + port);
		listenerThread.start();
	}

	/**
	 * Any failure, checked IOExceptions included, leaves through rethrow without being declared,
	 * so the listener thread can still tell I/O errors apart and retry them.
	 */
	final void connectSocket() {
		try {
			_log.info("Initializing connection to Apple Mobile Device service");
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {}
			}

			socket = new Socket();

			if (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase("127.0.0.1")) {
				if (OsUtils.isUnix()) {
					File socketPath = new File("/var/run/usbmuxd");
					socket = AFUNIXSocket.newInstance();
					socket.connect(new AFUNIXSocketAddress(socketPath), 10000);
				} else {
					socket.connect(new InetSocketAddress(host, port), 10000);
				}
			} else {
				// For remote hosts, a supplied factory connects to defaultBridgePort; otherwise
				// the port comes from the agent registered under host:port.
				if (socketFactory != null) {
					socket = socketFactory.createSocket(host, defaultBridgePort);
				} else {
					RemoteDeviceManager rdm = RemoteDeviceManager.getInstance();
					AgentConnection agent = rdm.getAgent(host + ":" + port);
					int aDefaultBridgePort = agent.service.getIosPort();
					socket.connect(new InetSocketAddress(host, aDefaultBridgePort), 10000);
				}
			}

			// A new handler is made for each socket, so the message tag starts again at 1 after
			// each reconnect.
			connection = new MuxProtocolHandler(socket);

			// Set to 0 so reads will block until a listenNotification is received
			socket.setSoTimeout(0);
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Marks all known devices of this host as disconnected
	 */
	final void removeHostDevices() {

		IosDeviceManager dm = IosDeviceManager.getInstance();
		List<DeviceBridge> deviceCopy = dm.devices;
		// Devices are matched by their full host:port address, so devices reached through another
		// port of the same host stay connected.
		String hostAndPort = host + ":" + port;
		for (DeviceBridge device : deviceCopy) {
			if (hostAndPort.equals(device.getAddress())) {
				IosDeviceManager.getInstance().markDeviceDisconnected(device.deviceID, host, port);
			}
		}
	}

	@Override
	public final void close() {
		// Set first, so that when the listener thread's read fails it returns instead of
		// reconnecting.
		closed = true;
		super.close();
		if (listenerThread != null) {
			listenerThread.interrupt();
		}

		_log.info("Closing iOS devices listener for " + getHost());

		removeHostDevices();
	}

	void handleMessage(Map message) {
		if (message.get("messageType").equals(connection.attachedType)) {

			DeviceBridge newDevice = (DeviceBridge) message.get("USBMuxDevice");
			newDevice.setAddress(host, port);
			IosDeviceManager dm = IosDeviceManager.getInstance();

			Boolean found = false;
			for (DeviceBridge device : dm.devices) {
				if (device.serialNumber.equalsIgnoreCase(newDevice.serialNumber)) {
					// update existing device address info.
					found = true;
					String address = newDevice.getAddress();
					if (address.isEmpty()) {
						device.setAddress(null, 0);
					} else {
						String[] split = address.split(":");
						String host = split[0];
						int port = Integer.parseInt(split[1]);
						device.setAddress(host, port);
					}

					device.deviceID = newDevice.deviceID;
					newDevice = device;
					break;
				}
			}

			newDevice.connected = true;
			if (!found) {
				IosDeviceManager.getInstance().devices.add(newDevice);
			}

			dm._log.debug("Notification device connect: " + newDevice.serialNumber);
			Iterator iterator = DeviceRegistry.adbListeners.iterator();
			while (iterator.hasNext()) {
				dm._log.debug("Notify on iOS device connect");
				((ConnectionListener) iterator.next()).onConnected(newDevice);
			}

			DeviceRegistry.getInstance().onConnected(newDevice);
		}
		else if (message.get("messageType").equals(connection.detachedType)) {
			IosDeviceManager.getInstance().markDeviceDisconnected(
					(Integer) message.get("DeviceId"), host, port);
		}
	}

	// Rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
