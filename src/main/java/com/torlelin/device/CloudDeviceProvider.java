/*
 * Exposes the Android devices held by a remote agent. The constructor builds the agent service
 * client and calls connect, which opens an event socket, reads a 4-byte header, and starts a
 * thread that turns each serialized connection message into a notification to AdbBridgeManager.
 * The same header bytes then identify this client when listener ids are registered or removed on
 * the agent. The shared stopped flag and eventSocket let terminate end the listener thread from
 * another thread.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.DeviceConnectionMessage;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.android.AndroidDevice;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Device provider backed by a remote agent. Connect and disconnect events arrive on a separate
 * socket and are forwarded to AdbBridgeManager's listeners.
 */
public class CloudDeviceProvider implements DeviceProvider {
	
	private final AndroidDevicesService agentService;
	private final String host;
	private final int port;
	private final boolean secure;
	private static Logger _log = Logger.getLogger(CloudDeviceProvider.class);
	private final AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Filled once by connect from the first four bytes of the event socket; addListener,
	 * removeListener and disconnectAgent pass it to the agent, so they rely on connect having read
	 * it.
	 */
	private byte[] headerBytes = new byte[4];
	/**
	 * Ids registered through addListener, kept so disconnectAgent can unregister each one from the
	 * agent.
	 */
	private Set<String> listeners = new HashSet<>();
	/**
	 * Volatile because connect assigns it while terminate and the listener thread may close it.
	 */
	private volatile Socket eventSocket;


	public CloudDeviceProvider(String host, int port, boolean secure) {
		this.host = host;
		this.port = port;
		this.secure = secure;
		agentService = AgentManagementClientFactory.createAndroidService(host, port, 60000, secure);
		// The result of connect is not kept, so a failed event connection still leaves the
		// provider usable for device queries, only without events.
		connect();
	}

	@Override
	public void terminate() {
		// Setting stopped before closing the socket makes the header read loop in connect and the
		// listener loop exit at their next check.
		stopped.set(true);
		disconnectAgent(host, port);
		closeEventSocket();
	}

	private void closeEventSocket() {
		Socket s = eventSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				_log.warn("Failed to close android device service connection", e);
			}
		}
	}

	@Override
	public void disconnectBridge() {
		//noop
	}

	@Override
	public AndroidDevice[] getDevices() {
		String[] devicesList = agentService.getAllAndroidDevices();
		AndroidDevice[] devices = new AndroidDevice[devicesList.length];
		for (int i = 0; i < devicesList.length ; i++) {
			devices[i] = new RemoteAndroidDevice(host, port, "", secure, devicesList[i]);
		}
		return devices;
	}

	@Override
	public boolean hasInitialDeviceList() {
		return true;
	}

	@Override
	public boolean isConnected() {
		return agentService.isAdbConnected();
	}

	@Override
	public String getHost() {
		return host;
	}

	public void disconnectAgent(String host, int port) {
		try {
			_log.info("Disconnect Android Device Manager from agent: " + host + ":" + port);
			listeners.forEach(id -> {agentService.removeAndroidDeviceListChangeListener(headerBytes, id);});
		} catch (Exception e) {
			_log.warn("Cannot disconnect Android Device Manager from agent: " + host + ":" + port, e);
		}
	}

	public boolean connect() {
		int deviceManagerPort = agentService.getAndroidConnectionServingPort();
		AgentTargetedSocketFactory socketFactory = new AgentTargetedSocketFactory(host, port, secure);
		try {
			Socket socket = socketFactory.createSocket(host,deviceManagerPort);
			eventSocket = socket;
			BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
			int len = 4;
			//init header bytes
			int off = bis.read(headerBytes, 0, len);
			while (off < len && !stopped.get()) {
				int ret = bis.read(headerBytes, off, len - off);
				off += ret;
			}
			//init listener
			Thread t = new Thread(() -> {
				while (!stopped.get()) {
					try {
						// A new ObjectInputStream is created for every message, and its
						// constructor reads a serialization stream header, so each message must
						// arrive with its own header.
						ObjectInputStream ois = createMessageInputStream(bis);
						DeviceConnectionMessage devMsg = (DeviceConnectionMessage) ois.readObject();
						// CONNECT and UNAUTHORIZED both count as a device appearing, DISCONNECT
						// and ERROR as a device going away; any other status is ignored.
						if (devMsg.getStatus().equals(DeviceConnectionMessage.STATUS.CONNECT) || devMsg.getStatus().equals(DeviceConnectionMessage.STATUS.UNAUTHORIZED)) {
							onDeviceConnected(devMsg.getDeviceID());
						} else if (devMsg.getStatus().equals(DeviceConnectionMessage.STATUS.DISCONNECT) || devMsg.getStatus().equals(DeviceConnectionMessage.STATUS.ERROR)) {
							onDeviceDisconnected(devMsg.getDeviceID());
						}
					} catch (Exception e) {
						_log.error("Failed to get Connection message from client " + socket.getInetAddress().getHostName(), e);
						stopped.set(true);
						closeEventSocket();
					}
				}
			});
			t.setName("android connection listener");
			t.start();
		} catch (Exception e) {
			_log.error("Failed to init android device service connection",e);
			closeEventSocket();
			return false;
		}
		return true;
	}

	private static ObjectInputStream createMessageInputStream(InputStream in) throws IOException {
		final String messageClass = DeviceConnectionMessage.class.getName();
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Only the message class, its nested classes and java.lang classes are resolved;
				// any other class named in the stream raises InvalidClassException before it is
				// loaded.
				if (!name.equals(messageClass) && !name.startsWith(messageClass + "$") && !name.startsWith("java.lang.")) {
					throw new InvalidClassException(name, "Unexpected class in connection message");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Each event gets a new device object, and the listeners are given the agent as "host:port".
	 */
	private void onDeviceConnected(String deviceID) {
		RemoteAndroidDevice device = new RemoteAndroidDevice(host, port, "", secure, deviceID);
		AdbBridgeManager.getInstance().notifyDeviceStatus(device, host + ":" + port);
	}

	private void onDeviceDisconnected(String deviceID) {
		RemoteAndroidDevice device = new RemoteAndroidDevice(host, port, "", secure, deviceID);
		AdbBridgeManager.getInstance().notifyDeviceRemoved(device);
	}

	@Override
	public void addListener(String id) {
		listeners.add(id);
		agentService.addAndroidDeviceListChangeListener(headerBytes,id);
	}

	@Override
	public void removeListener(String id) {
		listeners.remove(id);
		agentService.removeAndroidDeviceListChangeListener(headerBytes,id);
	}
}
