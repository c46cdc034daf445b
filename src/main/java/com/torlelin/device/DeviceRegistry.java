/*
 * Keeps the process-wide registry of devices the studio drives: Android over adb, BlackBerry, iOS
 * through a device bridge, Windows Phone, and devices served by cloud servers. Devices are built
 * from prefixed alias strings, persisted to application settings, and each change is passed on to
 * DeviceListener2 subscribers. getInstance creates the singleton and replays the saved devices
 * through init, createDevice and addDevice. It then registers the registry as a bridge listener
 * and starts the iOS bridge starter and a connectivity watchdog. Bridge callbacks look devices up
 * by alias with findDevice and move their DeviceStatus. The list* and get* methods return
 * candidate devices that are not yet registered, taking them from local bridges and, in some
 * cases, from cloud servers.
 */
package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.wp.messages.WPDeviceListMsg;
import com.torlelin.device.wp.messages.WPDeviceMsg;
import com.torlelin.image.ImageDomain;
import com.torlelin.image.ImageObject;
import com.torlelin.image.agent.appiphone.IPhoneDevice;
import com.torlelin.image.agent.mirror.BlackBerryDeviceFinder;
import com.torlelin.image.agent.mirror.BlackBerryDevice;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.cloud.CloudSettings;
import com.torlelin.image.agent.cloud2.CloudDeviceManager;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.StateConstants;
import com.torlelin.image.agent.iphone.IosDevice;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceManager;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.recorder.RecordingController;
import com.torlelin.utils.Callback;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.OsUtils;

import com.torlelin.device.DeviceInfoImpl;
import imagestudio.ImageStudioApp;
import imagestudio.Messages;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.Project;
import imagestudio.model.ProjectListener;
import imagestudio.model.ProjectModel;
import imagestudio.scriptbuilder.ScriptRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Listens to three sources: adb connection events, iOS bridge events (the DeviceListener3
 * callbacks onConnected and onDisconnected) and project events, which it uses for reloading and
 * saving.
 */
