/*
 * Keeps one DeviceConnection per agent address ("host:port") in a static map and hands them out.
 * For the local host it builds a LocalDeviceBridge from the configured adb file; for a cloud agent
 * it builds a RemoteDeviceBridge. The single instance is created lazily under a lock. Creating it
 * registers a CloudListener so Android reservations and releases reach onDeviceReserved and
 * onDeviceReleased. When the app config is enabled, it also starts a thread that opens the local
 * bridge, plus a connectivity watchdog. Each new bridge registers a DeviceListener whose events
 * run on the shared single-thread scheduler. forwardPorts runs adb forward and connect for online
 * devices at most once a second.
 */
package com.torlelin.device.adb;

import com.android.ddmlib.AndroidDebugBridge;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.AndroidAppDevice;
import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.AndroidWatchDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceCategory;
import com.torlelin.device.DeviceConnection;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.RemoteDeviceBridge;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.DeviceEventCallback;
import com.torlelin.device.android.ProcessRunner;
import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.imagestudio.ProcessUtils;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.Waiter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/*
* Handle create and deliver of adb bridges
 */
public class AdbBridgeManager {
	/**
	 * Default adb server port, used to build LOCAL_ADDRESS and as the fallback in getPort.
	 */
	protected static final int ADB_PORT = 5037;
	protected static final String LOCAL_ADDRESS = "127.0.0.1" + ":" + ADB_PORT;
	static Logger _log = Logger.getLogger(AdbBridgeManager.class);
	/**
	 * Bridges keyed by address. The map is static, and getBridge and disconnectDevice change it
	 * while holding the instance monitor.
	 */
	private static HashMap<String, DeviceConnection> bridges = new HashMap<>();
	/**
	 * The ddmlib listener registered for each address; getBridge swaps it out whenever it builds a
	 * bridge.
	 */
	private static HashMap<String, DeviceListener> listeners = new HashMap<>();
	/**
	 * A single thread, so device change, connect and disconnect tasks run one at a time in the
	 * order the listeners submit them.
	 */
	final static ExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor();

	/**
	 * Volatile for the double-checked locking in getInstance; the task classes and
	 * InitBridgeThread read it directly and expect it to be set.
	 */
	static volatile AdbBridgeManager instance = null;
	/**
	 * Set by disableLocalBridge and cleared by enableLocalBridge; while set, getBridge refuses
	 * local-host addresses.
	 */
	private boolean localBridgeDisabled = false;
	private static DeviceConnectivityWatchDog initThread = null;

	private static Object instanceLock = new Object();

	/**
	 * Private, so getInstance is the only way to create the manager.
	 */
	private AdbBridgeManager() {
		final CloudListener cloudListener = new CloudListener(this);
		CloudServerClient.getInstance().addListener(cloudListener);

		Runnable r = new Runnable() {
			@Override
			public void run() {
				CloudServerClient.getInstance().register(cloudListener);
			}
		};
		// registration runs on its own thread
		new Thread(r).start();
	}

	/**
	 * The class is chosen by the category DeviceUtils derives from the live device: WATCH gives
	 * AndroidWatchDevice, any other category gives AndroidAppDevice.
	 */
	public static AndroidDeviceController createAndroidDevice(AndroidDevice device) {
		 return DeviceUtils.getAndroidDeviceCategory(device).equals(DeviceCategory.WATCH)
				? new AndroidWatchDevice(device) : new AndroidAppDevice(device);
	}

	public static AndroidDeviceController createDevice(DeviceInfoImpl device) {
		// equals is called on the constant, so a null category gives AndroidAppDevice.
		return DeviceCategory.WATCH.equals(device.getCategory()) ? new AndroidWatchDevice(device) : new AndroidAppDevice(device);
	}

	public static String getLocalAddress() {
		// ddmlib is initialised first so its socket address can be read; the result has the form
		// "host:port".
		AndroidDebugBridge.initIfNeeded(false);
		return AndroidDebugBridge.getSocketAddress().getAddress()
				.getHostAddress()
				+ ":" + AndroidDebugBridge.getSocketAddress().getPort();
	}

	/*
	 * get host by parsing agent address
	 */
	private String getHost(String address) {
		return address == null ? null : address.split(":")[0];
	}

