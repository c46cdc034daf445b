package com.torlelin.device;

import com.torlelin.device.android.ModelNameResolver;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NumberUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container class holding device information
 */
public class DeviceInfoImpl implements DeviceInfoInterface {
    private static final Logger log = LoggerFactory.getLogger(DeviceInfoImpl.class);

    /**
     * Keys fromMap requires. asMap writes "model" only for IOS_APP devices, so only their maps
     * pass this check.
     */
    private static final Set<String> REQUIRED_MAP_KEYS = ImmutableSet.of(
            "serialNumber",
            "name",
            "os",
            "osVersionName",
            "osVersionNumber",
            "isEmulator",
            "model"
    );

    private String serialNumber = null;
    private DeviceType deviceType = null;
    private String manufacturer = null;
    private DeviceCategory category = DeviceCategory.UNKNOWN;
    private IosDeviceModel iosModel = null;
    private String model = null;
    private String modelName = null;
    private final Set<DeviceTag> tags;
    private String host = null;
    private String name = null;
    private String osVersion = null;
    private double versionNumber = 0.0;
    private String screenSize = null;
    private boolean reserved = false;
    /**
     * A new instance is therefore local, which makes isReserved true until another agent host is
     * set.
     */
    private String agentHost = "127.0.0.1"; //node agent's ip is 127.0.0.1 for local devices
    private boolean secured = false;
    private boolean remote = false;
    private boolean emulator = false;
    public String instrumentationIp = null;
    private String wpIdentifier = null;
    private long startTime = 0;
    private long endTime = 0;
    private long lastUpdateTime = 0;
    private boolean inUse = false;
    public boolean openOnStartup = false;
    /** Screen stream figures: KB per second, when they were taken, and the frame count. */
    private long screenKbPerSecond = 0;
    private long screenStatsTime = 0;
    private long screenFrameCount = 0;



    public DeviceInfoImpl(String serialNumber, String deviceTypeStr) {
        this(null, serialNumber, DeviceType.getDeviceType(deviceTypeStr), DeviceCategory.UNKNOWN, Collections.emptySet());
    }

    public DeviceInfoImpl(String name, String serialNumber, String deviceTypeStr) {
        this(name, serialNumber, DeviceType.getDeviceType(deviceTypeStr), DeviceCategory.UNKNOWN, Collections.emptySet());
    }

    public DeviceInfoImpl(String name, String serialNumber, DeviceType deviceType) {
        this(name, serialNumber, deviceType, DeviceCategory.UNKNOWN, Collections.emptySet());
    }

    /**
     * Wraps the tags in an unmodifiable view. The five-argument constructor stores the given set
     * as is.
     */
    public DeviceInfoImpl(String name, String serialNumber, DeviceType deviceType, Set<DeviceTag> tags) {
        this(name, serialNumber, deviceType, DeviceCategory.UNKNOWN, Collections.unmodifiableSet(tags));
    }

    public DeviceInfoImpl(String name, String serialNumber, DeviceType deviceType, DeviceCategory category) {
        this(name, serialNumber, deviceType, category, Collections.emptySet());
    }

    public DeviceInfoImpl(String name, String serialNumber, DeviceType deviceType, DeviceCategory category, Set<DeviceTag> tags) {
        setSerialNumber(serialNumber);
        setDeviceType(deviceType);
        setName(name);
        setCategory(category);
        this.tags = tags;
    }

    /**
     * Get the serial number of this device
     *
     * @return the serial number
     */
    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    /** The serial number (udid) that local device tools address the device by. */
    public String getDeviceSerialNumber() {
        return getSerialNumber();
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Get the device's type
     *
     * @return the deviceType
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Get the manufacturer of this device
     *
     * @return the manufacturer
     */
    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * Get the category of the device
     *
     * @return the Device category, defaults to DeviceCategory.UNKNOWN
     */
    public DeviceCategory getCategory() {
        return category;
    }

    public void setCategory(DeviceCategory category) {
        this.category = category;
    }

    /**
     * If the device is iOS get the iOS model
     *
     * @return the iosModel
     */
    public IosDeviceModel getIosModel() {
        return iosModel;
    }

    public DeviceInfoImpl setIosModel(IosDeviceModel iosModel) {
        this.iosModel = iosModel;
        return this;
    }


    /**
     * Get the model of the device
     *
     * @return the model
     */
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
        updateModelName();
    }

    /**
     * The model name depends on deviceType at the time setModel runs. Changing the type later does
     * not recompute it.
     */
    private void updateModelName() {
        if (DeviceType.ANDROID.equals(deviceType) && getModel() != null) {
            modelName = ModelNameResolver.getInstance().getModelName(getModel());
        } else {
            modelName = model;
        }
    }

    /**
     * For IOS_APP the iOS model must be set before calling, or toString on null throws.
     */
    public String getDisplayModel() {
        if (DeviceType.IOS_APP.equals(deviceType)) {
            return iosModel.toString();
        } else {
            return modelName != null ? modelName : model;
        }
    }