public class DeviceRegistry implements ConnectionListener, DeviceListener3,
		ProjectListener {

	static final Logger _log = Logger.getLogger(DeviceRegistry.class);

	/**
	 * Created and started once, inside the first getInstance call.
	 */
	private static DeviceConnectivityWatchdog deviceWatcher;
	public static List<ConnectionListener> adbListeners = new ArrayList<ConnectionListener>();

	/**
	 * getInstance adds the singleton registry here as one of the bridge listeners.
	 */
	static List<DeviceListener3> deviceBridges = new ArrayList<DeviceListener3>();
	private static DeviceRegistry instance = null;
	/**
	 * Registered devices in insertion order. addDevice removes an existing entry with the same
	 * serial number before appending, and findDevice locks this list while it scans.
	 */
	public List<AbstractDevice> devices = Collections
			.synchronizedList(new ArrayList<AbstractDevice>());
	/**
	 * addListener keeps this list free of duplicates. The notify loops iterate it without locking
	 * it.
	 */
	private List<DeviceListener2> listeners = Collections
			.synchronizedList(new ArrayList<DeviceListener2>());

	private DeviceRegistry() {
	}

	/**
	 * Synchronized, so only one instance is ever built. instance is assigned before init runs
	 * because createDevice's "wp:" branch calls getInstance again; the lock is reentrant and
	 * instance is already set, so that inner call returns the partly built registry instead of
	 * recursing.
	 */
	public synchronized static DeviceRegistry getInstance() {
		if (instance == null) {
			instance = new DeviceRegistry();

			// A null prefix restores every saved device, not just one bridge type.
			instance.init(null);

			deviceBridges.add(instance);
			// Devices report their status changes to DeviceManager; the registry passes them on
			// to its own listeners.
			DeviceManager.getInstance().addDeviceListener(new DeviceListener() {
				// Only AbstractDevice instances are forwarded; status changes of any other Device
				// implementation are dropped.
				public void deviceStatusChange(Device device, DeviceStatus newState) {
					if (device instanceof AbstractDevice) {
						instance.notifyDeviceStatus((AbstractDevice) device, newState);
					}
				}

				public void deviceAdded(Device device) {
				}

				public void deviceRemoved(Device device) {
				}

				public void stopRecording(Device device) {
				}

				public void deviceEdited(Device device) {
				}
			});
			IosBridgeStarter bridgeStarter = new IosBridgeStarter("IOS bridge init");
			bridgeStarter.start();

			// Marked as a daemon so this background thread does not keep the JVM alive on exit.
			deviceWatcher = new DeviceConnectivityWatchdog();
			deviceWatcher.setDaemon(true);
			deviceWatcher.start();
		}
		return instance;
	}

	/**
	 * The contains check uses equals, so adding the same listener twice registers it once.
	 */
	public synchronized final void addListener(DeviceListener2 l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public synchronized final void removeListener(DeviceListener2 l) {
		listeners.remove(l);
	}

	/**
	 * Matching ignores case and returns the first device in list order. A null argument returns
	 * null, and a device whose serial is null never matches.
	 */
	public final AbstractDevice findBySerialNumber(String serialNumber) {
		if (serialNumber == null) {
			return null;
		}
		for (AbstractDevice device : devices) {
			if (serialNumber.equalsIgnoreCase(device.getDeviceInfo()
					.getSerialNumber())) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Resolves an alias string such as "adb:SERIAL" to a device. A null filter falls back to the
	 * project's application name. An alias that is already registered, or already known to
	 * DeviceManager, is returned as is. Otherwise the prefix is stripped, the settings are
	 * searched for alias.* entries, and a device of the matching type is built and registered. The
	 * result can be null: adb devices not on the local bridge, "ios_app:" serials with no
	 * connected bridge, and "ios:" serials with no connected bridge. An unknown prefix throws.
	 */
	public final AbstractDevice createDevice(String nameFilter) {
		AbstractDevice result = null;
		if (nameFilter == null) {
			Project project = AppSettings.getInstance().getProject();
			nameFilter = project.getApplicationName();
		}
		AbstractDevice exists = findDevice(nameFilter);
		if (exists != null) {
			return exists;
		}
		// a device that the agent already found is the one driven here, with its window
		Device known = DeviceManager.getInstance().findDeviceByAlias(nameFilter);
		if (known instanceof AbstractDevice) {
			addDevice((AbstractDevice) known);
			return (AbstractDevice) known;
		}
		Properties properties = AppSettings.getInstance().getProperties(true);
		String name = null;
		// Strips the type prefix, for example "adb:emulator-5554" gives name "emulator-5554".
		// "ios_app:x" does not start with "ios:", so testing "ios:" first does not catch it.
		if (nameFilter.startsWith("adb:")) {
			name = nameFilter.substring("adb:".length());
		} else if (nameFilter
				.startsWith(BlackBerryDevice.prefix)) {
			name = nameFilter.substring(BlackBerryDevice.prefix.length());
		} else if (nameFilter.startsWith("ios:")) {
			name = nameFilter.substring("ios:".length());
		} else if (nameFilter.startsWith("ios_app:")) {
			name = nameFilter.substring("ios_app:".length());
		} else if (nameFilter.startsWith("wp:")) {
			name = nameFilter.substring("wp:".length());
		} else {
			throw new RuntimeException("Failed to find device: " + nameFilter);
		}
		String foundDevice = null;
		String foundHost = null;
		// The agent address defaults to loopback and is replaced below by an
		// alias.<name>.remoteagent setting when one exists.
		String slashHost = "127.0.0.1";
		DeviceCategory category = DeviceCategory.UNKNOWN;
		// Scans the alias.* keys. A ".sn" key matches when either its alias segment or its value
		// equals name, and it sets both foundDevice and foundHost. For example,
		// alias.Pixel.sn=ABC123 with name "ABC123" gives foundDevice "Pixel" and foundHost
		// "ABC123". A ".host" key sets only foundDevice.
		for (Object key : properties.keySet()) {
			String value = properties.getProperty(key.toString());
			if (key.toString().startsWith("alias.")
					&& key.toString().endsWith(".sn")) {
				String device = key.toString().substring(
						"alias.".length(),
						key.toString().length() - ".sn".length());
				if (name.equals(device) || name.equals(value)) {
					foundDevice = device;
					foundHost = value;
					continue;
				}
			} else if (key.toString().startsWith("alias.")
					&& key.toString().endsWith(".host")) {
				String device = key.toString().substring(
						"alias.".length(),
						key.toString().length() - ".host".length());
				if (name.equals(device) || name.equals(value)) {
					foundDevice = device;
					continue;
				}
			} else if (key.toString().startsWith("alias.")
					&& key.toString().endsWith(".CATEGORY")) {
				// Compares only the second dot-separated segment. "alias.Pixel.CATEGORY" splits to
				// [alias, Pixel, CATEGORY], so an alias name that contains a dot never picks up
				// its category.
				String[] keySplit = key.toString().split("[.]");
				if (keySplit != null && keySplit.length >= 2) {
					if (keySplit[1].equals(name)) {
						category = DeviceCategory.fromName((String) properties
								.get(key));
					}
				}
			}
		}
		// The lookup uses the stripped name, not the alias segment found in the loop above.
		String remoteAgent = properties.getProperty("alias." + name
				+ ".remoteagent");
		if (remoteAgent != null) {
			slashHost = remoteAgent;
		}
		if (nameFilter.startsWith("wp:")) {
			boolean found = false;
			// With no alias entry, the device is searched among live Windows Phone devices by
			// serial. A device found there is registered with Unknown state.
			if (foundDevice == null || foundDevice.equals("null")) {
				List<WindowsPhoneDevice> devices = DeviceRegistry.getInstance()
						.getWindowsPhoneDevices();
				String[] split = nameFilter.split(":");
				// The second colon segment, so "wp:ABC" gives "ABC".
				foundDevice = split[1];
				for (WindowsPhoneDevice device : devices) {
					if (foundDevice.equalsIgnoreCase(device.getDeviceInfo()
							.getSerialNumber())) {
						device.setState(DeviceStatus.Unknown);
						addDevice(device);
						result = device;
						found = true;
						break;
					}
				}
			}
			// A device is built from the alias only when a serial value was found. Otherwise
			// result stays null and null is returned.
			if (!found) {
				if (foundHost != null) {
					DeviceInfoImpl deviceInfo = new DeviceInfoImpl(foundDevice,
							foundHost, DeviceType.WP8);
					result = new WindowsPhoneDevice(deviceInfo);
					((WindowsPhoneDevice) result)
							.setState(DeviceStatus.Unknown);
					addDevice(result);
				}
			}
		} else if (nameFilter.startsWith("adb:")) {
			// With no alias entry, only the local adb bridge is asked. A miss returns null without
			// registering anything.
			if (foundDevice == null && foundHost == null) {
				IDevice device = AdbBridgeManager.getInstance().findDevice(
						nameFilter, "127.0.0.1");
				if (device == null) {
					return null;
				} else {
					result = AndroidDeviceController.createForDevice(device);
					((AndroidDeviceController) result)
							.setState(device.isOnline() ? DeviceStatus.Ready
									: DeviceStatus.Offline);
					// An unnamed device takes the full alias string, prefix included, as its name.
					if (result.deviceInfo.getName() == null) {
						result.deviceInfo.setName(nameFilter);
					}
				}
			} else {
				String host = slashHost.split(":")[0];
				// In cloud mode STATE_1 a non-local agent gets an Offline placeholder built from
				// the alias data, and no adb query is made.
				if (CloudSettings.CLOUD_MODE == StateConstants.STATE_1 && !isLocalHost(host)) {
					DeviceInfoImpl deviceInfo = new DeviceInfoImpl(foundDevice,
							foundHost, DeviceType.ANDROID, category);
					deviceInfo.setAgentAddress(slashHost);
					result = AndroidDeviceController.createForBean(deviceInfo);
					result.setState(DeviceStatus.Offline);
				} else {
					IDevice device = AdbBridgeManager.getInstance().findDevice(
							"adb:" + foundHost, host);
					// The device is not on the bridge at that host, so an Offline placeholder
					// keeps the saved alias registered.
					if (device == null) {
						DeviceInfoImpl deviceInfo = new DeviceInfoImpl(foundDevice,
								foundHost, DeviceType.ANDROID, category);
						deviceInfo.setAgentAddress(slashHost);
						result = AndroidDeviceController
								.createForBean(deviceInfo);
						result.setState(DeviceStatus.Offline);
					} else {
						result = AndroidDeviceController.createForDevice(device);
						if (foundDevice != null) {
							result.deviceInfo.setName(foundDevice);
						}
						// The agent address is overwritten only for non-loopback agents, so local
						// devices keep whatever address createForDevice set.
						if (!"127.0.0.1".equals(slashHost)) {
							result.deviceInfo.setAgentAddress(slashHost);
						}
						((AndroidDeviceController) result).setState(device
								.isOnline() && result.deviceInfo.isReserved()
								? DeviceStatus.Ready
								: DeviceStatus.Offline);
					}
				}
			}
			addDevice(result);
		} else if (nameFilter.startsWith(
				BlackBerryDevice.prefix)) {
			// The pin is the second colon segment, and an optional third segment carries a
			// password.
			String[] split = nameFilter.split(":");
			// The saved password is read under the full alias plus ".password" and decrypted with
			// EncryptUtils.
			String password = AppSettings.getInstance().getProject().getProperty(nameFilter
					+ ".password");
			if (password != null) {
				try {
					password = EncryptUtils.decrypt(password,
							"ENCRYPTION_KEY");
				} catch (Exception ignore) {
				}
			}
			// A password given in the alias replaces the saved one and is stored encrypted under
			// the prefix, the pin and ".password".
			if (split.length > 2) {
				password = split[2];
				try {
					AppSettings.getInstance().getProject().storeProperty(BlackBerryDevice.prefix + split[1] + ".password",
							EncryptUtils.encrypt(password,
									"ENCRYPTION_KEY"));
				} catch (Exception e) {
					_log.error("Got exception", e);
				}
			}
			result = new BlackBerryDevice(split[1], password);
			addDevice(result);
		} else if (nameFilter.startsWith("ios:")) {
			_log.info("create iOS device from name: " + nameFilter);
			// Three segments with no alias entry mean "ios:usb:MODEL" or "ios:HOST:MODEL". The
			// third segment is parsed as an IosDeviceModel, and a name it does not recognise
			// leaves the model unset.
			if (foundDevice == null && foundHost == null
					&& nameFilter.split(":").length == 3) {
				String[] split = nameFilter.split(":");
				// The usb form takes the first connected bridge in the manager's list, whatever
				// its serial. If none is connected, it throws.
				if (split[1].equals("usb")) {
					IosDeviceManager manager = IosDeviceManager.getInstance();
					DeviceBridge connected = null;
					for (DeviceBridge device : manager.devices) {
						if (device.connected) {
							connected = device;
							break;
						}
					}
					if (connected != null) {
						DeviceInfoImpl deviceInfo = new DeviceInfoImpl(null,
								connected.serialNumber, DeviceType.IOS);
						try {
							deviceInfo
									.setIosModel(IosDeviceModel.valueOf(split[2]));
						} catch (Exception e) {
						}
						deviceInfo.setHost("usb");
						deviceInfo.setAgentAddress(connected.getAddress());
						result = new IosDevice(deviceInfo);
						// Ready is set only for reserved devices. Otherwise the device keeps the
						// state it was constructed with.
						if (deviceInfo.isReserved()) {
							result.setState(DeviceStatus.Ready);
						}
						addDevice(result);
					} else {
						throw new RuntimeException("No iOS device was found");
					}
				} else {
					// A host form with no serial or name; the device is added with Unknown state.
					DeviceInfoImpl deviceInfo = new DeviceInfoImpl(null, null,
							DeviceType.IOS);
					deviceInfo.setHost(split[1]);
					try {
						deviceInfo
								.setIosModel(IosDeviceModel.valueOf(split[2]));
					} catch (Exception e) {
					}
					result = new IosDevice(deviceInfo);
					result.setState(DeviceStatus.Unknown);
					addDevice(result);
				}
			} else if (foundDevice == null && foundHost == null) {
				// The two-segment form "ios:SERIAL" needs a connected bridge with exactly that
				// serial. A miss returns null, and any other segment count throws.
				if (nameFilter.split(":").length == 2) {
					String bridgeName = nameFilter.split(":")[1];
					IosDeviceManager manager = IosDeviceManager.getInstance();
					DeviceBridge bridgeInstallationBean = null;
					for (DeviceBridge device : manager.devices) {
						if (device.connected) {
							if (device.serialNumber.equals(bridgeName)) {
								bridgeInstallationBean = device;
								break;
							}
						}
					}

					if (bridgeInstallationBean != null) {
						DeviceInfoImpl deviceInfo = new DeviceInfoImpl(bridgeName,
								bridgeName, DeviceType.IOS);
						try {
							deviceInfo
									.setIosModel(IosDeviceModel.valueOf(bridgeInstallationBean.deviceName));
						} catch (Exception e) {
						}
						deviceInfo.setHost("usb");
						deviceInfo.setAgentAddress(bridgeInstallationBean.getAddress());
						result = new IosDevice(deviceInfo);

						if (deviceInfo.isReserved()) {
							result.setState(DeviceStatus.Ready);
						}
						addDevice(result);
					} else {
						return null;
					}

				} else {
					throw new RuntimeException(
							"Cannot identify any device by such name or S\\N.");
				}

			} else {
				// An alias entry exists. In cloud mode STATE_1 a remote agent gets an Offline
				// device from createRemoteDevice; otherwise a local IosDevice is bound to the
				// agent address.
				String host = slashHost.split(":")[0];
				if (CloudSettings.CLOUD_MODE == StateConstants.STATE_1 && !isLocalHost(host)) {
					result = createRemoteDevice(foundHost, foundDevice,
							slashHost, true);
				} else {
					DeviceInfoImpl deviceInfo = new DeviceInfoImpl(foundDevice,
							foundHost, DeviceType.IOS);
					deviceInfo.setAgentAddress(slashHost);
					result = new IosDevice(deviceInfo);
					addDevice(result);
				}
			}
		} else if (nameFilter.startsWith("ios_app:")) {
			_log.info("create iOS device from name: " + nameFilter);
			// Mirrors the "ios:" branch but builds IPhoneDevice instances, and the first form
			// needs exactly four colon segments, with the model read from the third.
			if (foundDevice == null && foundHost == null
					&& nameFilter.split(":").length == 4) {
				String[] split = nameFilter.split(":");
				if (split[1].equals("usb")) {
					IosDeviceManager manager = IosDeviceManager.getInstance();
					DeviceBridge connected = null;
					for (DeviceBridge device : manager.devices) {
						if (device.connected) {
							connected = device;
							break;
						}
					}
					if (connected != null) {
						DeviceInfoImpl deviceInfo = new DeviceInfoImpl(null,
								connected.serialNumber, DeviceType.IOS_APP);
						deviceInfo.setAgentAddress(connected.getAddress());
						try {
							deviceInfo
									.setIosModel(IosDeviceModel.valueOf(split[2]));
						} catch (Exception e) {
						}
						deviceInfo.setHost("usb");

						// The usb form returns here directly instead of falling through to the
						// final return.
						IPhoneDevice selectedDevice = new IPhoneDevice(
								deviceInfo);
						if (deviceInfo.isReserved()) {
							selectedDevice.setState(DeviceStatus.Ready);
						}
						addDevice(selectedDevice);
						return selectedDevice;
					} else {
						throw new RuntimeException(
								"Failure. iOS device cannot be found.");
					}
				} else {
					DeviceInfoImpl deviceInfo = new DeviceInfoImpl(null, null,
							DeviceType.IOS_APP);
					deviceInfo.setHost(split[1]);
					try {
						deviceInfo
								.setIosModel(IosDeviceModel.valueOf(split[2]));
					} catch (Exception e) {
					}
					result = new IPhoneDevice(deviceInfo);
					result.setState(DeviceStatus.Unknown);
					addDevice(result);
				}
			} else if (foundDevice == null && foundHost == null) {
				if (nameFilter.split(":").length == 2) {

					String bridgeName = nameFilter.split(":")[1];
					IosDeviceManager manager = IosDeviceManager.getInstance();
					DeviceBridge bridgeInstallationBean = null;
					for (DeviceBridge device : manager.devices) {
						if (device.connected) {
							if (device.serialNumber.equals(bridgeName)) {
								bridgeInstallationBean = device;
								break;
							}
						}
					}
					if (bridgeInstallationBean != null) {

						DeviceInfoImpl deviceInfo = new DeviceInfoImpl(bridgeName,
								bridgeName, DeviceType.IOS_APP);
						try {
							deviceInfo
									.setIosModel(IosDeviceModel
											.valueOf(bridgeInstallationBean.deviceName));
						} catch (Exception e) {
						}
						deviceInfo.setHost("usb");
						deviceInfo.setAgentAddress(bridgeInstallationBean.getAddress());
						result = new IPhoneDevice(deviceInfo);
						if (deviceInfo.isReserved()) {
							result.setState(DeviceStatus.Ready);
						}
						addDevice(result);
					}
					// result is still null when no connected bridge has the serial, so null is
					// returned without registering anything.
					return result;
				} else {
					throw new RuntimeException(
							"Cannot identify any device by such name or S\\N.");
				}

			} else {
				String host = slashHost.split(":")[0];
				if (CloudSettings.CLOUD_MODE == StateConstants.STATE_1 && !isLocalHost(host)) {
					result = createRemoteDevice(foundHost, foundDevice,
							slashHost, false);
				} else {
					DeviceInfoImpl deviceInfo = new DeviceInfoImpl(foundDevice,
							foundHost, DeviceType.IOS_APP);
					deviceInfo.setAgentAddress(slashHost);
					result = new IPhoneDevice(deviceInfo);
					addDevice(result);
				}
			}
		} else {
			_log.error("Failed to find device: " + nameFilter);
			throw new RuntimeException("Failed to find device: " + nameFilter);
		}
		return result;
	}

	/**
	 * Builds an alias-based iOS device that starts Offline. iosType picks IosDevice, otherwise
	 * IPhoneDevice. addDevice runs before the state is set, so onDeviceAdded listeners see the
	 * constructor's initial state.
	 */
	private AbstractDevice createRemoteDevice(String foundHost,
			String foundDevice, String slashHost, boolean iosType) {
		DeviceType type = iosType ? DeviceType.IOS : DeviceType.IOS_APP;

		DeviceInfoImpl deviceInfo = new DeviceInfoImpl(foundDevice, foundHost, type);
		deviceInfo.setAgentAddress(slashHost);
		AbstractDevice result = iosType ? new IosDevice(deviceInfo)
				: new IPhoneDevice(deviceInfo);
		addDevice(result);
		result.setState(DeviceStatus.Offline);
		return result;
	}

	/**
	 * Replaces any registered device with the same serial. removeDevice closes that device,
	 * notifies listeners and saves the list. In the isEditionAsA edition only Android devices are
	 * appended, and that check comes after the old entry has already been removed. The frame
	 * grabber is ensured before listeners hear of the device.
	 */
	public final void addDevice(AbstractDevice newDevice) {
		AbstractDevice device = findBySerialNumber(newDevice.getDeviceInfo()
				.getSerialNumber());
		if (device != null) {
			removeDevice(device);
		}

		if (ImageStudioApp.isEditionAsA
				&& newDevice.getDeviceType() != DeviceType.ANDROID) {
			return;
		}
		devices.add(newDevice);
		newDevice.ensureFrameGrabber();
		for (DeviceListener2 l : listeners) {
			l.onDeviceAdded(newDevice);
		}
	}

	/**
	 * Picks a display name for the device, stores it in the device info and returns it. An empty
	 * name is derived first: iOS types use the device name or else the model, and BB uses the
	 * serial. Other types fall back to their DeviceType text.
	 */
	public final String generateDeviceName(AbstractDevice device, String name) {
		if (name == null || name.isEmpty()) {
			if (device.getDeviceType() == DeviceType.IOS
					|| device.getDeviceType() == DeviceType.IOS_APP) {
				if (device.getDeviceInfo().getName() == null
						|| device.getDeviceInfo().getName().isEmpty()) {
					name = device.getDeviceInfo().getModel().toString();
				} else {
					name = device.getDeviceInfo().getName();
				}
			} else if (device.getDeviceType() == DeviceType.BB) {
				name = device.getDeviceInfo().getSerialNumber();
			}
		}

		// A device that already has a custom name, one that differs from its serial, keeps it
		// unchanged when no name was derived.
		if (device.getDeviceInfo().getName() != null
				&& !device.getDeviceInfo().getName()
						.equals(device.getDeviceInfo().getSerialNumber())
				&& (name == null || name.isEmpty())) {
			return device.getDeviceInfo().getName();
		}

		String deviceName = String.valueOf(device.getDeviceInfo()
				.getDeviceType());
		if (name != null && !name.isEmpty()) {
			deviceName = name;
		}
		boolean flag = true;
		int runner = 1;

		String testName = null;
		testName = deviceName;

		// Appends " (n)" until no device with a different serial has the name. With base "IOS" and
		// devices named "IOS" and "IOS (1)": "IOS" clashes and becomes "IOS (1)", which clashes
		// and becomes "IOS (2)", which is free.
		do {
			flag = false;
			for (AbstractDevice searchDevice : devices) {

				if (testName.equals(searchDevice.getDeviceInfo().getName())
						&& !searchDevice.deviceInfo.getSerialNumber().equals(
								device.deviceInfo.getSerialNumber())) {
					testName = deviceName + " (" + runner + ")";
					runner++;
					flag = true;
					break;
				}
			}
		} while (flag);
		device.getDeviceInfo().setName(testName);

		return testName;

	}

	/**
	 * Checks if the device can be accessed by current cloud user.
	 * 
	 * @return Whether the cloud user can access the device.
	 */
	private static boolean canUserAccessCloudDevice(
			CloudServerDeviceInfo cloudDevice) {
		// Access is judged against the first configured server only. A user record must exist
		// there, and that server's connection must report the device as owned by this host.
		CloudServerManager cloudServerManager = CloudServerManager
				.getInstance();
		String serverName = cloudServerManager.getFirstServerName();
		CloudServerUserInfo user = cloudServerManager.getUser(serverName);
		CloudDeviceManager cloudDeviceManager = cloudServerManager
				.getConnection(serverName);
		return user != null && cloudDeviceManager.isOwnedByThisHost(cloudDevice);
	}

	/**
	 * Returns Android devices listed by one cloud server that are not yet registered under "adb:"
	 * plus their id. persist refreshes the reserved flag from the server, and isPrivate drops
	 * devices the user cannot access.
	 */
	private List<AndroidDeviceController> getCloudAndroidDevices(
			String serverName, boolean persist, boolean isPrivate) {
		_log.debug("Getting the list of all the devices that are not presented from cloud server.");
		CloudServerManager cloudServerManager = CloudServerManager
				.getInstance();
		Collection<CloudServerDeviceInfo> cloudAllDevicesList = cloudServerManager
				.getDevices(serverName, true);
		List<AndroidDeviceController> cloudDevicesList = new ArrayList<AndroidDeviceController>();
		for (CloudServerDeviceInfo cloudServerDeviceInfo : cloudAllDevicesList) {
			if (cloudServerDeviceInfo.getDeviceType().equals("Android")
					&& findDevice("adb:"
							+ cloudServerDeviceInfo.getDeviceId()) == null) {
				AndroidDeviceController cloudDevice = AndroidDeviceController
						.createForCloud(cloudServerDeviceInfo);
				// The agent address is "host:port" as reported by the server.
				cloudDevice.getDeviceInfo().setAgentAddress(
						cloudServerDeviceInfo.getAgentHost() + ":"
								+ cloudServerDeviceInfo.getAgentPort());
				if (persist) {
					CloudServerManager.getInstance().updateReservedStatus(
							serverName, cloudDevice.getDeviceInfo());
				}
				// if cloud is private, skip device that user has no permission
				// to use.
				if (isPrivate && !canUserAccessCloudDevice(cloudServerDeviceInfo)) {
					continue;
				}
				// Ready needs a reserved device and a server status of "online", in any case.
				// Everything else is Offline.
				if (cloudDevice.getDeviceInfo().isReserved()
						&& "online".equalsIgnoreCase(cloudServerDeviceInfo
								.getDeviceStatus())) {
					cloudDevice.setState(DeviceStatus.Ready);
				} else {
					cloudDevice.setState(DeviceStatus.Offline);
				}
				cloudDevicesList.add(cloudDevice);
			}

		}
		return cloudDevicesList;
	}

	/**
	 * Returns unregistered Windows Phone devices from one cloud server, keeping only those
	 * canUserAccessCloudDevice accepts, and refreshes each one's reservation from the server.
	 */
	private List<WindowsPhoneDevice> getCloudWindowsPhoneDevices(
			String serverName, boolean persist, boolean isPrivateCloud) {
		_log.debug("Getting the list of Windows Phone devices that are not presented from cloud server.");
		CloudServerManager cloudServerManager = CloudServerManager
				.getInstance();
		Collection<CloudServerDeviceInfo> cloudAllDevicesList = cloudServerManager
				.getDevices(serverName, true);
		List<WindowsPhoneDevice> cloudDevicesList = new ArrayList<>();
		for (CloudServerDeviceInfo cloudServerDeviceInfo : cloudAllDevicesList) {
			if (cloudServerDeviceInfo.getDeviceType().equals("Windows Phone")
					&& findDevice("wp:" + cloudServerDeviceInfo.getDeviceId()) == null) {
				WindowsPhoneDevice cloudDevice = new WindowsPhoneDevice(
						cloudServerDeviceInfo);
				cloudDevice.getDeviceInfo().setAgentAddress(
						cloudServerDeviceInfo.getAgentHost() + ":"
								+ cloudServerDeviceInfo.getAgentPort());
				CloudServerManager.getInstance().updateReservedStatus(
						serverName, cloudDevice.getDeviceInfo());
				if (canUserAccessCloudDevice(cloudServerDeviceInfo)) {
					if (cloudDevice.getDeviceInfo().isReserved()
							&& "online".equalsIgnoreCase(cloudServerDeviceInfo
									.getDeviceStatus())) {
						cloudDevice.setState(DeviceStatus.Ready);
					} else {
						cloudDevice.setState(DeviceStatus.Offline);
					}
					cloudDevicesList.add(cloudDevice);
				}
			}
		}
		return cloudDevicesList;
	}

	/**
	 * Turns the devices of one adb bridge into controllers for those not yet registered. The name
	 * comes from the ro.product.model property, and remote devices are readdressed through their
	 * agent.
	 */
	private List<AndroidDeviceController> getLocalAndroidDevices(
			Collection<IDevice> remoteAdbDeviceList, String host,
			boolean persist) {
		_log.debug("Get the list of all devices that are not presented");
		List<AndroidDeviceController> newdevicesList = new ArrayList<AndroidDeviceController>();
		for (IDevice device2 : remoteAdbDeviceList) {
			if (findDevice("adb:" + device2.getSerialNumber()) == null) {
				AndroidDeviceController androidDevice;
				androidDevice = AndroidDeviceController.createForDevice(device2);
				androidDevice.getDeviceInfo().setAgentAddress(host);
				androidDevice.getDeviceInfo().setName(
						device2.getProperty("ro.product.model"));
				if (androidDevice.getDeviceInfo().isRemote()) {
					AgentConnection agent = RemoteDeviceManager.getInstance()
							.findAgentByHost(host);
					if (agent != null) {
						androidDevice.getDeviceInfo().setAgentAddress(
								agent.remoteAddress + ":" + agent.remotePort);
					}
				}
				// The reservation is refreshed only for non-loopback hosts, and only when persist
				// is set.
				if (!host.startsWith("127.0.0.1") && persist) {
					RemoteDeviceManager.getInstance().updateReservedStatus(
							androidDevice.getDeviceInfo());
				}
				// The state is set only when it is null or Unknown. Ready needs the device to be
				// both reserved and online.
				if (androidDevice.getState() != null) {
					if (androidDevice.getState().equals(DeviceStatus.Unknown)) {
						androidDevice
								.setState(androidDevice.getDeviceInfo()
										.isReserved() && device2.isOnline()
										? DeviceStatus.Ready
										: DeviceStatus.Offline);
					}
				} else {
					androidDevice
							.setState(androidDevice.getDeviceInfo()
									.isReserved() && device2.isOnline()
											? DeviceStatus.Ready
											: DeviceStatus.Offline);
				}
				newdevicesList.add(androidDevice);
			}
		}
		return newdevicesList;
	}

	public final List<AndroidDeviceController> listAllAndroidDevices(
			boolean persist, boolean isPrivate) {
		List<AndroidDeviceController> newDeviceList = new ArrayList<>();
		Collection<AndroidDebugBridge> bridges = AdbBridgeManager.getBridges();
		for (AndroidDebugBridge bridge : bridges) {
			if (AdbBridgeManager.getHost(bridge) != null
					&& (AdbBridgeManager.getHost(bridge).trim().equals("localhost") || AdbBridgeManager.getHost(bridge)
							.trim().equals("127.0.0.1"))) {
				newDeviceList
						.addAll(getLocalAndroidDevices(
								Arrays.asList(bridge.getDevices()),
								AdbBridgeManager.getHost(bridge), persist));
			}

		}
		if (CloudSettings.CLOUD_MODE == StateConstants.STATE_1) {
			List<String> servers = CloudServerManager.getInstance()
					.getServerNames();
			for (String serverName : servers) {
				newDeviceList.addAll(getCloudAndroidDevices(serverName,
						persist, isPrivate));
			}
		}
		return newDeviceList;

	}

	/**
	 * Lists BlackBerry pins only on Windows, each as a device with an empty password. Any failure
	 * gives an empty list.
	 */
	public static List<BlackBerryDevice> listDevicesFromBridge() {
		List<BlackBerryDevice> result = new ArrayList<>();
		if (OsUtils.isWindows()) {
			try {
				List<?> list = BlackBerryDeviceFinder.listAvailablePins();
				for (Object device : list) {
					result.add(new BlackBerryDevice(device.toString(), ""));
				}
			} catch (Exception e) {
				_log.error("Failed to get the device list", e);
				return Collections.emptyList();
			}
		}
		return result;
	}

	/**
	 * On macOS, or when Windows Phone is disabled, returns a new mutable list. A failure from the
	 * device manager returns Collections.emptyList(), which cannot be modified.
	 */
	public final List<WindowsPhoneDevice> getWindowsPhoneDevices() {
		WPDeviceListMsg WPdeviceList = null;
		if (OsUtils.isMac() || ImageStudioApp.isWindowsPhoneDisabled()) {
			return new LinkedList<>();
		}

		try {
			WPdeviceList = WPDeviceManager.getInstance().getDeviceList();
		} catch (Exception e) {
			_log.error("Failed to get the device list", e);
			return Collections.emptyList();
		}
		return toWindowsPhoneDevices(WPdeviceList.getDevices());
	}

	/**
	 * Adds cloud Windows Phone devices from every server whatever the cloud mode, unlike the
	 * Android and iOS listings, which check for STATE_1.
	 */
	public final List<WindowsPhoneDevice> toWindowsPhoneDevices(
			WPDeviceMsg[] wPdevices) {
		List<WindowsPhoneDevice> devices = new ArrayList<WindowsPhoneDevice>();
		if (wPdevices != null) {
			for (WPDeviceMsg wpBean : wPdevices) {
				if (findDevice("wp:" + WindowsPhoneDevice.getDeviceId(wpBean)) == null) {
					devices.add(new WindowsPhoneDevice(wpBean));
				}
			}
		}
		List<String> serverNames = CloudServerManager.getInstance()
				.getServerNames();
		for (String serverName : serverNames) {
			devices.addAll(getCloudWindowsPhoneDevices(serverName, true, true));
		}
		return devices;
	}

	/**
	 * Builds controllers for connected bridges whose serial is registered under neither "ios:" nor
	 * "ios_app:". isIOS chooses between IosDevice and IPhoneDevice.
	 */
	public final List<IosDeviceController> getIosDevices(
			List<DeviceBridge> connectedDevices, boolean isIOS, boolean isPrivate) {
		List<IosDeviceController> devicesList = new ArrayList<IosDeviceController>();
		for (DeviceBridge iosDevice : connectedDevices) {
			AbstractDevice mObject = findDevice((isIOS ? "ios:" : "ios_app:") + iosDevice.serialNumber);
			if(mObject == null) mObject = findDevice((!isIOS ? "ios:" : "ios_app:") + iosDevice.serialNumber);
			if (mObject != null) {
				continue;
			}
			if (iosDevice.connected) {
				// A failure while reading properties logs a warning and skips only that bridge.
				try {
					DeviceInfoImpl info;
					if (isIOS) {
						info = new DeviceInfoImpl(iosDevice.serialNumber,
								iosDevice.serialNumber, DeviceType.IOS);
					} else {
						info = new DeviceInfoImpl(iosDevice.serialNumber,
								iosDevice.serialNumber, DeviceType.IOS_APP);
					}
					info.setAgentAddress(iosDevice.getAddress());
					DeviceGenericInfo properties = DeviceGenericInfo
							.initFromDevice(iosDevice);
					info.setIosModel(IosDeviceModel.convert(properties
							.getModel()));
					info.setName(properties.getName());
					info.setHost("usb");
					IosDeviceController device;
					if (isIOS) {
						device = new IosDevice(info);
					} else {
						device = new IPhoneDevice(info);
					}
					RemoteDeviceManager.getInstance().updateReservedStatus(
							device.getDeviceInfo());
					// Since only connected bridges reach this point, Ready depends on the
					// reservation alone.
					device.setState(iosDevice.connected
							&& device.getDeviceInfo().isReserved()
									? DeviceStatus.Ready
									: DeviceStatus.Offline);
					devicesList.add(device);
				} catch (Exception e) {
					_log.warn("Could not get properties for device " + mObject,
							e);
				}
			}
		}
		if (CloudSettings.CLOUD_MODE == StateConstants.STATE_1) {
			List<String> servers = CloudServerManager.getInstance()
					.getServerNames();
			for (String serverName : servers) {
				devicesList.addAll(getCloudIosDevices(serverName, isIOS,
						isPrivate));
			}
		}
		return devicesList;

	}

	/**
	 * Returns iOS devices from one cloud server that are registered under neither prefix. Setting
	 * checkAccess to false includes them all, without the access check.
	 */
	private List<IosDeviceController> getCloudIosDevices(String serverName,
			boolean isIOS, boolean checkAccess) {
		_log.debug("Getting the list of all iOS devices that are not presented from cloud server");
		CloudServerManager cloudServerManager = CloudServerManager
				.getInstance();
		Collection<CloudServerDeviceInfo> cloudServersList = cloudServerManager
				.getDevices(serverName, true);
		List<IosDeviceController> devicesList = new ArrayList<IosDeviceController>();
		for (CloudServerDeviceInfo cloudServerDeviceInfo : cloudServersList) {
			if (cloudServerDeviceInfo.getDeviceType().equals("iOS")) {
				String deviceString = (isIOS ? "ios:" : "ios_app:")
						+ cloudServerDeviceInfo.getDeviceId();
				AbstractDevice device = findDevice(deviceString); 
				if( device== null){
				device = findDevice((!isIOS ? "ios:" : "ios_app:")
						+ cloudServerDeviceInfo.getDeviceId());
				}
				if (device == null) {
					DeviceInfoImpl info;
					if (isIOS) {
						// The server's description becomes the device name and its id the serial.
						info = new DeviceInfoImpl(
								cloudServerDeviceInfo.getDescription(),
								cloudServerDeviceInfo.getDeviceId(),
								DeviceType.IOS);
					} else {
						info = new DeviceInfoImpl(
								cloudServerDeviceInfo.getDescription(),
								cloudServerDeviceInfo.getDeviceId(),
								DeviceType.IOS_APP);
					}

					info.setAgentAddress(cloudServerDeviceInfo.getAgentHost()
							+ ":" + cloudServerDeviceInfo.getAgentPort());
					info.setHost("usb");
					info.setIosModel(IosDeviceModel.convert(cloudServerDeviceInfo.getDeviceModel()));
					IosDeviceController cloudDevice;
					if (isIOS) {
						cloudDevice = new IosDevice(info);
					} else {
						cloudDevice = new IPhoneDevice(info);
					}
					CloudServerManager.getInstance().updateReservedStatus(
							serverName, cloudDevice.getDeviceInfo());
					if (!checkAccess
							|| canUserAccessCloudDevice(cloudServerDeviceInfo)) {
						if (cloudDevice.getDeviceInfo().isReserved()
								&& "online".equalsIgnoreCase(cloudServerDeviceInfo
										.getDeviceStatus())) {
							cloudDevice.setState(DeviceStatus.Ready);
						} else {
							cloudDevice.setState(DeviceStatus.Offline);
						}
						devicesList.add(cloudDevice);
					}
				}
			}
		}
		return devicesList;
	}

	/**
	 * Unregisters a device. Closing runs on its own thread so the caller does not wait on it. The
	 * device is set Offline and listeners are told before its cached info is dropped.
	 */
	public final void removeDevice(AbstractDevice device) {
		new DeviceCloseThread(this, "device close", device).start();
		devices.remove(device);
		com.torlelin.device.adb.DeviceManager.getInstance().clearAliasConfig(device.getDeviceInfo());
		device.setState(DeviceStatus.Offline);
		for (DeviceListener2 l : listeners) {
			l.onDeviceRemoved(device);
		}
		DeviceInfoCache.getInstance().removeDeviceInfo(device);
		AbstractDevice removedDevice = device;
		// Sets stopped under requestLock and wakes both locks, so a grabber thread waiting on
		// either one can see the stop and exit.
		if (removedDevice.frameGrabber != null) {
			ScreenDumpThread capturer = removedDevice.frameGrabber;
			synchronized (capturer.requestLock) {
				capturer.stopped = true;
				capturer.requestLock.notifyAll();
			}
			synchronized (capturer.dumpReadyLock) {
				capturer.dumpReadyLock.notifyAll();
			}
		}
		// Saving after removal keeps the device from being restored by the next init.
		saveDevices();
	}

	/**
	 * Returns a new list, so callers may modify it without touching the registry.
	 */
	public final List<AbstractDevice> getDevicesByType(
			Set<DeviceType> deviceTypes) {
		List<AbstractDevice> result = new ArrayList<AbstractDevice>();
		for (AbstractDevice device : devices) {
			if (deviceTypes.contains(device.getDeviceType())) {
				result.add(device);
			}
		}
		return result;
	}

	/**
	 * Names collapse into a set, so devices that share a name appear once, and a null name appears
	 * at most once.
	 */
	public static Set<String> getDeviceNames(List<AbstractDevice> devices) {
		Set<String> names = new HashSet<String>();
		if (devices != null) {
			for (AbstractDevice device : devices) {
				names.add(device.getDeviceInfo().getName());
			}
		}

		return names;
	}

	/**
	 * An index that is out of range returns null instead of throwing.
	 */
	public final AbstractDevice getDeviceAt(int index) {
		try {
			return devices.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		} catch (Exception e) {
			_log.error("Got exception", e);
			return null;
		}
	}

	/**
	 * Called from the DeviceManager listener that getInstance installs.
	 */
	void notifyDeviceStatus(AbstractDevice device, DeviceStatus status) {
		for (DeviceListener2 l : listeners) {
			l.onDeviceStatusChanged(device, status);
		}
	}

	/**
	 * Each listener gets a plain onRefresh; the device itself is not passed on.
	 */
	public final void notifyDeviceUpdated(AbstractDevice device) {
		for (DeviceListener2 l : listeners) {
			l.onRefresh();
		}
	}

	/**
	 * Rewrites the saved list as DeviceInfo strings joined with ";;". init splits the same value
	 * on ";;" and passes each part to createDevice, and it drops entries that createDevice cannot
	 * resolve. Each device's alias settings are saved as well.
	 */
	public final void saveDevices() {
		StringBuffer sb = new StringBuffer();
		boolean isFirstDevice = true;
		AppSettings.getInstance().clearDeviceSettings();
		for (AbstractDevice d : devices) {
			if (!isFirstDevice) {
				sb.append(";;");
			}
			sb.append(d.getDeviceInfo().toString());
			isFirstDevice = false;
			com.torlelin.device.adb.DeviceManager.getInstance().saveAliasConfig(d.getDeviceInfo());
		}
		AppSettings.getInstance().setValue("devices", sb.toString());
	}

	public final boolean onSave(boolean flag) {
		saveDevices();
		return true;
	}

	public final void domainAdded(ImageDomain ab) {
	}

	public final void objectsChanged(ImageObject[] beans) {
	}

	/**
	 * Rerunning init for all prefixes is cheap for devices already registered, because
	 * createDevice returns them through findDevice.
	 */
	public final void projectOpened(Project data, Callback completedCallback) {
		init(null);
	};

	public final void projectModelChanged(ProjectModel model) {
	};

	public final void domainRemoved(ImageDomain ab) {
	};

	@Override
	public final void onDeviceConnected(IDevice device) {
		// A device that is registered and matches the adb device is marked Unauthorized on
		// connect. onDeviceChanged later moves it to Ready or Open.
		AbstractDevice info = findDevice(("adb:" + device.getSerialNumber()));
		if (info != null && info.matchesFilter(device)) {
			info.setState(DeviceStatus.Unauthorized);
		}
	}

	@Override
	public final void onDeviceChanged(IDevice device, String host) {
		AbstractDevice info = findDevice(("adb:")
				+ device.getSerialNumber());
		if (info != null && info.matchesFilter(device)) {
			// With no remote agent known for the host, the device is treated as local.
			if (RemoteDeviceManager.getInstance().findAgentByHost(host) == null) {
				info.getDeviceInfo().setAgentAddress("127.0.0.1");
			}
			if (info.getDeviceInfo().isRemote()) {
				RemoteDeviceManager.getInstance().updateReservedStatus(
						info.getDeviceInfo());
			}
			// An unreserved device keeps its current state.
			if (!info.getDeviceInfo().isReserved()) {
				_log.warn("Device "
						+ info.getDeviceInfo().getName()
						+ " is not reserved and was left offline.");
				return;
			}
			if (info.isWindowVisible()) {
				info.setState(DeviceStatus.Open);
			} else {
				info.setState(DeviceStatus.Ready);
			}
		} else {
			_log.warn("Device wasn't found in DeviceManager list");
		}
	}

	/**
	 * Resets one bridge type, or all of them when prefix is null. The localized Android label is
	 * mapped to "adb:". Matching devices are closed and their executors shut down, and the bridges
	 * are restarted. init then reloads the saved devices whose entries start with the lower-cased
	 * prefix.
	 */
	public final void resetDeviceBridge(String prefix) {
		if (prefix != null
				&& prefix.equalsIgnoreCase(Messages.getString("android.Device.Os.text",
						new Object[0]))) {
			prefix = "adb:";
		}

		final String realPrefix = prefix;
		for (AbstractDevice device : devices) {
			if (realPrefix != null
					&& !device.getDevicePrefix().toLowerCase()
							.startsWith(realPrefix.toLowerCase())) {
				continue;
			}
			device.close();
			device.executor.shutdownNow();
		}

		Thread resetiOSBridge = null;
		Thread resetWPBridge = null;

		if (prefix == null || prefix.equalsIgnoreCase("adb:")) {
			SwingWorker<Void, Void> worker = new AdbResetWorker(this);
			// Waits at most 15 seconds for the adb reset. A timeout is logged and the reset goes
			// on.
			try {
				worker.execute();
				worker.get(15, TimeUnit.SECONDS);
			} catch (InterruptedException | ExecutionException
					| TimeoutException e) {
				_log.error("Got exception", e);
			}
		}

		if (prefix == null
				|| prefix.equalsIgnoreCase(Messages
						.getString("ios.Device.Os.text", new Object[0]))) {
			resetiOSBridge = new IosBridgeThread(this, "reset ios bridge");
			((IosBridgeThread) resetiOSBridge).start();
		}

		if (prefix == null
				|| prefix.equalsIgnoreCase(Messages.getString(
						"windows.Phone.Device.Os.text", new Object[0]))) {
			resetWPBridge = new IpOverUsbThread(this, "reset windows phone bridge");
			((IpOverUsbThread) resetWPBridge).start();
		}

		// The iOS and Windows Phone resets run at the same time, and each gets up to 5 seconds
		// before init proceeds without it.
		if (resetiOSBridge != null) {
			try {
				resetiOSBridge.join(5000L);
			} catch (InterruptedException e) {
				_log.error("Got exception at iOS reset Bridge", e);
			}
		}

		if (resetWPBridge != null) {
			try {
				resetWPBridge.join(5000L);
			} catch (InterruptedException e) {
				_log.error("Got exception at Windows Phone reset Bridge", e);
			}
		}

		init(prefix);

	}

	private void init(String prefix) {
		// Runs unless restricted mode is on without restrictedModeDevices.
		if (!ImageStudioApp.restrictedMode
				|| (ImageStudioApp.restrictedMode && ImageStudioApp.restrictedModeDevices)) {
			Project project = AppSettings.getInstance().getProject();
			// move devices saved in the project to the application settings
			String devices = AppSettings.getInstance().getValue("devices");
			// Migrates once: if the application settings have no device list, the project's list
			// and every alias.* key are copied into the application settings and cleared from the
			// project.
			if (devices == null || devices.isEmpty()) {
				devices = project.getProperty("devices");
				if (devices != null && !devices.isEmpty()) {
					project.storeProperty("devices", null);
					AppSettings.getInstance().setValue("devices", devices);
					Properties properties = AppSettings.getInstance().getProject().getProperties();
					for (Object keyobj : properties.keySet()) {
						String key = String.valueOf(keyobj);
						if (key.startsWith("alias.")) {
							String value = properties.getProperty(key);
							AppSettings.getInstance().setValue(key, value);
							project.storeProperty(key, null);
						}
					}
				}
			}
			if (devices != null) {
				// Blank entries are skipped, and so are entries not starting with the lower-cased
				// prefix when one is given.
				for (String deviceName : devices.split(";;")) {
					if (deviceName.trim().isEmpty()
							|| (prefix != null && !deviceName
									.startsWith(prefix.toLowerCase()))) {
						continue;
					}
					try {
						AbstractDevice newDevice = createDevice(deviceName);
						if (newDevice != null) {
							AbstractDevice element = newDevice;
							// Opens only devices that come back Ready and are flagged
							// openOnStartup.
							if (element.getState() == DeviceStatus.Ready
									&& element.getDeviceInfo() != null
									&& element.getDeviceInfo().openOnStartup) {
								newDevice.open();
							}
						}
					} catch (Exception ignored) {
					}
				}
			}
		}
	}

	/**
	 * Stops the script recorder only when it is recording and the device has the same name as the
	 * one RecordingController reports as current.
	 */
	public static void stopRecordingFor(AbstractDevice d) {
		AbstractDevice recordedDevice = RecordingController.getInstance().getCurrentDevice();
		if (d != null && recordedDevice != null) {
			ScriptRecorder r = ScriptRecorder.getInstance();
			if (r.recording && d.getDeviceInfo().getName()
					.equals(recordedDevice.getDeviceInfo().getName())) {
				ScriptRecorder.getInstance().stopRecording();
			}
		}
	}

	@Override
	public final void onDeviceDisconnected(IDevice device) {
		AbstractDevice deviceInfo = findDevice(("adb:" + device
				.getSerialNumber()));
		if (deviceInfo != null) {
			// Recording is stopped before the device disconnects.
			stopRecordingFor(deviceInfo);
			deviceInfo.disconnect();
		} else {
			_log.warn("Device wasn't found in DeviceManager list");
		}
	}

	public final AbstractDevice findDevice(String deviceId) {
		// The list's own lock is held so that concurrent adds or removes through the synchronized
		// list cannot change it mid-scan. The first device whose matchesAlias accepts the id wins.
		synchronized (devices) {
			for (AbstractDevice device : devices) {
				if (device.matchesAlias(deviceId)) {
					return device;
				}
			}
		}
		return null;
	}

	public final void nameChanged(String newPort) {
	}

	@Override
	public final void onConnected(DeviceBridge bridge) {
		String deviceId = ("ios:" + bridge.serialNumber);
		AbstractDevice device = findDevice(deviceId);
		if (device == null) {
			device = findDevice(("ios_app:") + bridge.serialNumber);
		}
		if (device != null) {
			DeviceInfoCache cache = DeviceInfoCache.getInstance();
			DeviceGenericInfo info = cache.getDeviceInfo(device);
			_log.info(info);

			// The state is changed only when updateStatus accepts the bridge and the device is
			// reserved. Open or Ready is set only when it differs from the current state.
			if (device.updateStatus(bridge, false)) {
				device.getDeviceInfo().setAgentAddress(bridge.getAddress());
				if (device.getDeviceInfo().isRemote()) {
					RemoteDeviceManager.getInstance().updateReservedStatus(
							device.getDeviceInfo());
				}
				if (!device.getDeviceInfo().isReserved()) {
					_log.warn("Device "
							+ device.getDeviceInfo().getName()
							+ " is not reserved and was left offline.");
					return;
				}
				if (device.isWindowVisible()
						&& device.getState() != DeviceStatus.Open) {
					device.setState(DeviceStatus.Open);
				} else {
					if (!device.isWindowVisible()
							&& device.getState() != DeviceStatus.Ready) {
						device.setState(DeviceStatus.Ready);
					}
				}
				return;
			}
		}

		// Reached when no device matches, or when updateStatus rejects the bridge.
		_log.warn("Device " + bridge.serialNumber
				+ " wasn't found in DeviceManager list");
	}

	@Override
	public final void onDisconnected(DeviceBridge bridge) {
		String deviceId = ("ios:") + bridge.serialNumber;
		AbstractDevice deviceInfo = findDevice(deviceId);
		if (deviceInfo == null) {
			deviceInfo = findDevice(("ios_app:") + bridge.serialNumber);
		}
		// Only usb-hosted devices are disconnected. A registered device on another host gets the
		// same warning as an unknown one.
		if (deviceInfo != null
				&& "usb".equalsIgnoreCase(deviceInfo.getDeviceInfo()
						.getHost())) {
			stopRecordingFor(deviceInfo);
			deviceInfo.disconnect();
		} else {
			_log.warn("Device wasn't found in DeviceManager list");
		}
	}

	/**
	 * Checks if the given name is unique in the device registry
	 * 
	 * @param name
	 *            - the device name to check
	 * @param current
	 *            - the device this name belongs to, if any. Name matches of
	 *            this device will be ignored
	 * @return true if the device name is unique
	 */
	public final boolean isNameUnique(String name, AbstractDevice current) {
		// current is compared by reference, so only that exact object's name is ignored.
		for (AbstractDevice device : devices) {
			if (device != current
					&& name.equals(device.getDeviceInfo().getName())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Exact string match with no trimming, unlike the host check in listAllAndroidDevices.
	 */
	private static boolean isLocalHost(String host) {
		return host.equals("127.0.0.1")
				|| host.equals("localhost");
	}

	/**
	 * Accepts a serial, a full DeviceInfo string or a name, all compared ignoring case. The first
	 * device matching any of the three wins.
	 */
	public final String getSerialNumberFor(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}

		String shortName = name;
		// A short name is taken only when the colon is not the first character. It is the second
		// colon segment: "adb:Pixel" gives "Pixel", and "ios:usb:X" gives "usb".
		if (name.indexOf(':') > 0) {
			shortName = name.split(":")[1];
		}

		for (AbstractDevice d : devices) {
			if (d == null || d.getDeviceInfo() == null) {
				continue;
			}
			if (name.equalsIgnoreCase(d.getDeviceInfo().getSerialNumber())) {
				return d.getDeviceInfo().getSerialNumber();
			}
			if (name.equalsIgnoreCase(d.getDeviceInfo().toString())) {
				return d.getDeviceInfo().getSerialNumber();
			}
			if (shortName.equalsIgnoreCase(d.getDeviceInfo().getName())) {
				return d.getDeviceInfo().getSerialNumber();
			}
		}
		return null;
	}
}