	/*
	 * get port by parsing agent address
	 */
	private String getPort(String address) {
		try {
			return address == null ? null : address.split(":")[1];
		} catch (Exception ex) {
			_log.warn("can not get port from address " + address, ex);
			_log.info("try default local port " + ADB_PORT);
			return String.valueOf(ADB_PORT);
		}
	}

	/*
	 * return all initialized bridges
	 */
	public static Collection<DeviceConnection> getBridges() {
		// Returns the map's live values view, not a copy.
		return bridges.values();
	}

	/*
	 * disable using local bridge by removing and terminating the local
	 * DeviceConnection
	 */
	public void disableLocalBridge() {
		_log.info("Disable Local bridge");
		if (bridges.containsKey(LOCAL_ADDRESS)) {
			// getLocalBridge disconnects the bridge at ddmlib's address, then the entry stored
			// under LOCAL_ADDRESS is removed and torn down.
			getLocalBridge().disconnectBridge();
			DeviceConnection bridge = bridges.remove(LOCAL_ADDRESS);
			if (bridge != null) {
				bridge.disconnectBridge();
				bridge.terminate();
			}
		}
		// The flag is set even when no local bridge existed, so later local getBridge calls are
		// refused.
		localBridgeDisabled = true;
		if (!AppConfig.useApplicationManager) {
			// The adb process is killed only when the application manager is not in use.
			ProcessUtils.killProcess("adb.exe");
		}
	}

	/*
	 * enable using local bridge by invoking getLocalBridge() that will generate
	 * new LocalDeviceBridge if helper is enabled
	 */
	public void enableLocalBridge() {
		_log.debug("Enable Local Bridge()");
		// The flag must be cleared first, otherwise getLocalBridge would be refused.
		localBridgeDisabled = false;
		getLocalBridge();
	}

	/*
	 * get instance of AdbBridge Manager and initialize local bridge
	 */
	public static AdbBridgeManager getInstance() {
		// -1 means do not wait for the init thread.
		return getInstance(-1);
	}