    /**
     * Returns The agent host for this device, or usb if attached by usb
     *
     * @return the host where this device is connected to
     */
    public String getHost() {
        return host;
    }

    public DeviceInfoImpl setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * The device's own address, its host
     */
    public String getIpAddress() {
        return getHost();
    }

    /**
     * Returns the device's name, if not set return the device's serial
     *
     * @return the device name
     */
    public String getName() {
        return name == null ? getSerialNumber() : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the device's OS version (6.*, 9.*, 8.*)
     *
     * @return the OS version
     */
    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * The device's software version, its OS version
     */
    public String getSoftwareVersion() {
        return getOsVersion();
    }

    /**
     * The OS version as major.minor, for example 4.4 for "4.4.2"; 0 when it holds no number
     */
    public double getAndroidVersion() {
        int[] numbers = NumberUtils.parseNumbers(getOsVersion());
        if (numbers.length == 0) {
            return 0;
        }
        return numbers.length > 1 ? Double.parseDouble(numbers[0] + "." + numbers[1]) : numbers[0];
    }

    public double getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(double versionNumber) {
        this.versionNumber = versionNumber;
    }

    /**
     * Return the screen size
     *
     * @return the screen's size, or null if not set
     */
    public String getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    /**
     * Return if this device is reserved
     * A device is reserved if it was manually reserved or when the device is not remote
     *
     * @return true if the device is reserved, false otherwise, this function will always return true if the device
     * is not remote
     */
    public boolean isReserved() {
        // A local device always counts as reserved, whatever the reserved flag holds.
        return reserved || !isRemote();
    }

    public void setReserved(boolean reserved) {
        this.reserved = reserved;
    }

    /**
     * Return the host which the agent is connected to
     *
     * @return the host as ip:port
     */
    public String getAgentHost() {
        return agentHost;
    }

    public void setAgentHost(String agentHost) {
        this.agentHost = agentHost;
    }

    public String getAgentAddress() {
        return getAgentHost();
    }

    public void setAgentAddress(String agentAddress) {
        setAgentHost(agentAddress);
    }

    /**
     * The agent that serves a remote device, as ip:port
     */
    public String getRemoteAddress() {
        return getAgentHost();
    }

    public String getCloudHostAndPort() {
        return getAgentHost();
    }

    public String getHostAddress() {
        return getAgentHost();
    }

    public boolean isSecure() {
        return isSecured();
    }

    /**
     * return true if the secured single port mode turned on
     *
     * @return is secured single port mode turned on
     */
    public boolean isSecured() {
        return secured;
    }

    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    /**
     * Whether the agent connection is secured, as the agent clients take it
     */
    public boolean getAgentToken() {
        return isSecured();
    }

    public boolean getAgentCredentials() {
        return isSecured();
    }

    public boolean getAgentKey() {
        return isSecured();
    }


    /**
     * Return whether the device is connected via the cloud server
     * A device is remote if the agent's host is not 127.0.0.1 or localhost
     *
     * @return true if the device is remote, false otherwise
     */
    public boolean isRemote() {
        if (remote) {
            return true;
        }
        if (agentHost != null) {
            return !agentHost.startsWith("localhost") && !agentHost.startsWith("127.0.0.1");
        }
        return false;
    }

    /** Marks the device remote whatever its agent's host; false leaves that to the host. */
    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    @Deprecated
    public String getWpIdentifier() {
        return wpIdentifier;
    }

    @Deprecated
    public void setWpIdentifier(String wpIdentifier) {
        this.wpIdentifier = wpIdentifier;
    }

    /**
     * Return whether the device is an emulator
     *
     * @return whether or not the device is an emulator
     */
    public boolean isEmulator() {
        return emulator;
    }

    public DeviceInfoImpl setEmulator(boolean emulator) {
        this.emulator = emulator;
        return this;
    }

    @Deprecated
    public String getConnectHost() {
        // Applies only to WP8 emulators. An explicit IP comes first, then the local host address,
        // then the fixed fallback.
        if (isEmulator() && deviceType == DeviceType.WP8) {
            try {
                if (instrumentationIp != null && !instrumentationIp.isEmpty()) {
                    return instrumentationIp;
                }
                return InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                return "169.254.80.80"; // emulator ip as a fail over value.
            }
        }
        return getHost();
    }

    /**
     * The address the instrumentation is reached at: the emulator's IP when known, else the host
     */
    public String getInstrumentationHost() {
        return getConnectHost();
    }

    /**
     * The address that commands for a Windows Phone device are sent to
     */
    public String getWindowsPhoneHost() {
        return getConnectHost();
    }

    public void setInstrumentationHost(String instrumentationHost) {
        setWp8Ip(instrumentationHost);
    }

    @Deprecated
    public void setWp8Ip(String wp8Ip) {
        this.instrumentationIp = wp8Ip;
    }

    /**
     * Return whether the device is local and has a host that does not start with usb
     *
     * @return true if the host is set, does not start with usb and the device is not remote, false otherwise
     */
    public boolean isUsbConnected() {
        return getHost() != null && !getHost().startsWith("usb") && !isRemote();
    }

    /**
     * Returns the device's tags
     *
     * @return the tags
     */
    public Set<DeviceTag> getTags() {
        // Returns the set passed in, which the shorter constructors make empty or unmodifiable, so
        // callers must not add to it.
        return tags;
    }

    /**
     * Requires deviceType to be set.
     */
    public String toDetailedString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Device Information\n");

        sb.append("Name: ");
        sb.append(name);
        sb.append("\n");

        sb.append("S/N: ");
        sb.append(serialNumber);
        sb.append("\n");

        sb.append("OS: ");
        sb.append(deviceType.getDeviceTypeString());
        sb.append("\n");

        sb.append("Manufacture: ");
        sb.append(manufacturer);
        sb.append("\n");

        sb.append("Model: ");
        sb.append(getModel());
        sb.append("\n");

        sb.append("Version: ");
        sb.append(osVersion);
        sb.append("\n");

        sb.append("Screen size: ");
        if (screenSize == null)
            sb.append("Unknown");
        else
            sb.append(screenSize);
        sb.append("\n");

        sb.append("Connected to: ");
        sb.append(agentHost);
        sb.append("\n");

        return sb.toString();
    }

