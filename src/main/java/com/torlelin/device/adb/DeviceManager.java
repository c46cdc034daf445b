/*
 * Keeps the shared list of Android and iOS devices (local, simulator and cloud-hosted) that the
 * tool works with, rebuilds them from stored spec strings, persists them and their alias
 * properties to the project configuration, and relays device events to registered listeners. A
 * singleton is created by getInstance, whose init call splits the "devices" property on ";;" and
 * passes each entry to findOrCreateDevice. That method reuses a device matched by alias or
 * dispatches on the "ios_app:" or "adb:" prefix to builders that consult the stored DeviceAlias,
 * the local iOS bridge, the adb bridge or the cloud server, and every built device goes through
 * addDevice. Bridge callbacks look devices up by serial number and move their state between Ready,
 * Open, Offline and Unauthorized. A static map keyed by serial number tracks the sample listener
 * attached to each device monitor.
 */
package com.torlelin.device.adb;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.DumpProducer;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceInfoUpdater;
import com.torlelin.device.DeviceFactory;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.IosDeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.device.android.DeviceEventCallback;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.DeviceConnection;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.AbstractDevice;
import com.torlelin.image.DeviceController;
import com.torlelin.image.ImageObject;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerLogic;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.image.agent.iphone.devices.IosDeviceManager;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.image.ImageDomain;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.ProjectChangeListener;
import com.torlelin.imagestudio.model.Scene;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.monitor.DeviceMonitor;
import com.torlelin.monitor.MonitorRegistry;
import com.torlelin.monitor.MonitorSampleListener;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.Dialogs;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Maintains devices, and adds/removes 
 * Calls DeviceListener for device updates
 */
public class DeviceManager implements IosDeviceListener, DeviceEventCallback, ProjectChangeListener {

	/**
	 * Appended to "alias.<name>" to form the key that records whether a device is an emulator;
	 * loadAliasConfig reads it back into the device info.
	 */
	public static final String EMULATOR_SUFFIX = ".is_emulator";
    /**
     * Appended to "alias.<name>" for a device's category; saveAliasConfig writes it only for
     * ANDROID devices.
     */
    public static final String CATEGORY_SUFFIX = ".CATEGORY";
    static final Logger _log = Logger.getLogger(DeviceManager.class);


    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls build only one
     * manager.
     */
    private static DeviceManager instance = null;
	/**
	 * Static and plain ArrayList, so registrations are shared across the process and are not
	 * guarded against concurrent modification.
	 */
	private static List<IosDeviceListener> managerListeners = new ArrayList<IosDeviceListener>();
	/**
	 * getInstance registers the manager itself here, so it receives its own status callbacks.
	 */
	private static List<DeviceEventCallback> statusListeners = new ArrayList<>();

	static final String LOCALHOST_IP = "127.0.0.1";

	/**
	 * Copy-on-write lets listener callbacks and bridge threads iterate while devices are added or
	 * removed; close swaps in a fresh empty list.
	 */
	private List<Device> devices = new CopyOnWriteArrayList<Device>();
	/**
	 * Each listener is held once; addDeviceListener checks for duplicates before adding.
	 */
	private List<DeviceListener> listeners = new CopyOnWriteArrayList<DeviceListener>();

    /**
     * Serial number to the sample listener attached by attachMonitorSample, so a later attach or
     * stopDeviceMonitor can detach exactly that listener from the monitor.
     */
    private static Map<String, MonitorSampleListener> monitors = Collections.synchronizedMap(new HashMap<>());
	

	private DeviceManager() {
	}

	/**
	 * init runs before the instance is registered as a status listener, and the iOS bridge is
	 * started on its own thread so this call does not wait for it; the iOS builders call
	 * IosDeviceManager.getInstance themselves when they need it.
	 */
	public synchronized static DeviceManager getInstance() {
		if (instance == null) {
			instance = new DeviceManager();
            instance.init();
            instance.addStatusListener(instance);

            new Thread(IosDeviceManager::getInstance, "IOS bridge init").start();
		}
		return instance;
	}

    /**
     * A simulator is an IOS_APP device whose emulator flag is set; real iOS devices and Android
     * emulators both return false.
     */
    public static boolean isIosSimulator(Device device) {
        return DeviceType.IOS_APP.equals(device.getDeviceType()) && device.isEmulator();
    }

	public List<IosDeviceListener> getManagerListeners() {
		return managerListeners;
	}

    private void addStatusListener(DeviceEventCallback deviceStatusListener) {
        statusListeners.add(deviceStatusListener);
    }

    public void addManagerListener(IosDeviceListener listener) {
		managerListeners.add(listener);	
	}

	public void removeManagerListener(IosDeviceListener listener) {
		managerListeners.remove(listener);	
	}