	/*
	 * get instance of AdbBridge Manager and initialize local bridge
	 */
	public static AdbBridgeManager getInstance(long timeout) {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					// If a running adb comes from a path other than the configured one, and
					// adb.local is not "true", that process is killed. Any failure while probing
					// is ignored.
					String adbUIValue = DeviceSelection.getInstance().getSettings().getAdbLocation();
					try {
						String adbPath = WindowsDesktopDevice.getInstance().getProcessLocation("adb");
						if (adbPath != null && !adbPath.equals(adbUIValue) && !"true".equals(AppConfiguration.getInstance().getProperty3("adb.local"))) {
							ProcessUtils.killProcess("adb.exe");
						}
						_log.debug(adbPath);
					} catch (Throwable t) {
						// Do nothing
					}
					// Assigned before the init thread starts, because InitBridgeThread reads
					// instance.
					instance = new AdbBridgeManager();
					if (AppConfig.isEnabled) {
						Thread t = new InitBridgeThread("Init Local ADB Bridge");
						t.start();
						// With a positive timeout, the caller waits up to that many ms for the
						// local bridge; otherwise it goes on while the thread runs. Both paths
						// then sleep 2000 ms after the watchdog starts.
						if (timeout > 0) {
							try {
								t.join(timeout);
							} catch (InterruptedException e) {
								_log.error(e);
							}
						}
						initThread = new DeviceConnectivityWatchDog();
						initThread.start();
						Waiter.sleep(2000);
					} else {
						// With the app config disabled, the manager is returned with the local
						// bridge turned off.
						instance.disableLocalBridge();
					}
				}
			}
		}

		return instance;
	}

	/**
	 * Tells the agent's bridge the serial was removed, then closes the matching Android Device and
	 * marks it Unreserved. Only after that does it try to drop the bridge.
	 */
	public void onDeviceReleased(DeviceInfoImpl deviceInfo) {
    	List<Device> androidDevices = DeviceManager.getInstance().getDevices();
		Device candidate = null;
    	if (deviceInfo.getAgentHost() != null) {
			DeviceConnection bridge = getBridge(deviceInfo
					.getAgentHost());
			if (bridge != null) {
				bridge.onDeviceRemoved(deviceInfo
						.getSerialNumber());
			}
		}
    	for (Device device : androidDevices) {
    		if (!device.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
    			continue;
    		}
			String serialNumber = device.getDeviceInfo().getSerialNumber();
		   	// The type test repeats the filter above, so a match also needs the released device to
		   	// be ANDROID.
		   	if (deviceInfo.getSerialNumber().equals(serialNumber) && deviceInfo.getDeviceType().equals(device.getDeviceInfo().getDeviceType())) {
			   candidate = device;
			   break;
		   }
    	}
    	if (candidate != null) {
    		candidate.close();
    		candidate.setState(DeviceStatus.Unreserved);
    	}

		// Runs after the candidate is marked Unreserved, so that device's earlier state is not
		// what is checked.
		disconnectDevice(deviceInfo);
	}

	/**
     * Disconnects the bridge at the agent host of the given device unless a remote Android device is open or ready.
     * @param deviceInfo The device information
     */
    public static void disconnectDevice(DeviceInfoImpl deviceInfo) {
        List<Device> devices = DeviceManager.getInstance().getDevices();
        boolean shouldClose = true;
        for (Device device : devices) {
            // Only AndroidDeviceController instances count. Any remote one that is Open or Ready keeps
            // the bridge, even if it is on another host.
            if (!(device instanceof AndroidDeviceController)) {
                continue;
            }
            AndroidDeviceController androidDevice = (AndroidDeviceController) device;
            if (androidDevice.getDeviceInfo().isRemote() &&
                    (androidDevice.getState() == DeviceStatus.Open || androidDevice.getState() == DeviceStatus.Ready)) {
                shouldClose = false;
                break;
            }
        }

        if (shouldClose) {
            // Keyed by the released device's agent host; if no entry exists, remove returns null
            // and nothing is torn down.
            String address = deviceInfo.getAgentHost();
            DeviceConnection bridge;
            // Removed under the lock that getBridge holds, so the shared map is changed by one thread at a time.
            AdbBridgeManager lockOwner = instance;
            synchronized (lockOwner != null ? lockOwner : AdbBridgeManager.class) {
                bridge = bridges.remove(address);
            }
            if (bridge != null) {
                _log.debug("disconnect from bridge: " + address);
                bridge.disconnectBridge();
                bridge.terminate();
            }
        }
    }

	/**
	 * Opens or reuses the bridge at the agent host and adds the serial to it. A failure is only
	 * logged, so the reserved state below is still applied. A known remote Android device becomes
	 * Open if connected, otherwise Ready.
	 */
	protected void onDeviceReserved(DeviceInfoImpl deviceInfo) {
		Device device = DeviceManager.getInstance().getDeviceBySerialNumber(deviceInfo
				.getSerialNumber());
		Device remoteDevice = null;
		try {
			DeviceConnection deviceConnection = getBridge(deviceInfo
					.getAgentHost());
			deviceConnection.onDeviceAdded(deviceInfo
					.getSerialNumber());
		} catch (Exception err) {
			_log.warn(
					"Failed to init bridge for device "
							+ deviceInfo.getSerialNumber(), err);
		}
		if (device != null && device.getDeviceInfo().isRemote()
				&& DeviceType.ANDROID.equals(device.getDeviceInfo().getDeviceType())) {
			remoteDevice = device;
		}
		if (remoteDevice != null) {
			remoteDevice.getDeviceInfo().setReserved(true);
			if (remoteDevice.isConnected()) {
				remoteDevice.setState(DeviceStatus.Open);
			} else {
				remoteDevice.setState(DeviceStatus.Ready);
			}
		}
	}

	/*
	 * notify listeners of a device state change
	 */
	public void notifyDeviceStatus(AndroidDevice androidDevice, String host) {
		// The cast expects DeviceManager.getInstance() to return a DeviceManager.
		for (DeviceEventCallback listener : ((DeviceManager) DeviceManager.getInstance()).getStatusListeners()) {
			listener.onStateChanged(androidDevice, host);
		}
	}

	/*
	 * notify listeners that a device was removed
	 */
	public void notifyDeviceRemoved(AndroidDevice androidDevice) {
		for (DeviceEventCallback listener : ((DeviceManager) DeviceManager.getInstance()).getStatusListeners()) {
			listener.onStopped(androidDevice);
		}
	}

	/*
	 * get local address and initialize bridge
	 */
	public DeviceConnection getLocalBridge() {
		// Keyed by ddmlib's own address rather than LOCAL_ADDRESS.
		String localAddress = getLocalAddress();
		return getBridge(localAddress);
	}

	/*
	 * get bridge adb connection by selected agent address
	 */
	public synchronized DeviceConnection getBridge(String address) {
		// Remote agents are looked up by the full address, ignoring case.
		boolean localHost = DeviceManager.isLocalHost(getHost(address));
		CloudAgentClient cloudAgentClient = localHost ? null
				: RemoteAgentManager.getInstance().findAgentIgnoreCase(address);
		DeviceConnection alreadyExistBridge = bridges.get(address);
		// Only a connected entry is reused; a disconnected one is rebuilt below.
		if (      alreadyExistBridge != null && alreadyExistBridge.isConnected()) {
			return bridges.get(address);
		} else {
			_log.debug("create new adb bridge: " + address);
			// This groups as (!localBridgeDisabled && isEnabled) || !localHost, so non-local
			// addresses go on whatever the local flags are.
			if (!localBridgeDisabled && AppConfig.isEnabled || !localHost) {
				// Starts from the stale entry. If no new bridge is built, that disconnected bridge
				// is stored and waited on again.
				DeviceConnection bridge = alreadyExistBridge;
				if (cloudAgentClient != null) {
					double agentVersionNumber = RemoteAgentManager
							.getAgentVersionNumber(cloudAgentClient);
					// Agents at version 10.4 or above get a RemoteDeviceBridge from the agent's
					// host, port, extra info and secure flag. Any replaced entry is disconnected
					// and terminated. It returns without waiting for a device list; older agents
					// throw.
					if (agentVersionNumber >= 10.4) {
						bridge = new RemoteDeviceBridge(cloudAgentClient.getRemoteHost(),
								cloudAgentClient.getRemotePort(), cloudAgentClient.getExtraInfo(), cloudAgentClient.isSecured());
						DeviceConnection oldDeviceConnection = bridges
								.put(address, bridge);
						if (oldDeviceConnection != null) {
							oldDeviceConnection.disconnectBridge();
							oldDeviceConnection.terminate();
						}

						return bridge;
					}

					throw new InternalException(null, "The Cloud agent is not supported. Version is too old.",
							"OPERATION_FAILURE");
				}

				// Addresses with no matching agent fall through to the local path.
				String adbLocation = DeviceSelection.getInstance().getSettings().getAdbLocation();
				// on local host a local bridge is created from the configured adb file

				File adbHelperFile = new File(adbLocation == null ? "" : adbLocation);
				if (localBridgeDisabled && localHost) {
					throw new InternalException(null,
							"Local Android bridge is disable", InternalException.STOP_BY_USER);
				}

				try {
					_log.debug("init adb bridge configuration");
					// An init failure is logged and the build goes on.
					AndroidDebugBridge.initIfNeeded(false);
				} catch (Exception e) {
					_log.warn("Exception during bridge init", e);
				}

				// add listener
				DeviceListener listener = new DeviceListener(address);
				// put returns the listener this address had before (or null). That listener is
				// removed from ddmlib before the new one is added.
				AndroidDebugBridge.removeDeviceChangeListener(listeners.put(address, listener));
				AndroidDebugBridge.addDeviceChangeListener(listener);
				// A local bridge is built only when the file exists and its name starts with "adb"
				// ignoring case, e.g. "adb" or "adb.exe".
				if (localHost && adbHelperFile.exists()
						&& (adbHelperFile.getName().toLowerCase().startsWith("adb"))) {
					_log.debug("Create local bridge "
							+ adbHelperFile.getAbsolutePath());
					bridge = new LocalDeviceBridge(adbHelperFile, true);
				}
				if (bridge == null) {
					// The message names the resolved adb path for the local host, or the address
					// otherwise.
					throw new InternalException(null, localHost ? "adb was not found at " + adbHelperFile.getAbsolutePath() + " (set adb.path)"
							: "No cloud agent serves " + address, InternalException.DEVICE_INTERACTION);
				}

				bridges.put(address, bridge);
				_log.debug("Create bridge");
				// Polls up to 4 times, 500 ms apart (about 2 s), then goes on even if still not
				// connected.
				for (int i = 0; i < 4; i++) {
					if (bridges.get(address).isConnected()) {
						break;
					}
					Waiter.sleep(500);
				}

				_log.debug("Wait for device list");
				// Waits up to 7 s locally or 20 s remotely for the first device list. The result
				// is ignored, so the bridge is returned even after a timeout.
				waitForDeviceList(bridges.get(address), localHost ? 7000
						: 20000);
				_log.debug("Init bridge connect: " + bridges.get(address).isConnected());
				return bridges.get(address);
			} else {
				throw new InternalException(null,
						"Local Android bridge is disable", "STOP_BY_USER");
			}
		}
	}

	/**
	 * Polls every 100 ms and returns true once the bridge has its first list, or false when
	 * elapsed time passes waitTime. Interrupts are swallowed, so only the timeout ends the wait
	 * early.
	 */
	private boolean waitForDeviceList(DeviceConnection bridge, long waitTime) {
		long startTime = System.currentTimeMillis();
		_log.debug(bridge.getHost() + ": Wait for device list, timeout: " + waitTime);
		while (!bridge.hasInitialDeviceList()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// We don't mind being interrupted.
			}
			if (System.currentTimeMillis() - startTime > waitTime) {
				_log.debug(bridge.getHost() + ": Wait for device list end on timeout");
				return false;
			}
		}
		_log.debug(bridge.getHost() + ": Wait for device list done");
		return true;
	}

	/*
	 * get local devices by calling getDevices() with local address
	 */
	public Map<String, AndroidDevice> getLocalDevices() {
		// Uses the fixed LOCAL_ADDRESS, not getLocalAddress().
		return getDevices(LOCAL_ADDRESS);
	}

	/*
	 * add all available devices to map
	 */
	public Map<String, AndroidDevice> getDevices(String address) {
		long t = System.currentTimeMillis();
		_log.debug("Update available devices");
		// Builds the bridge if needed, so any InternalException from getBridge reaches the caller.
		DeviceConnection bridge = getBridge(address);
		Map<String, AndroidDevice> androidDevices = new HashMap<>();
		for (AndroidDevice androidDevice : bridge.getDevices()) {
			// Keyed by serial, so a repeated serial keeps the last device.
			androidDevices.put(androidDevice.getSerialNumber(), androidDevice);
			_log.debug("Device was found: " + androidDevice.getSerialNumber());
		}
		_log.debug("Get devices time: " + (System.currentTimeMillis() - t));
		return androidDevices;
	}

	public void close() {
	}

	/*
	 * connect to selected bridge by checking if connection is valid.
	 */
	public boolean connect(String address) {

		// Any exception from getBridge propagates. True only when the map then holds a connected
		// entry for the address.
		getBridge(address);
		if (bridges.get(address) != null && bridges.get(address).isConnected()) {
			return true;
		}
		return false;

	}

	/*
	 * find a device on the bridge at the given address; "adb:.*" returns any
	 * available device
	 */
	synchronized public AndroidDevice findDevice(String deviceType,
			String address) {
		// Runs the throttled port forward before listing devices.
		getInstance().forwardPorts(-1);
		Map<String, AndroidDevice> devices = getDevices(address);
		if (deviceType.equalsIgnoreCase("adb:.*")) {
			if (devices.size() > 0) {
				// Picks the first value in HashMap order, which is not a defined order.
				return devices.values().iterator().next();
			} else {
				return null;
			}
		}
		// Drops the first four characters, e.g. "adb:emulator-5554" looks up "emulator-5554"; an
		// unknown serial gives null.
		return devices.get(deviceType.substring("adb:".length()));
	}

	/*
	 * connect to local bridge
	 */
	public void connectLocal() {
		connect(LOCAL_ADDRESS);

	}

	public boolean isLocalBridgeDisabled() {

		return localBridgeDisabled;
	}

	/**
	 * Starts at -1, so the first call always passes the throttle.
	 */
	private static long lastForwardTime = -1;
	/**
	 * Port used for every forward; a positive argument to forwardPorts replaces it.
	 */
	private static int forwardPort = 4443;
	private final static Lock forwardLock = new ReentrantLock();

	public int getForwardPort() {
		return forwardPort;
	}

	/*
	 * forward the adb hub of each online device to the forward port and connect
	 * to it, at most once a second
	 */
	public void forwardPorts(int port) {
		// Does nothing unless the manual port forward project property is on.
		if (!ImageStudioConfiguration.getInstance2().getBoolean(
				ProjectProperty.MANUAL_EXECUTE_ADB_PORT_FORWARD)) {
			return;
		}
		int DEFAULT_MIN_INTERVAL = 1000;
		// Checked once without the lock for a cheap exit, then again under the lock. Callers that
		// arrive within 1000 ms of the last run return without forwarding.
		if (System.currentTimeMillis() - lastForwardTime < DEFAULT_MIN_INTERVAL) {
			return;
		}
		try {
			forwardLock.lock();
			if (System.currentTimeMillis() - lastForwardTime < DEFAULT_MIN_INTERVAL) {
				return;
			}
			// Stamped before any work, so a slow or failing run still holds off calls for a
			// second.
			lastForwardTime = System.currentTimeMillis();
			if (port > 0) {
				forwardPort = port;
			}
			String adbPath = ImageStudioConfiguration.getInstance2().getAdbPath();
			// adb is run from its own folder.
			File workingDir = new File(adbPath).getParentFile();
			ArrayList<String> serialNumbers = getInstance().getOnlineSerials();
			if (serialNumbers != null && !serialNumbers.isEmpty()) {
				for (String serialNumber : serialNumbers) {
					// For each online serial: forward tcp:<port> to the abstract socket /adb-hub,
					// wait 200 ms, then adb connect localhost:<port>. Each run has a 5 s timeout,
					// and every serial uses the same port.
					ProcessRunner.runAdbWithTimeout(workingDir, 5000, adbPath,
							"-s", serialNumber, "forward", "tcp:" + forwardPort,
							"localabstract:" + "/adb-hub");
					Waiter.sleep(200);
					ProcessRunner.runAdbWithTimeout(workingDir, 5000, adbPath,
							"connect", "localhost:" + forwardPort);
				}
			}

		} catch (Exception e) {
			_log.warn("adb port forward failed ", e);
		} finally {
			forwardLock.unlock();
		}

	}

	/**
	 * Runs "adb devices" and maps each serial, normalised by the watchdog, to its state. Returns
	 * null after killing the adb server if the output says the daemon did not ack or cannot be
	 * reached.
	 */
	protected HashMap<String, String> listAdbDevices() throws IOException {
		HashMap<String, String> devices = new HashMap<String, String>();

		Process process = null;
		if (OsUtils2.isMacOs()) {
			ProcessBuilder pb = new ProcessBuilder(ImageStudioConfiguration.getInstance2().getAdbPath(), "devices");
			// Null directory means the child runs in the current working directory.
			pb.directory(null);
			process = pb.start();
		} else {
			process = Runtime.getRuntime().exec(new String[] {
					ImageStudioConfiguration.getInstance2().getAdbPath(), "devices" });
		}
		InputStream is = process.getInputStream();

		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		String line;
		try {
		while ((line = br.readLine()) != null) {
			if (line.toLowerCase().contains("adb server didn't ack") || line.toLowerCase().contains("cannot connect to daemon")) {
				DeviceConnectivityWatchDog.killAdbServer();
				return null;
			}

			// Lines without a tab, such as the header, are skipped; "emulator-5554\tdevice" gives
			// the state "device".
			if (line.split("\t").length > 1) {
				devices.put(DeviceConnectivityWatchDog.getDeviceSerialNumber(line.split("\t")[0]),
						line.split("\t")[1]);
			}
		}
		} finally {
			// Runs even on the early return, so the reader is closed and the process destroyed.
			br.close();
			process.destroy();
		}
		return devices;
	}

	/**
	 * Keeps serials whose state is exactly "device" and whose name does not start with "localhost"
	 * in any case.
	 */
	private ArrayList<String> getOnlineSerials() {
		ArrayList<String> serialNumbers = new ArrayList<String>();
		HashMap<String, String> adbDevices = null;
		try {
			adbDevices = listAdbDevices();
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (Map.Entry<String, String> entry : adbDevices.entrySet()) {
			String serialNumber = entry.getKey();
			String state = entry.getValue();
			if (!(state.equals("device"))) {
				continue;
			}
			if (serialNumber.toLowerCase().startsWith("localhost")) {
				continue;
			}
			serialNumbers.add(serialNumber);
		}
		return serialNumbers;
	}
}
