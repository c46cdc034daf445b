package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.AndroidDebugBridge.IDebugBridgeChangeListener;
import com.android.ddmlib.IDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.cloud2.CloudServerListener;
import com.torlelin.image.agent.cloud2.CloudServerManager;

import com.torlelin.device.DeviceInfoImpl;
import imagestudio.ProcessKiller;
import imagestudio.model.AppSettings;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class AdbBridgeManager implements IDebugBridgeChangeListener {
	
	static Logger _log = Logger.getLogger(AdbBridgeManager.class);

	public static HashMap<String, AndroidDebugBridge> bridges = new HashMap<>();
	/**
	 * Holds the DeviceChangeListener of each host, so the old listener can be removed from ddmlib
	 * when that host's bridge is rebuilt or closed.
	 */
	private static HashMap<String, DeviceChangeListener> listenersByConfig = new HashMap<>();

	// single thread that runs the device change tasks of all DeviceChangeListeners
	final static ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Assigned inside createInstance before BridgeInitThread starts, because that thread reads it.
	 */
	static AdbBridgeManager instance = null;
	

	public boolean localBridgeDisabled = false;

	/**
	 * The status listener is added to the cloud server manager here and is also handed to a
	 * separate thread that calls addListenerForStatus, so construction does not wait for that
	 * call.
	 */
	public AdbBridgeManager() {
		new AgentListener(this);
		CloudServerListener statusListener = new DeviceStatusListener(this);
		CloudServerManager.getInstance().addListener(statusListener);
		Thread thread = new Thread(new StatusListenerRegistrar(this, statusListener));
		thread.start();
	}
	
	public static Collection<AndroidDebugBridge> getBridges() {
		return bridges.values();
	}

	/**
	 * Passes -1, so createInstance never joins the init thread but still sleeps 2 s when it
	 * creates the instance.
	 */
	public static AdbBridgeManager getInstance() {
		return createInstance(-1);
	}

	/**
	 * Synchronized on the class, so only the first caller builds the instance; callers arriving
	 * during creation wait through the whole setup, including the 2 s sleep.
	 */
	private static synchronized AdbBridgeManager createInstance(final long timeout) {
		if (instance == null) {
			String oldAdb = AppSettings.getInstance().getPaths().getAdbPath();
			// Any failure while locating or killing the process is swallowed, so creation
			// continues.
			try {
				String currADBpath = WindowsDesktopDevice.getInstance().getProcessLocation("adb");
				// The kill happens only if adb runs from a path other than the configured one and
				// adb.local is not "true"; a null location skips it.
				if (currADBpath != null && !currADBpath.equals(oldAdb) && !"true".equals(AppSettings.getInstance().getSetting("adb.local"))) {
					// a running adb from another path is killed
					ProcessKiller.killProcess("adb.exe");
				}
				_log.debug(currADBpath);
			} catch (Throwable t) {
			}

			
			instance = new AdbBridgeManager();

			final DeviceChangeListener adbListener = new DeviceChangeListener("127.0.0.1");
			
			AndroidDebugBridge.addDeviceChangeListener(adbListener);
			AndroidDebugBridge.addDebugBridgeChangeListener(instance);

			// BridgeInitThread's getOrCreateBridge later removes this listener from ddmlib and
			// installs its own for the same host.
			listenersByConfig.put("127.0.0.1", adbListener);

			Thread initThread = new BridgeInitThread("Init ADB Bridge");
			initThread.start();

			// A positive timeout waits that many milliseconds for the local bridge; the -1 passed
			// by getInstance skips the wait.
			if (timeout > 0) {
				try {
					initThread.join(timeout);
				} catch (InterruptedException e) {
					_log.error(e);
				}
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}
		return instance;
	}

	/**
	 * Closes the first registered Android device with a matching serial and marks it Offline, then
	 * calls releaseBridge even if no device matched.
	 */
	protected static void takeDeviceOffline(DeviceInfoImpl info) {
		List<AbstractDevice> devices = DeviceRegistry.getInstance().devices;

		AbstractDevice device = null;

		for (AbstractDevice actualDevice : devices) {
			if (!actualDevice.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
				continue;
			}

			final String serialNumber = actualDevice.getDeviceInfo().getSerialNumber();
			if (info.getSerialNumber().equals(serialNumber) && info.getDeviceType().equals(actualDevice.getDeviceInfo().getDeviceType())) {
				device = actualDevice;
				break;
			}
		}

		if (device != null) {
			device.close();
			device.setState(DeviceStatus.Offline);
		}
		releaseBridge(info);
	}

	/**
	 * The bridge is kept while any remote AndroidDeviceController is Open or Ready; otherwise the
	 * bridge of the agent host is removed and terminated.
	 */
	public static void releaseBridge(DeviceInfoImpl info) {
		boolean killBridge = true;
		for (AbstractDevice actualDevice : (List<AbstractDevice>) DeviceRegistry.getInstance().devices) {
			if (!(actualDevice instanceof AndroidDeviceController)) {
				continue;
			}

			AndroidDeviceController liveDevice = (AndroidDeviceController) actualDevice;
			if (!liveDevice.getDeviceInfo().isRemote()) {
				continue;
			}
			AndroidDeviceController liveRemoteDevice = (AndroidDeviceController) liveDevice;
			if (liveRemoteDevice.getState() == DeviceStatus.Open || liveRemoteDevice.getState() == DeviceStatus.Ready) {
				killBridge = false;
				break;
			}

		}

		if (killBridge) {
			// Drops the port: an agent host of "devhost:7100" selects the bridge stored under
			// "devhost".
			String hostname = info.getAgentHost().split(":")[0];
			AndroidDebugBridge bridge;
			// Removed under the lock that getOrCreateBridge holds, so the shared map is changed by one thread at a time.
			AdbBridgeManager lockOwner = instance;
			synchronized (lockOwner != null ? lockOwner : AdbBridgeManager.class) {
				bridge = bridges.remove(hostname);
			}
			if (bridge != null) {
				_log.debug("disconnect from bridge: " + hostname);

				// Disconnect and terminate before dropping the host's listener, so no listener is left
				// on a live bridge.
				AndroidDebugBridge.disconnectBridge();
				bridge.terminate();
				AndroidDebugBridge.removeDeviceChangeListener(listenersByConfig.remove(hostname));

			}
		}
	}

	/**
	 * Unlike takeDeviceOffline, only remote devices are matched; the match is flagged as reserved
	 * and set to Ready.
	 */
	protected static void markDeviceReady(DeviceInfoImpl info) {
		List<AbstractDevice> devices = DeviceRegistry.getInstance().devices;

		AbstractDevice device = null;

		for (AbstractDevice actualDevice : devices) {
			if (!actualDevice.getDeviceInfo().isRemote()) {
				continue;
			}
			if (!actualDevice.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
				continue;
			}

			final String serialNumber = actualDevice.getDeviceInfo().getSerialNumber();
			if (info.getSerialNumber().equals(serialNumber) && info.getDeviceType().equals(actualDevice.getDeviceInfo().getDeviceType())) {
				device = actualDevice;
				break;
			}
		}

		if (device != null) {
			device.getDeviceInfo().setReserved(true);
			device.setState(DeviceStatus.Ready);
		}
	}
	
	/**
	 * Only devices whose serial is online on the agent's bridge change state: reserved ones become
	 * Ready, the rest Offline. Absent or offline serials keep their state, and a disconnected
	 * bridge changes nothing.
	 */
	protected final void refreshDevices(String host, AgentConnection connection) {
		if (connection == null)
			return;
		// This may build the bridge, with all the waits of getOrCreateBridge, or throw from inside
		// it.
		AndroidDebugBridge bridge = getOrCreateBridge(connection.remoteAddress);
		if (bridge.isConnected()) {
			IDevice[] connectedAdbDevices = bridge.getDevices();

			final Set<String> connectedDevices = new HashSet<>();
			for (IDevice adbDevice : connectedAdbDevices) {
				if (adbDevice.isOnline()) {
					connectedDevices.add(adbDevice.getSerialNumber());
				}
			}
			for (AbstractDevice deviceObject : (List<AbstractDevice>) DeviceRegistry.getInstance().devices) {
				DeviceInfoImpl dInfo = deviceObject.getDeviceInfo();
				if (!dInfo.getDeviceType().equals(DeviceType.ANDROID)) {
					continue;
				}

				if (connectedDevices.contains(dInfo.getSerialNumber())) {
					dInfo.setHost(host);
					// Reserved status is refreshed first because the state chosen below depends on
					// it.
					RemoteDeviceManager.getInstance().updateReservedStatus(dInfo);
					if (dInfo.isReserved()) {
						deviceObject.setState(DeviceStatus.Ready);
					} else {
						deviceObject.setState(DeviceStatus.Offline);
					}

				}
			}

		}
	}
	
	/**
	 * Shares the instance lock with getOrCreateBridge; a null connection or a host without a
	 * bridge does nothing.
	 */
	protected final synchronized void closeBridge(AgentConnection connection) {
		if (connection == null)
			return;
		String hostname = connection.remoteAddress;

		if (bridges.containsKey(hostname)) {
			AndroidDebugBridge bridge = bridges.remove(hostname);
			_log.debug("disconnect from bridge: " + hostname);

			// The device list is taken before terminate so that each device can still be reported
			// as disconnected afterwards.
			IDevice[] devices = bridge.getDevices();
			AndroidDebugBridge.disconnectBridge();
			bridge.terminate();
			AndroidDebugBridge.removeDeviceChangeListener(listenersByConfig.remove(hostname));
			for (IDevice d : devices) {
				notifyDeviceDisconnected(d, hostname);
			}
		}
	}

	static void notifyDeviceDisconnected(IDevice device, String host) {//TODO handle events in one place
		for (DeviceListener3 listener : DeviceRegistry.deviceBridges) {
			listener.onDeviceDisconnected(device);
		}
	}
	
	/**
	 * Returns the cached bridge if it is connected. Otherwise it builds a bridge, installs a fresh
	 * listener for the host, waits up to about 2 s for the connection and then up to 7 s (local)
	 * or 20 s (remote) for the device list. It returns the bridge even if a wait ran out.
	 */
	public final synchronized AndroidDebugBridge getOrCreateBridge(String host) {
		boolean localHost = "localhost".equals(host);
		if (localHost) {
			host = "127.0.0.1";
		}
		if (bridges.containsKey(host) && bridges.get(host).isConnected())
			return bridges.get(host);
		
		_log.debug("create new adb bridge: " + host);

		String adbPath = AppSettings.getInstance().getPaths().getAdbPath();
		if (adbPath == null) {
			// With an empty path adb.exists() is false, so a local request goes to connectBridge
			// instead of using the configured executable.
			adbPath = "";
		}
		File adb = new File(adbPath);
		
		boolean localBridge = "127.0.0.1".equals(host);
		if (localBridge&&localBridgeDisabled){
			throw new InternalException(null, "Local Android bridge is disable",InternalException.STOP_BY_USER);
		}
		
		// 5037 is adb's default server port, used for the local bridge.
		int port = 5037;

		if (!localBridge) {
			AgentConnection connection = RemoteDeviceManager.getInstance().findAgentByHost(host);
			if (connection == null) {
				_log.error("Failed to find agent for the host: " + host);
				throw new RuntimeException("Failed to initiate the connection to cloud server.");
			}
			// Modern agents give the adb port as remotePort; older agents report it through their
			// service.
			if (connection.isModernVersion()) {
				port = connection.remotePort;
			} else {
				port = connection.service.getAndroidPort();
			}
			_log.info("Android port that will be used: " + port);
		}
		

		// Failures here only print a dot on stderr, and bridge creation carries on.
		try {
			_log.debug("init adb bridge configuration");
			AndroidDebugBridge.initIfNeeded(false);
		} catch (Exception e) {
			System.err.print('.');
		}

		final DeviceChangeListener adbListener = new DeviceChangeListener(host);

		// The earlier listener for this host is removed so that events are not delivered twice
		// after a bridge is rebuilt.
		AndroidDebugBridge.removeDeviceChangeListener(listenersByConfig.remove(host));
		AndroidDebugBridge.addDeviceChangeListener(adbListener);
		AndroidDebugBridge.addDebugBridgeChangeListener(this);

		// The second argument of createBridge forces a new bridge started from the configured adb
		// executable.
		if (localBridge && adb.exists() && adb.getName().toLowerCase().startsWith("adb")) {
			_log.debug("Create local bridge " + adb.getAbsolutePath());
			AndroidDebugBridge ab = AndroidDebugBridge.createBridge(adb.getAbsolutePath(), true);
			bridges.put(host, ab);
		} else {
			_log.debug("Create remote bridge " + host + ":" + port);
			AndroidDebugBridge ab;
			try {
				ab = connectBridge(host, port);
			} catch (RuntimeException e) {
				// On failure the listener added above is withdrawn; no map entry has been written
				// yet.
				AndroidDebugBridge.removeDeviceChangeListener(adbListener);
				throw e;
			}
			bridges.put(host, ab);
		}
		
		listenersByConfig.put(host, adbListener);

		_log.debug("Create bridge");
		// Up to four polls 500 ms apart, so at most about 2 s passes before moving on.
		for (int i=0; i<4; i++) {
			if (!(bridges.get(host).isConnected())) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					_log.error(e);
				}
			} else {
				break;
			}
		}

		_log.debug("Wait for device list");
		waitForDeviceList(bridges.get(host), localBridge ? 7000 : 20000);
		_log.debug("Init bridge connect: " + bridges.get(host).isConnected());
		return bridges.get(host);
	}

	/**
	 * Keyed by serial number; if a serial repeats, the last device wins.
	 */
	public final Map<String, IDevice> listDevices(String hostname) {
		long startTime = System.currentTimeMillis();

		_log.debug("Update available devices");

		AndroidDebugBridge bridge = getOrCreateBridge(hostname);
		Map<String, IDevice> adbDevices = new HashMap<String, IDevice>();
		for (IDevice device : bridge.getDevices()) {
			adbDevices.put(device.getSerialNumber(), device);
			_log.debug("Device was found: " + device.getSerialNumber());
		}
		_log.debug("Get devices time: " + (System.currentTimeMillis() - startTime));
		return adbDevices;
	}

	/**
	 * Polls every 100 ms and returns true once the initial list is present, or false after the
	 * timeout; getOrCreateBridge continues either way.
	 */
	private static boolean waitForDeviceList(AndroidDebugBridge bridge, long timeout) {
		long startTime = System.currentTimeMillis();
		String host = getHost(bridge);
		_log.debug(host + ": Wait for device list, timeout: " + timeout);

		while (!bridge.hasInitialDeviceList()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (System.currentTimeMillis() - startTime > timeout) {
				_log.debug(host + ": Wait for device list end on timeout");
				return false;
			}
		}
		_log.debug(host + ": Wait for device list done");
		return true;
	}

	/**
	 * The host that a bridge of this manager serves, or null for a bridge that it does not hold.
	 */
	public static String getHost(AndroidDebugBridge bridge) {
		// Matches by identity, so only the exact stored bridge object is found.
		for (Map.Entry<String, AndroidDebugBridge> entry : bridges.entrySet()) {
			if (entry.getValue() == bridge) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Connects to the adb server that already runs at host:port, without starting one. ddmlib
	 * keeps a single bridge, to the adb server of this machine, so another host is refused.
	 */
	private static AndroidDebugBridge connectBridge(String host, int port) {
		if (!"127.0.0.1".equals(host)) {
			throw new InternalException(null, "Cannot connect to the adb server at " + host + ":" + port
					+ ": only the adb server of this machine can be reached", InternalException.OPERATION_FAILURE);
		}
		return AndroidDebugBridge.createBridge();
	}

	public void bridgeChanged(AndroidDebugBridge androidDebugBridge) {
		if (androidDebugBridge != null) {
			androidDebugBridge.isConnected();
		}
	}

	/**
	 * The serial carries a four-character prefix that is stripped before lookup:
	 * "adb:emulator-5554" finds "emulator-5554". The literal "adb:.*", in any case, returns
	 * whichever device the map yields first, or null if no device is listed.
	 */
	public final synchronized IDevice findDevice(String serialNumber, String host) {
		com.torlelin.device.adb.AdbBridgeManager.getInstance().forwardPorts(-1);
		Map<String, IDevice> remoteDevices = listDevices(host);
		if (serialNumber.equalsIgnoreCase("adb:.*")) {
			if (remoteDevices.size() > 0) {
				return remoteDevices.values().iterator().next();
			} else {
				return null;
			}
		}
		return remoteDevices.get(serialNumber.substring(4));
	}

}