	/**
	 * Synchronized with the contains check so a listener registered twice still receives each
	 * event once.
	 */
	public synchronized void addDeviceListener(DeviceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

    protected static boolean isLocalHost(String host) {
        if (host == null) {
            _log.warn("address is null");
            return false;
        }
        return host.trim().equals(LOCALHOST_IP) || host.trim().equalsIgnoreCase("localhost");
    }

    public synchronized void removeDeviceListener(DeviceListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Case-insensitive linear scan returning the first match; a null argument returns null before
	 * the loop, and a device whose serial is null simply does not match.
	 */
	public Device getDeviceBySerialNumber(String serialNumber) {
		if(serialNumber == null){
			return null;
		}
		for (Device d: devices) {
			if(serialNumber.equalsIgnoreCase(d.getDeviceInfo().getSerialNumber())){
				return d;
			}
		}
		return null;
	}
	
	
	/**
	 * A null name falls back to the current project's application name; an exact or partial alias
	 * match is returned before anything new is created.
	 */
	public Device findOrCreateDevice(String name) {
		if (name == null) {
			name = DeviceSelection.getInstance().getProject().getApplicationName();
		}
		Device found = findDeviceByAlias(name);
		if (found != null) {
			return found;
		}
		return createDevice(name);
	}
	
	/**
	 * The alias is loaded from the name with its prefix removed, e.g. "adb:R58M" loads alias
	 * "R58M" and goes to createAndroidDevice; a name without "ios_app:" or "adb:" throws.
	 */
	private Device createDevice(String name) {
        Device dd = null;
        DeviceAlias deviceAlias = (new DeviceAlias(stripDevicePrefix(name))).load();
        if (name.startsWith("ios_app:")) {
            dd = createIosDevice(name, deviceAlias);
        } else if (name.startsWith("adb:")) {
            dd = createAndroidDevice(name, deviceAlias);
        } else {
            _log.error("Failed to find device: " + name);
            throw new RuntimeException("Failed to find device: " + name);
        }
		return dd;
	}

	/**
	 * Three cases: an alias with no stored identity and four colon parts (e.g. "ios_app:usb:x:y")
	 * builds from the parts, one with two parts ("ios_app:<sn>") looks the serial up on the local
	 * bridge, and anything else is built from the stored alias.
	 */
	private Device createIosDevice(String name, DeviceAlias deviceAlias) {
        _log.info("create iOS device from name: " + name);
		Device dd = null;

		String[] parts = name.split(":");
        if (deviceAlias.hasNoIdentity() && parts.length == 4) {
            dd = createIosDeviceFromParts(parts);
        } else if (deviceAlias.hasNoIdentity() && parts.length == 2) {
            dd = findLocalIosDevice(parts[1]);
        } else {
            dd = createIosDeviceFromSpec(deviceAlias);
		}

		// addDevice replaces any registered device with the same serial number and notifies
		// listeners.
		addDevice(dd);

		return dd;
	}

    private Device createIosDeviceFromSpec(DeviceAlias da) {
		Device deviceDescriptor;

        if (da.hasNoIdentity()) {
            throw new RuntimeException("Cannot identify any device by such name or S\\N.");
		}

        String host = da.getRemoteAgentAddress().split(":")[0];
        DeviceInfoImpl deviceInfo = da.toDevice(DeviceType.IOS_APP);

        if (!isLocalHost(host)) {
            deviceDescriptor = IosSimulatorFactory.wrapDevice(deviceInfo);
            DeviceFactory.refreshCloudInfo(deviceDescriptor);
            // Set after the cloud refresh so the alias name is what the device ends up with.
            deviceInfo.setName(da.getDeviceName());
        } else if (!deviceInfo.isEmulator()) {
            try {
                deviceDescriptor = findLocalIosDevice(da.getDeviceSerialNumber());
                deviceDescriptor.getDeviceInfo().setName(da.getDeviceName());
                loadAliasConfig(deviceDescriptor.getDeviceInfo());
            } catch (InternalException ie){
                deviceDescriptor = IosSimulatorFactory.wrapDevice(deviceInfo);
            }
        } else {
            deviceDescriptor = IosSimulatorFactory.createSimulatorDevice(deviceInfo);
        }

		return deviceDescriptor;
	}

    /**
     * Throws InternalException with the DEVICE_INTERACTION code when the serial is unknown or the
     * device is not connected; createIosDeviceFromSpec catches it to fall back to the alias data.
     */
    private Device findLocalIosDevice(String sn) {
        IosDevice agentDevice =
                IosDeviceManager.getInstance().getDeviceBySerial(sn);
        if (agentDevice == null || !agentDevice.isConnected()){
            throw new InternalException(null, "Failure. local iOS device can't be found by SN = " + sn,
                    InternalException.DEVICE_INTERACTION);
        }
        return IosSimulatorFactory.wrapAgentDevice(agentDevice);
    }

	private Device createIosDeviceFromParts(String[] parts) {
		IosDeviceController dd;
		// "usb" picks whatever device the bridge reports as connected; any other value is passed
		// with the third part to createAppIosDevice.
		if (parts[1].equals("usb")) {
			IosDevice agentDevice =
                    IosDeviceManager.getInstance().getConnectedDevice();
			if (agentDevice == null) {
                throw new RuntimeException("Failure. iOS device cannot be found.");
			}
            dd = IosSimulatorFactory.wrapAgentDevice(agentDevice);
		} else {
			dd = IosSimulatorFactory.createAppIosDevice(parts[1], parts[2]);
		}
		return dd;
	}

	private Device createAndroidDevice(String deviceId, DeviceAlias da) {
		Device dd;

		if (da.hasNoIdentity()) {
			AndroidDevice adbDevice = AdbBridgeManager.getInstance().findDevice(deviceId, "127.0.0.1:5037");
			if (adbDevice == null) {
				return null;
			}
			dd = AdbBridgeManager.createAndroidDevice(adbDevice);
			dd.setState(adbDevice.isOnline() ? DeviceStatus.Ready : DeviceStatus.Offline);


			// The id becomes the display name only when the bridge supplied none.
			if (dd.getDeviceInfo().getName() == null) {
				dd.getDeviceInfo().setName(deviceId);
			}
		}
		else {
            dd = createAndroidDeviceFromSpec(da);
        }

        addDevice(dd);

		return dd;
	}

    /**
     * Remote hosts get a cloud-refreshed stub named from the alias. Locally, a device found on the
     * adb server at the alias's agent address is Ready only when it is both online and reserved,
     * otherwise Offline; a device not found still gets an Offline stub built from the alias, so it
     * stays in the list.
     */
    private Device createAndroidDeviceFromSpec(DeviceAlias da) {
        Device ddStub;
        if (da.hasNoIdentity()) {
            throw new RuntimeException("Cannot identify any device by such name or S\\N.");
        }

        String host = da.getRemoteAgentAddress().split(":")[0];

        if (!isLocalHost(host)) {
            DeviceInfoImpl deviceInfo = da.toDevice(DeviceType.ANDROID);
            ddStub = AdbBridgeManager.createDevice(deviceInfo);
            DeviceFactory.refreshCloudInfo(ddStub);
            deviceInfo.setName(da.getDeviceName());
        } else {
            AndroidDevice adbDevice = AdbBridgeManager.getInstance().findDevice(
                    "adb:" + da.getDeviceSerialNumber(), da.getRemoteAgentAddress());
            if (adbDevice != null){
                ddStub = AdbBridgeManager.createAndroidDevice(adbDevice);
                ddStub.getDeviceInfo().setName(da.getDeviceName());
                loadAliasConfig(ddStub.getDeviceInfo());
                ddStub.setState(adbDevice.isOnline() && ddStub.getDeviceInfo().isReserved()?
                        DeviceStatus.Ready:DeviceStatus.Offline);
            } else {
                ddStub = AdbBridgeManager.createDevice(da.toDevice(DeviceType.ANDROID));
                ddStub.setState(DeviceStatus.Offline);
            }
        }
        return ddStub;
    }

    /**
     * Accepts "adb:", "ios:" and "ios_app:" prefixes; any other id throws, which the callers
     * propagate.
     */
    private String stripDevicePrefix(String deviceId) {
        String result;
        if (deviceId.startsWith("adb:")) {
            result = deviceId.substring("adb:".length());
        } else if (deviceId.startsWith("ios:")) {
            result = deviceId.substring("ios:".length());
        } else if (deviceId.startsWith("ios_app:")) {
            result = deviceId.substring("ios_app:".length());
        } else {
            throw new RuntimeException("Failed to find device: " + deviceId);
        }
        return result;
    }

    /**
     * Adding the same object again returns true without notifying anyone; another object with the
     * same serial is removed first, which closes it, notifies removal and saves the list.
     */
    public boolean addDevice(Device dd) {
        if (AppConfig.useApplicationManager) {
            _log.debug( "GRID DEBUG: Adding device " + dd + " to device manager");
        }
        Device alreadyAddedDevice = getDeviceBySerialNumber(dd.getDeviceInfo().getSerialNumber());
        if (alreadyAddedDevice == dd) {
            return true;
        }

        if (alreadyAddedDevice != null) {
            removeDevice(alreadyAddedDevice);
        }

        // In load-test mode only Android devices are admitted.
        if (AppConfig.isLoadTest && !DeviceType.ANDROID.equals(dd.getDeviceType())) {
            return false;
        }

        // Checked against the list as it is after any replacement: with two devices already
        // present a third is refused with an error dialog.
        if (AppConfig.isTmOnly && devices.size() > 1) {
            Dialogs.showError(MessageBundle.getString("addDevice.Error.tooManyDevices.message"),
                    MessageBundle.getString("addDevice.Error.tooManyDevices.title"));
            return false;
        }

        // State is resolved only when unset or Unknown: a local device is Ready if reserved and
        // online, a remote one is Ready only if tryReserve(false) succeeds, and a failed
        // reservation attempt leaves it Offline.
        if (dd.getState() == null || dd.getState().equals(DeviceStatus.Unknown)) {
            if (!dd.getDeviceInfo().isRemote()) {
                dd.setState(dd.getDeviceInfo().isReserved() && dd.isOnline() ? DeviceStatus.Ready : DeviceStatus.Offline);
            } else {
                try {
                    dd.setState(dd.tryReserve(false) ? DeviceStatus.Ready : DeviceStatus.Offline);
                } catch (Exception e) {
                    dd.setState(DeviceStatus.Offline);
                }

            }
        }

        devices.add(dd);
        notifyDeviceAdded(dd);
        return true;
    }

    /**
     * The base name is the suggested name if non-empty, else the info's name, else (when that is
     * empty or equals the serial) the iOS model for IOS_APP devices or the device type. If another
     * device uses it, " (1)", " (2)" and so on are tried: with "Pixel" and "Pixel (1)" taken the
     * result is "Pixel (2)". At most devices.size()+1 suffixes are tried.
     */
    public String uniqueDeviceName(DeviceInfoImpl deviceInfo, String suggestedName) {
        String result = null;
        if (suggestedName != null && !suggestedName.isEmpty()) {
            result = suggestedName;
		} else {
            result = deviceInfo.getName();
			if (result == null || result.isEmpty() || result.equalsIgnoreCase(deviceInfo.getSerialNumber())) {
                result = DeviceType.IOS_APP.equals(deviceInfo.getDeviceType()) ?
                        String.valueOf(deviceInfo.getIosModel()) :
                        String.valueOf(deviceInfo.getDeviceType());
			}
		}
        String basename = result;
		int baseindex = 1;
        for (int i = baseindex; i <= devices.size()+ baseindex && !isNameUnusedBy(result, deviceInfo); i++) {
            result = basename + " (" + i + ")";
        }
		return result;
	}

    /**
     * Concatenates the lists returned for each agent URL the cloud client knows; an empty URL list
     * yields an empty result.
     */
    public List<CloudServerDeviceInfo> getCloudServerDeviceInfos() {
        List<CloudServerDeviceInfo> result = new ArrayList<>();
        for (String agentURL : CloudServerClient.getInstance().getAgentUrls()) {
            List<CloudServerDeviceInfo> infos = getCloudServerDeviceInfoList(agentURL);
            result.addAll(infos);
        }
        return result;
	}

    /**
     * Keeps cloud devices of the given type whose serial is not yet registered, sets the host of
     * iOS ones to "usb", refreshes each from the cloud server and, when reservedForCurrentUserOnly
     * is set, keeps only reserved ones. A device that fails conversion is logged and skipped.
     */
    private List<DeviceInfoImpl> getCloudDevicesNotPresent(DeviceType deviceType,
            boolean reservedForCurrentUserOnly) {
		_log.debug("Getting the list of all the " + deviceType.getDeviceTypeString() + " deviceInfos" + " that are not presented from cloud server.");
        List<CloudServerDeviceInfo> cloudserverDeviceInfos = getCloudServerDeviceInfos();
        List<DeviceInfoImpl> deviceInfoList = new ArrayList<>();
        for (CloudServerDeviceInfo cloudServerDeviceInfo : cloudserverDeviceInfos) {
            if (cloudServerDeviceInfo.getDeviceType().equals(deviceType.getDeviceTypeString())
                    && findDeviceBySerialNumber(cloudServerDeviceInfo.getDeviceId()) == null) {
                try {
                    DeviceInfoImpl deviceInfo = DeviceFactory.fromCloudInfo(cloudServerDeviceInfo);
                    if (DeviceType.IOS_APP.equals(deviceInfo.getDeviceType())) {
                        deviceInfo.setHost("usb");
                    }
                    CloudServerClient.getInstance().updateDeviceInfo(deviceInfo);

					if (!reservedForCurrentUserOnly || deviceInfo.isReserved()) {
						deviceInfoList.add(deviceInfo);
					}
                } catch (Exception e) {
                    _log.error("could not create deviceInfo from cloud device info " + cloudServerDeviceInfo, e);
                }
            }
        }
        return deviceInfoList;
    }
/**
 * Retrieve devices NOT present from cloud server
 * @param reservedForCurrentUserOnly If true, the method will return only devices that are currently reserved.
 *                                   Otherwise, it will return deviceInfos for all found devices that are not
 *                                   presented from cloud server.
 * @return List of deviceInfos
 */
    public List<DeviceInfoImpl> getDeviceInfosNotPresentFromCloud(boolean reservedForCurrentUserOnly) {
		_log.debug("Getting the list of all the deviceInfos that are not presented from cloud server.");

		List<CloudServerDeviceInfo> cloudserverDeviceInfos = getCloudServerDeviceInfos();
        CloudServerLogic.logDebug("getDeviceInfoListNotPresentedFromCloudServer: number of devices found on cloud server: " + cloudserverDeviceInfos.size());

		List<DeviceInfoImpl> deviceInfoList = new ArrayList<>();
		// Same filtering as getCloudDevicesNotPresent but across every device type and with each
		// step written to the cloud debug log.
		for (CloudServerDeviceInfo cloudServerDeviceInfo : cloudserverDeviceInfos) {
			boolean isDevicePresentInDeviceManager = findDeviceBySerialNumber(cloudServerDeviceInfo.getDeviceId()) != null;
            CloudServerLogic.logDebug("Device: " + cloudServerDeviceInfo.getDeviceId()
                    + " is in device manager: " + isDevicePresentInDeviceManager);
			if (!isDevicePresentInDeviceManager) {
				try {
					DeviceInfoImpl deviceInfo = DeviceFactory.fromCloudInfo(cloudServerDeviceInfo);
                    if (DeviceType.IOS_APP.equals(deviceInfo.getDeviceType())) {
                        deviceInfo.setHost("usb");
                    }
                    CloudServerClient.getInstance().updateDeviceInfo(deviceInfo);

                    CloudServerLogic.logDebug("getDeviceInfoListNotPresentedFromCloudServer: reservedForCurrentUserOnly: "
							+ reservedForCurrentUserOnly + " deviceInfo.isReserved(): " + deviceInfo.isReserved());
					if (!reservedForCurrentUserOnly || deviceInfo.isReserved()) {
						deviceInfoList.add(deviceInfo);
					}
				} catch (Exception e) {
					_log.error("could not create deviceInfo from cloud device info " + cloudServerDeviceInfo, e);
				}
			} 
		}
		return deviceInfoList;
	}

    /**
     * Each unregistered adb device is converted and updated from the cloud using the given host,
     * then named from its model property; a remote device whose host is a known agent is updated
     * again using the local address. A failure for one device is logged and the rest continue.
     */
    private List<DeviceInfoImpl> getAndroidDeviceInfosNotPresent(Collection<AndroidDevice> adbDeviceList,
            String host) {
        _log.debug("Get the list of all Android devices that are not presented");
        List<DeviceInfoImpl> devInfosFromAdbList = new ArrayList<>();
        for (AndroidDevice adbDevice : adbDeviceList) {
            Device dd = findDeviceBySerialNumber(adbDevice.getSerialNumber());
            if (dd == null) {
                try {
                    DeviceInfoImpl devInfo = DeviceFactory.fromAndroidDevice(adbDevice);
                    DeviceInfoUpdater.updateFromCloud(host, devInfo);
                    devInfo.setName(adbDevice.getProperty(AndroidProp.MODEL.get()));
                    if (devInfo.isRemote() && RemoteAgentManager.getInstance().findAgentIgnoreCase(host) != null) {
                        DeviceInfoUpdater.updateFromCloud(AdbBridgeManager.getLocalAddress(),
                                devInfo);
                    }
                    devInfosFromAdbList.add(devInfo);
                } catch (Exception e) {
                    _log.warn("could not create device for adb:" + adbDevice.getSerialNumber(), e);
                }
            }
        }
        return devInfosFromAdbList;
    }

	
	/**
	 * Passing true filters only the cloud part by reservation; unregistered local adb and iOS
	 * devices are always included.
	 */
	public List<DeviceInfoImpl> getAllDeviceInfosNotPresent() {
		List<DeviceInfoImpl> devInfoList = new ArrayList<>();
        devInfoList.addAll(getAndroidDeviceInfos(true));
        devInfoList.addAll(getIosDeviceInfos(true));
		return devInfoList;
	}

    /**
     * Only bridges whose host is local contribute adb devices, and a failing bridge is logged
     * without stopping the others; cloud Android devices are appended afterwards.
     */
    public List<DeviceInfoImpl> getAndroidDeviceInfos(boolean reservedOnly) {
        List<DeviceInfoImpl> devicesInfoFromAdbList = new ArrayList<>();
        for (DeviceConnection gateway : AdbBridgeManager.getBridges()) {
			try {
                if (isLocalHost(gateway.getHost())) {
                    devicesInfoFromAdbList.addAll(getAndroidDeviceInfosNotPresent(
                            Arrays.asList(gateway.getDevices()), AdbBridgeManager.getLocalAddress()));
                }
			} catch (Exception e) {
                _log.error("Could not process devices from host " + (gateway == null ? "null" : gateway.getHost()));
			}
		}

        devicesInfoFromAdbList.addAll(getCloudDevicesNotPresent(DeviceType.ANDROID, reservedOnly));
        return devicesInfoFromAdbList;
    }
	
	/**
	 * Local iOS devices count only when they are connected and not yet registered; cloud iOS
	 * devices are appended afterwards.
	 */
	public List<DeviceInfoImpl> getIosDeviceInfos(boolean reservedOnly) {
		List<IosDevice> iosDeviceList = IosDeviceManager.getInstance().getDevices();

        List<DeviceInfoImpl> iosDeviceInfoList = new ArrayList<>();
		for (IosDevice iosDevice : iosDeviceList) {
            Device dd = findDeviceBySerialNumber(iosDevice.getSerialNumber());
            if (dd == null && iosDevice.isConnected()) {
				try {
					iosDeviceInfoList.add(DeviceFactory.fromIosDevice(iosDevice));
				} catch (Exception e1) {
                    _log.warn("Could not get properties for device " + iosDevice.getSerialNumber(), e1);
				}
			} 
		}

        iosDeviceInfoList.addAll(getCloudDevicesNotPresent(DeviceType.IOS_APP, reservedOnly));

		return iosDeviceInfoList;
	}
	
    /**
     * In application-manager mode the cached cloud records are used and agentURL is not consulted;
     * otherwise the server at that URL is queried.
     */
    private List<CloudServerDeviceInfo> getCloudServerDeviceInfoList(String agentURL) {
        List<CloudServerDeviceInfo> result= null;
        if (AppConfig.useApplicationManager) {
            CloudServerLogic.logDebug("Starting getAllCloudServerDeviceInfoList");
            Collection<AgentDeviceRecord> agentDeviceRecords = CloudCacheHolder.CACHE.getCloudServerRemoteDevices();
            CloudServerLogic.logDebug("getAllCloudServerDeviceInfoList: Number of cloud devices found: " + agentDeviceRecords.size());
            result = agentDeviceRecords.stream().map(AgentDeviceRecord::getServerDeviceInfo).collect(Collectors.toList());
        } else {
            result = CloudServerClient.getInstance().getDeviceInfos(agentURL);
        }
        return result;
	}

	/**
	 * Closing runs on its own thread while the device is taken out of the list right away. Alias
	 * keys are cleared under the device's current name, the state is set Offline, listeners are
	 * told, dumping stops, and saveDevices then writes a list that no longer includes this device.
	 */
	public void removeDevice(Device dd) {
		new DeviceCloseThread("device close", dd).start();
		devices.remove(dd);
        clearAliasConfig(dd.getDeviceInfo());

		try {
			dd.setState(DeviceStatus.Offline);
		} catch (Exception e) {
            _log.warn("Device " + dd.getDeviceInfo().getName() + " was unable set to offline status.");
		}

		notifyDeviceRemoved(dd);
		DumpProducer.stopFor(dd);
		saveDevices();
	}

	/**
	 * Returns the live list rather than a copy; callers can iterate it while it changes because it
	 * is copy-on-write.
	 */
	public List<Device> getDevices() {
		return devices;
	}

	/**
	 * Builds a new list of registered devices whose type is in the given set; an empty set yields
	 * an empty list.
	 */
	public List<Device> getDevicesByType(Set<DeviceType> deviceTypes) {
		List<Device> res = new ArrayList<Device>();
		for (Device d : devices) {
			if (deviceTypes.contains(d.getDeviceType())) {
				res.add(d);
			}
		}
		return res;
	}

	/**
	 * A null list yields an empty set; equal names collapse into one entry.
	 */
	public Set<String> getDeviceNames(List<Device> deviceList) {
		Set<String> names = new HashSet<String>();
		if (deviceList != null) {
			for (Device d : deviceList) {
				names.add(d.getDeviceInfo().getName());
			}
		}
		return names;
	}

	/**
	 * An out-of-range index yields null instead of an exception; any other failure is logged and
	 * also yields null.
	 */
	public Device getDeviceAt(int idx) {
		try {
			return getDevices().get(idx);
		} catch (IndexOutOfBoundsException e) {
			return null;
		} catch (Exception e) {
            _log.error("Got exception", e);
			return null;
		}
	}

	/**
	 * Entry point for DeviceEventCallback status changes; the manager forwards them to every
	 * DeviceListener.
	 */
	public void deviceStatusChange(Device device, DeviceStatus deviceStatus) {
		notifyDeviceStatusChanged(device, deviceStatus);
	}
	
	/**
	 * Each listener call is wrapped so an exception from one listener is logged and the remaining
	 * listeners are still notified; the other notify methods follow the same pattern.
	 */
	private void notifyDeviceStatusChanged(Device device, DeviceStatus deviceStatus) {
		for (DeviceListener listener : listeners) {
			try {
				listener.deviceStatusChange(device, deviceStatus);
			} catch (Exception e) {
                _log.error("Error in deviceStatusChange of listener: " + listener, e);
			}
		}
	}
	
	private void notifyDeviceAdded(Device device) {
		for (DeviceListener listener : listeners) {
			try {
                listener.deviceAdded(device);
			} catch (Exception e) {
                _log.error("Error in deviceAdded of listener: " + listener, e);
			}
		}
	}

    public void notifyStopRecording(Device device) {
		for (DeviceListener listener : listeners) {
			try {
                listener.stopRecording(device);
			} catch (Exception e) {
                _log.error("Error in stopRecording of listener: " + listener, e);
			}
		}
	}

	private void notifyDeviceRemoved(Device device) {
		for (DeviceListener listener : listeners) {
			try {
                listener.deviceRemoved(device);
			} catch (Exception e) {
                _log.error("Error in deviceRemoved of listener: " + listener, e);
			}
		}
	}

    public void notifyDeviceEdited(Device device) {
		for (DeviceListener listener : listeners) {
			try {
                listener.deviceEdited(device);
			} catch (Exception e) {
                _log.error("Error in deviceEdited of listener: " + listener, e);
			}
		}
	}
	
	/**
	 * Each device's info text is joined with ";;" under the "devices" key, the same string init
	 * splits and passes to findOrCreateDevice. iOS simulators are left out, and alias properties
	 * are saved for every device that is written.
	 */
	public void saveDevices() {
		StringBuilder devicesStr = new StringBuilder();
		
		boolean first = true;
		
		DeviceSelection.getInstance().getCurrentZone();
		
		for (Device l : devices) {
            if (DeviceType.IOS_APP == l.getDeviceType() && l.isEmulator()) {
                continue;
            }

			if (!first) {
				devicesStr.append(";;");
			}
			devicesStr.append(l.getDeviceInfo().toString());
			first = false;
            saveAliasConfig(l.getDeviceInfo());
		}
        ImageStudioConfiguration.getInstance().setProperty("devices", devicesStr.toString());
	}

    /**
     * Closes each device and clears the list without notifying listeners or saving, then closes
     * the iOS bridge.
     */
    public void close() {
        for (Device device : devices) {
            device.close();
        }
        devices = new CopyOnWriteArrayList<>();
        IosDeviceManager.getInstance().close();
    }

	@Override
	public boolean closeProject(boolean saveRecordings) {
		saveDevices();
		return true;
	}
	
	@Override
	public void currentZoneChanged(ImageDomain zone) {}

	@Override
	public void objectSelectionChanged(ImageObject[] objects) {}

	@Override
	public void projectChange(Project project, ProgressReporter progressReporter) {
		init();
	}

	@Override
	public void sceneChanged(Scene scene) {}


	@Override
	public void zoneChanged(ImageDomain zone) {}

	@Override
	public void zoneSaveAll() {}

    /**
     * When the device's status changes as it starts, the registered device is marked Unauthorized;
     * unknown serials are ignored.
     */
    @Override
    public void onStarted(AndroidDevice device) {
        Device dd = findDeviceBySerialNumber(device.getSerialNumber());
        if (dd != null && dd.updateStatus(device, true)) {
            dd.setState(DeviceStatus.Unauthorized);
		}
	}

    /**
     * The info is rebuilt from the adb device but keeps the user's name and reservation flag, is
     * updated from the cloud for this host, and then replaces the old info.
     */
    @Override
    public void onStateChanged(final AndroidDevice device, String host) {
        Device dd = findDeviceBySerialNumber(device.getSerialNumber());
        if (dd == null) {
            _log.warn("New connected device " + device.getSerialNumber() + " wasn't found in DeviceManager list");
			return;
		}
        DeviceInfoImpl deviceInfoImpl = DeviceFactory.fromAndroidDevice(device);
        deviceInfoImpl.setName(dd.getDeviceInfo().getName());
        deviceInfoImpl.setReserved(dd.getDeviceInfo().isReserved());
        DeviceInfoUpdater.updateFromCloud(host, deviceInfoImpl);

        ((AbstractDevice) dd).setDeviceInfo(deviceInfoImpl);

        // Only when updateStatus reports a change: a reserved device becomes Open if connected and
        // Ready otherwise, while an unreserved one is only logged.
        if(dd.updateStatus(device, false)) {
            if (dd.getDeviceInfo().isReserved()) {
                if (dd.isConnected()) {
                    dd.setState(DeviceStatus.Open);
                } else {
                    dd.setState(DeviceStatus.Ready);
                }
            } else
                    _log.warn("Device " + dd.getDeviceInfo().getName() + " is not reserved and it's status is " + dd.getState());
        }


        _log.info(deviceInfoImpl.toDetailedString());
	}
	
	/**
	 * Skipped when the app is disabled or in application-manager mode. Blank entries such as the
	 * one after a trailing ";;" are skipped, and an entry that throws is dropped so the remaining
	 * devices still load.
	 */
	public void init() {
		if (AppConfig.isDisabled() || AppConfig.useApplicationManager) {
			return;
		}
		ImageStudioConfiguration config = ImageStudioConfiguration.getInstance();
		String devicesList = config.getProperty3("devices");
		if (devicesList != null) {
			for (String deviceName : devicesList.split(";;")) {
				if (!deviceName.trim().isEmpty()) {
					try {
						Device found = findOrCreateDevice(deviceName);
                        _log.info("loaded device " + found);
                    } catch (Exception e) {
						// devices that cannot be restored are skipped
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing when monitoring is unsupported; otherwise the serial's monitor is initialised
	 * for the device type and remote flag, and holds up to 1800 samples under the application
	 * manager.
	 */
	public static void initDeviceMonitor(Device dd, boolean attachSampleListener) {
		if (!isMonitoringSupported(dd)) {
            return;
		}

		DeviceMonitor monitor = MonitorRegistry.getInstance().getMonitor(dd.getDeviceInfo().getSerialNumber());
		monitor.initHandler(dd.getDeviceInfo().getDeviceType(), dd.getDeviceInfo().isRemote());
		
		// Larger sample capacity when used by the ApplicationManager.
		if (AppConfig.useApplicationManager) {
			monitor.setMaxSamples(1800);
		}

		if (attachSampleListener) {
            attachMonitorSample(dd, monitor);
		}
	}
	
	/**
	 * Attaches a sample listener to the device monitor, replacing the one attached before.
	 * 
	 * @param dd
	 * @param monitor
	 */
    private static void attachMonitorSample(Device dd, DeviceMonitor monitor) {
        // Removing the previous listener first keeps at most one listener from this class per
        // serial number on the monitor.
        MonitorSampleListener removed = monitors.remove(dd.getDeviceInfo().getSerialNumber());
		if (removed != null) {
			monitor.removeListener(removed);
		}

        MonitorSampleListener monitorListener = (sample) -> {

        };

        monitors.put(dd.getDeviceInfo().getSerialNumber(), monitorListener);
		monitor.addListener(monitorListener);
	}

    /**
     * Returns false when the configuration disables monitoring; for IOS and IOS_APP devices also
     * when the device is USB-connected or an emulator, or when its version is below 9.0 (e.g.
     * 8.4). Other device types are supported unless the property disables them.
     */
    private static boolean isMonitoringSupported(Device dd) {
        boolean isSupport = true;
		ImageStudioConfiguration config = (ImageStudioConfiguration) AppConfiguration.getInstance();
		if (config != null && config.getBoolean(ProjectProperty.MONITORING_DISABLE)) {
            _log.debug("Resource Monitoring is disabled with an app property");
            isSupport = false;
		} else if (dd.getDeviceInfo().getDeviceType() == DeviceType.IOS || dd.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP) {
			if (dd.getDeviceInfo().isUsbConnected() || dd.getDeviceInfo().isEmulator()) {
                _log.warn("Could not initDeviceMonitor on device: " + dd + " because the device is simulator / has WiFi connection.");
                isSupport = false;
            } else if (9.0 > dd.getDeviceInfo().getVersionNumber()) {
                _log.debug("Resource usage monitoring is not supported for iOS version prior to 9");
                isSupport = false;
            }
        }
        return isSupport;
    }

    /**
     * False when no monitor exists for the serial or the monitor has no listeners.
     */
    public static boolean isMonitoringActive(Device dd) {
        return Optional.ofNullable(MonitorRegistry.getInstance().getMonitor(dd.getDeviceInfo().getSerialNumber()))
                .map(DeviceMonitor::hasListeners).orElse(Boolean.FALSE);
    }

    /**
     * Returns true only when this class had attached a listener for the serial and has now
     * detached it.
     */
    public static boolean stopDeviceMonitor(Device dd) {
        MonitorSampleListener removed = monitors.remove(dd.getDeviceInfo().getSerialNumber());
		if (removed != null) {
            DeviceMonitor monitor = MonitorRegistry.getInstance().getMonitor(dd.getDeviceInfo().getSerialNumber());
			monitor.removeListener(removed);
			return true;
		}
		return false;
	}

    /**
     * Listeners are told to stop recording before the device is disconnected.
     */
    @Override
    public void onStopped(AndroidDevice device) {
        Device dd = findDeviceBySerialNumber(device.getSerialNumber());
        if (dd != null) {
            notifyStopRecording(dd);
            dd.disconnect();
		} else {
            _log.warn("Device wasn't found in DeviceManager list");
		}
	}

    /**
     * Case-insensitive match on serial number; a null argument matches nothing and yields null.
     */
    public Device findDeviceBySerialNumber(String serialNumber) {
		for (Device dd : devices) {
			if (dd.getDeviceInfo().getSerialNumber().equalsIgnoreCase(serialNumber)) {
				return dd;
			}
		}
		return null;
	}

	/**
	 * Two full passes: an exact alias match anywhere in the list wins over a partial match on an
	 * earlier device.
	 */
	public Device findDeviceByAlias(String alias) {
		for (Device dd : devices) {
            if (dd.matchesAlias(alias)) {
                return dd;
            }
		}
		for (Device dd : devices) {
            if (dd.matchesAliasPartially(alias)) {
                return dd;
            }
		}
		return null;
	}

	@Override
	public void testChanged(String s) {}
	
	@Override
	public void deviceConnected(IosDevice iosDevice) {
        Device dd = findDeviceBySerialNumber(iosDevice.getSerialNumber());
        if (dd == null) {
            _log.warn("New connected device " + iosDevice.getSerialNumber() + " wasn't found in DeviceManager list");
			return;
		}
        DeviceInfoImpl deviceInfoImpl = DeviceFactory.fromIosDevice(iosDevice);
        deviceInfoImpl.setName(dd.getDeviceInfo().getName());
        _log.info(deviceInfoImpl.toDetailedString());
        ((AbstractDevice) dd).setDeviceInfo(deviceInfoImpl);

        // On a status change a reserved device is set Open if connected or Ready if not, and the
        // state is written only when it differs from the current one.
        if(dd.updateStatus(iosDevice, false)) {
            if (dd.getDeviceInfo().isReserved()) {
                if (dd.isConnected() && dd.getState() != DeviceStatus.Open) {
                    dd.setState(DeviceStatus.Open);
                } else if (!dd.isConnected() && dd.getState() != DeviceStatus.Ready){
                    dd.setState(DeviceStatus.Ready);
                }
            }
        }
	}

	@Override
	public void deviceDisconnected(IosDevice iosDevice) {

        Device dd = findDeviceBySerialNumber(iosDevice.getSerialNumber());
        String connection = null;
        if(dd != null) {
            connection = dd.getDeviceInfo().getHost();
        }
        if (dd != null && "usb".equalsIgnoreCase(connection)) {
            notifyStopRecording(dd);
            dd.disconnect();
        } else {
            _log.warn("Device wasn't found in DeviceManager list");
        }

	}
	
	/**
	 * Compares by object identity, so the excepted device's own name never counts as taken.
	 */
	public boolean isNameUnusedExcept(String name, AbstractDevice except) {
		for (Device d : devices) {
			if (d != except && name.equals(d.getDeviceInfo().getName())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Skips devices whose info equals the given one, so a device can keep its current name.
	 */
	public boolean isNameUnusedBy(String name, DeviceInfoImpl uses) {
		for (Device d : devices) {
			if (d.getDeviceInfo().equals(uses)) {
                continue;
            }
			if (name.equals(d.getDeviceInfo().getName())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Accepts a serial, a full info string or a prefixed name; for "adb:Pixel" the name part is
	 * "Pixel". Only the second colon part is used, so "ios_app:usb:a:b" compares "usb" against
	 * names. Per device the serial, the info string and then the name are tried, and empty input
	 * yields null.
	 */
	public String resolveSerialNumber(String serialNumber) {
		if (serialNumber == null || serialNumber.isEmpty()) {
			return null;
		}
		String deviceName = serialNumber;
		int idx = serialNumber.indexOf(':');
		if (idx > 0) {
			deviceName = serialNumber.split(":")[1];
		}
		for (Device dd : devices) {
            if (dd != null && dd.getDeviceInfo() != null) {
                if (serialNumber.equalsIgnoreCase(dd.getDeviceInfo().getSerialNumber())) {
                    return dd.getDeviceInfo().getSerialNumber();
                }

                if (serialNumber.equalsIgnoreCase(dd.getDeviceInfo().toString())) {
                    return dd.getDeviceInfo().getSerialNumber();
                }

                if (deviceName.equalsIgnoreCase(dd.getDeviceInfo().getName())) {
					return dd.getDeviceInfo().getSerialNumber();
				}
			}
		}
		return null;
	}

    public List<DeviceEventCallback> getStatusListeners() {
        return statusListeners;
    }

    /**
     * Returns false with a message at the first failing check: platform support, at least one
     * simulator existing, at most one booted, and, when one is booted, no IOS_APP simulator
     * already registered. Any exception becomes false with its message; success is (true, "").
     */
    public Pair<Boolean, String> checkSimulatorAvailability() {
        Pair<Boolean, String> supportState = IosSimulatorFactory.checkSimulatorSupport();
        if (!supportState.getLeft()) {
            return supportState;
        }
        IosSimulatorControl simulatorControl = IosSimulatorFactory.getSimulatorControl();
        try {
            if (simulatorControl.getSimulators().isEmpty()) {
                String message = "No available simulators. Simulators can be created through "
                        + "XCode and must have iOS version " + simulatorControl.getRuntimeVersion() + " and up.";
                return Pair.of(false, message);
            }

            if (!simulatorControl.getBootedSimulators().isEmpty()) {
                if (simulatorControl.getBootedSimulators().size() > 1) {
                    return Pair.of(false, "Only a single booted simulator is supported simultaneously");
                }

                if (DeviceManager.getInstance().getDevices().stream()
                        .filter(DeviceController::isEmulator)
                        .anyMatch(r -> r.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)) {
                    return Pair.of(false, "Please remove existing simulator from the Device Manager before adding a new one");
                }
            }
        } catch (Exception e) {
            String exceptionMessage = Strings.isNullOrEmpty(e.getMessage()) ? "" : e.getMessage();
            _log.debug("Failed to check whether there already is a booted simulator " + exceptionMessage);
            return Pair.of(false, "Failed to check simulator state " + exceptionMessage);
        }

        return Pair.of(true, "");
    }

    /**
     * Writes "alias.<name>.<field>" keys only for fields that are non-null; emulators return
     * early, so the emulator key written at the end is always "false" here.
     */
    public void saveAliasConfig(DeviceInfoImpl di) {
        if (di.isEmulator()) {
            _log.debug("iOS simulator info - not saved to disk.");
			return;
		}
        String name = di.getName();

        if (di.getSerialNumber() != null) {
            ImageStudioConfiguration.getInstance().
                    setProperty("alias." + name + ".sn", di.getSerialNumber());
		}
        if (di.getHost() != null) {
            ImageStudioConfiguration.getInstance().
                    setProperty("alias." + name + ".host", di.getHost());
        }

        if (di.getIosModel() != null) {
            ImageStudioConfiguration.getInstance().
                    setProperty("alias." + name + ".type",
                            di.getIosModel().name());
        }

        if (di.getAgentHost() != null) {
            ImageStudioConfiguration.getInstance().
                    setProperty("alias." + name + ".remoteagent", di.getAgentHost());

            ImageStudioConfiguration.getInstance().
                    setProperty("alias." + name + ".agentsecured",
                            Boolean.toString(di.isSecured()));
        }

        if (di.getCategory() != null && di.getDeviceType().equals(DeviceType.ANDROID)) {
            ImageStudioConfiguration.getInstance()
                    .setProperty("alias." + name + CATEGORY_SUFFIX,
                            di.getCategory().toString());
        }

        ImageStudioConfiguration.getInstance().
                setProperty("alias." + name + EMULATOR_SUFFIX,
                        Boolean.toString(di.isEmulator()));

    }

    /**
     * Sets every alias key for the current name to null, including wp_identifier, which
     * saveAliasConfig does not write.
     */
    public void clearAliasConfig(DeviceInfoImpl di) {
        String name = di.getName();
        ImageStudioConfiguration.getInstance().
                setProperty("alias." + name + ".sn", null);

        ImageStudioConfiguration.getInstance().
                setProperty("alias." + name + ".host", null);

        ImageStudioConfiguration.getInstance().
                setProperty("alias." + name + ".type", null);

        ImageStudioConfiguration.getInstance().
                setProperty("alias." + name + ".remoteagent", null);

        ImageStudioConfiguration.getInstance().
                setProperty("alias." + name + ".agentsecured", null);

        ImageStudioConfiguration.getInstance().
                setProperty("alias." + name + ".wp_identifier", null);

        ImageStudioConfiguration.getInstance().
                setProperty("alias." + name + EMULATOR_SUFFIX, null);

        ImageStudioConfiguration.getInstance().
                setProperty("alias." + name + CATEGORY_SUFFIX, null);
    }

    /**
     * With a non-null name, serial and host are filled only when missing, agent host and secured
     * flag are read only when an agent host is already set, the iOS model only when one is already
     * set and a stored value exists, and the emulator flag whenever it is stored.
     */
    public void loadAliasConfig(DeviceInfoImpl di) {
        String name = di.getName();

        if (name != null) {
            if (di.getSerialNumber() == null) {
                di.setSerialNumber(ImageStudioConfiguration.getInstance().
                        getProperty3("alias." + name + ".sn"));
            }
            if (di.getHost() == null) {
                di.setHost(ImageStudioConfiguration.getInstance().
                        getProperty3("alias." + name + ".host"));
            }
            if (di.getAgentHost() != null) {
                di.setAgentHost(ImageStudioConfiguration.getInstance().
                        getProperty3("alias." + name + ".remoteagent"));

                String secured = ImageStudioConfiguration.getInstance().
                        getProperty3("alias." + name + ".agentsecured");
                di.setSecured(Boolean.parseBoolean(secured));
            }

            if (di.getIosModel() != null) {
                String typeValue = ImageStudioConfiguration.getInstance().
                        getProperty3("alias." + name + ".type");
                if (typeValue != null) {
                    di.setIosModel(IosDeviceModel.convert(typeValue));
                }
            }

            String emulatorProp = ImageStudioConfiguration.getInstance().
                    getProperty3("alias." + name + EMULATOR_SUFFIX);
            if (emulatorProp != null) {
                di.setEmulator(Boolean.parseBoolean(emulatorProp));
            }
        }
    }
}