    @Override
    public String toString() {
        // Only IOS_APP, ANDROID and UNKNOWN have a string form; every other type, and a null type,
        // yields null.
        if (deviceType == null) {
            return null;
        }
        switch (deviceType) {
            case IOS_APP:
                // Uses the name when set, otherwise host and iOS model, for example "ios_app:usb:"
                // followed by the model.
                return "ios_app:" + (name != null ? name : host + ":" + getIosModel());
            case ANDROID: //TODO: replace the adb prefix by androidApp or something
                return "adb:" + getName();
            case UNKNOWN:
                return "unknown";
            default:
                return null;
        }
    }

    public String toJson() {
        return new JSONObject(asMap()).toString();
    }

    public Map<String, String> asMap() {
        Map<String, String> params = new HashMap<>();

        params.put("serialNumber", getSerialNumber());
        params.put("name", getName());
        params.put("os", getDeviceType().getDeviceTypeString());
        params.put("osVersionName", getOsVersion());
        // Components are weighted by position. For example, "12.4.1" gives 12 + 0.4 + 0.01, about
        // 12.41. A version with no digits gives "0".
        int[] numbers = NumberUtils.parseNumbers(getOsVersion());
        double osVersionNumber = 0;
        if (numbers.length > 0) {
            osVersionNumber += numbers[0];
            if (numbers.length > 1) {
                osVersionNumber += numbers[1] / 10.0;
                if (numbers.length > 2) {
                    osVersionNumber += numbers[2] / 100.0;
                }
            }
            params.put("osVersionNumber", String.valueOf(osVersionNumber));
        } else {
            params.put("osVersionNumber", String.valueOf(0));
        }
        params.put("isEmulator", String.valueOf(isEmulator()));
        if (DeviceType.IOS_APP.equals(getDeviceType())) {
            // Requires the iOS model to be set for IOS_APP devices.
            params.put("model", getIosModel().toString());
        }

        return params;
    }

    /**
     * Based on the serial number alone. Calling it before the serial is set throws.
     */
    @Override
    public int hashCode() {
        String sn = getSerialNumber();
        if (sn != null) {
            return sn.hashCode();
        } else {
            String msg = "Cannot calculate hashCode for DeviceInfo while serial number is not set";
            LoggerFactory.getLogger(getClass()).error(msg);
            throw new InternalException(null, msg, "INTERNAL_ERROR");
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public void setScreenKbPerSecond(long screenKbPerSecond) {
        this.screenKbPerSecond = screenKbPerSecond;
    }

    public void setScreenStatsTime(long screenStatsTime) {
        this.screenStatsTime = screenStatsTime;
    }

    public void setScreenFrameCount(long screenFrameCount) {
        this.screenFrameCount = screenFrameCount;
    }

    /**
     * Only name, serial, os, osVersionName, isEmulator and model are read back. osVersionNumber
     * must be present but is not used, and model only sets the iOS model.
     */
    public static DeviceInfoImpl fromMap(Map<String, String> map) {
        if (!map.keySet().containsAll(REQUIRED_MAP_KEYS)) {
            log.debug("Failed to deserialize device info because of missing properties: {}",
                    Sets.difference(REQUIRED_MAP_KEYS, map.keySet()));
            throw new InternalException(null, "Failed to deserialize device info from map.", "INTERNAL_ERROR");
        }
        DeviceInfoImpl deviceInfo = new DeviceInfoImpl(map.get("name"), map.get("serialNumber"), map.get("os"));
        deviceInfo.setOsVersion(map.get("osVersionName"));
        deviceInfo.setEmulator(Boolean.parseBoolean(map.get("isEmulator")));
        deviceInfo.setIosModel(IosDeviceModel.convert(map.get("model")));
        return deviceInfo;
    }
}
