/*
 * Collects one device's display and reporting details (name, serial, OS, manufacturer, model,
 * version, screen size, host, location) through static factories, one for each device source. Each
 * factory builds a new instance and fills only what its source provides, so the fields it skips
 * stay null. The result is shown either as a plain-text block through toString or as attributes on
 * an XML element through addToElement. The model and version getters return "Unknown" for null,
 * but toString prints name and host as they are, and addToElement reads raw fields, so the two
 * outputs treat missing values differently.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.ios.IosDeviceUtils;
import com.torlelin.image.agent.cloud.CloudDevice;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.image.agent.mirror.BlackBerryDevice;

import com.torlelin.device.DeviceInfoImpl;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class DeviceGenericInfo {
	private String name;
	private String serialNumber = null;
	private String os = null;
	private String manufacture = null;
	private String model = null;
	private String version = null;
	private String screenSize = null;
	private String host = null;
	private String location = null;
	/**
	 * None of the factories shown here set this field, so it stays null unless a caller uses the
	 * setter.
	 */
	private String iosDeviceType = null;
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		// The comparison ignores case, so "IOS_APP" also becomes "iOS". The argument must not be
		// null, because the comparison is called on it.
		if (os.equalsIgnoreCase("ios_app")) {
			os = "iOS";
		}
		this.os = os;
	}
	public String getManufacture() {
		return manufacture;
	}
	public void setManufacture(String manufacture) {
		this.manufacture = manufacture;
	}
	public String getModel() {
		// The substitution is for display only. The field stays null, so addToElement leaves the
		// model attribute out.
		if(model == null){
			return "Unknown";
		}
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getVersion() {
		// Works the same way as getModel: a null version reads as "Unknown" here but is left out
		// of the XML element.
		if(version==null){
			return "Unknown";
		}
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getScreenSize() {
		return screenSize;
	}
	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Only these OS strings produce text. Android and iOS get the full block, and Windows
		// Phone leaves out manufacturer, model and version. Any other value, null included, makes
		// the method return null; a BlackBerry instance, for example, has os "BlackBerry" and
		// yields null.
		if ("Android".equals(os) || "iOS".equals(os)) {
			sb.append("Device Information\n");
			sb.append("Name: ");
			// An unset name or host appends the literal text "null", unlike model and version,
			// which go through the "Unknown" getters.
			sb.append(name);
			sb.append("\n");
			sb.append("S/N: ");
			sb.append(serialNumber);
			sb.append("\n");
			sb.append("OS: ");
			sb.append(os);
			sb.append("\n");
			sb.append("Manufacture: ");
			sb.append(manufacture);
			sb.append("\n");
			sb.append("Model: ");
			sb.append(getModel());
			sb.append("\n");
			sb.append("Version: ");
			sb.append(getVersion());
			sb.append("\n");
			sb.append("Screen size: ");
			// Screen size has no getter fallback, so the "Unknown" substitution is repeated inline
			// in both branches.
			if (screenSize == null) {
				sb.append("Unknown");
			} else {
				sb.append(screenSize);
			}
			sb.append("\n");
			sb.append("Connected to: ");
			sb.append(host);
			sb.append("\n");
			return sb.toString();
		} else if ("Windows Phone".equals(os)) {
			sb.append("Device Information\n");
			sb.append("Name: ");
			sb.append(name);
			sb.append("\n");
			sb.append("S/N: ");
			sb.append(serialNumber);
			sb.append("\n");
			sb.append("OS: ");
			sb.append(os);
			sb.append("\n");
			sb.append("Screen size: ");
			if (screenSize == null) {
				sb.append("Unknown");
			} else {
				sb.append(screenSize);
			}
			sb.append("\n");
			sb.append("Connected to: ");
			sb.append(host);
			sb.append("\n");
			return sb.toString();
		}
		return null;
	}

	/**
	 * Starts from the local DeviceInfoImpl. When a first cloud server exists and knows this serial,
	 * its values overwrite version, model, os, manufacturer, name and location.
	 */
	public static DeviceGenericInfo initFromCloudServer(Device device) {
		DeviceInfoImpl deviceInfo = device.getDeviceInfo();
		DeviceGenericInfo deviceGenericInfo = new DeviceGenericInfo();
		deviceGenericInfo.setHost(deviceInfo.getHost());
		deviceGenericInfo.setName(deviceInfo.getName());
		deviceGenericInfo.setSerialNumber(deviceInfo.getSerialNumber());
		CloudServerManager serverManager = CloudServerManager.getInstance();
		String firstServerName = serverManager.getFirstServerName();
		// Only the first server is consulted. If there is no server, or the server does not know
		// the serial, os stays null and toString returns null.
		if (firstServerName != null) {
			CloudServerDeviceInfo serverInfo = serverManager.getDevice(firstServerName, device.
					getDeviceInfo().getSerialNumber());
			if(serverInfo!=null){
				deviceGenericInfo.setVersion(serverInfo.getOsVersion());
				deviceGenericInfo.setModel(serverInfo.getDeviceModel());
				// Going through setOs turns a server type of "ios_app" into "iOS", which selects
				// the iOS branch of toString.
				deviceGenericInfo.setOs(serverInfo.getDeviceType());
				deviceGenericInfo.setManufacture(serverInfo.getManufacturer());
				deviceGenericInfo.setName(serverInfo.getDescription());
				deviceGenericInfo.setLocation(serverInfo.getAgentLocation());
			}
		}
		return deviceGenericInfo;
	}

	public static DeviceGenericInfo initFromDevice(BlackBerryDevice device) {
		DeviceGenericInfo deviceGenericInfo = new DeviceGenericInfo();
		// Each factory for a locally attached device records the loopback address as host. This
		// one leaves model and version null, so they read as "Unknown".
		deviceGenericInfo.setHost("127.0.0.1");
		deviceGenericInfo.setOs("BlackBerry");
		deviceGenericInfo.setSerialNumber(device.getDeviceInfo().getSerialNumber());
		deviceGenericInfo.setManufacture("RIM");
		return deviceGenericInfo;
	}

	public static DeviceGenericInfo initFromDevice(IDevice device) {
		DeviceGenericInfo deviceGenericInfo = new DeviceGenericInfo();
		deviceGenericInfo.setHost("127.0.0.1");
		Map<String, String> properties = device.getProperties();
		// Reads Android system properties by key; a key missing from the map gives null, which is
		// shown later as "Unknown". Name is never set here, so toString prints "null" for it.
		deviceGenericInfo.setVersion(properties.get("ro.build.version.release"));
		deviceGenericInfo.setModel(properties.get("ro.product.model"));
		deviceGenericInfo.setOs("Android");
		deviceGenericInfo.setSerialNumber(device.getSerialNumber());
		deviceGenericInfo.setManufacture(properties.get("ro.product.manufacturer"));
		return deviceGenericInfo;
	}

	public static DeviceGenericInfo initFromDevice(DeviceBridge device) {
		DeviceGenericInfo deviceGenericInfo = new DeviceGenericInfo();
		deviceGenericInfo.setHost("127.0.0.1");
		deviceGenericInfo.setManufacture("Apple");
		deviceGenericInfo.setOs("iOS");
		deviceGenericInfo.setSerialNumber(device.serialNumber);
		// Properties are looked up by serial. The raw device type is converted to a display model,
		// while version and name are stored as returned.
		Map<String, String> properties = IosDeviceUtils.getDeviceProperties(device.serialNumber);
		String model = properties.get("DEVICE_TYPE");
		String version = properties.get("PRODUCT_VERSION");
		String name = properties.get("DEVICE_NAME");
		deviceGenericInfo.setModel(IosDeviceUtils.toDisplayString(model));
		deviceGenericInfo.setVersion(version);
		deviceGenericInfo.setName(name);
		return deviceGenericInfo;
	}

	public static DeviceGenericInfo initFromDevice(CloudDevice cloudDevice){
		DeviceGenericInfo info = new DeviceGenericInfo();
		info.setHost(cloudDevice.cloudInfo.getAgentHost());
		info.setLocation(cloudDevice.cloudInfo.getAgentLocation());
		info.setManufacture(cloudDevice.cloudInfo.getManufacturer());
		info.setModel(cloudDevice.cloudInfo.getDeviceModel());
		info.setName(cloudDevice.device.getName());

		// The device type is set first and then replaced by "Windows Phone" when it matches WP8
		// ignoring case, because toString recognizes only that spelling.
		info.setOs(cloudDevice.getDeviceType());
		if(cloudDevice.getDeviceType().toString().equalsIgnoreCase(DeviceType.WP8.toString())){
			info.setOs("Windows Phone");
		}
		info.setSerialNumber(cloudDevice.device.getSerialNumber());
		info.setVersion(cloudDevice.cloudInfo.getOsVersion());
		return  info;
	}

	/**
	 * Starts from the DeviceInfoImpl host, name and serial, then fills in OS-specific fields
	 * according to the controller's class. A device of any other class keeps os null.
	 */
	public static DeviceGenericInfo initFromIDevice(Device device) {
		DeviceInfoImpl deviceInfo = device.getDeviceInfo();
		String host = deviceInfo.getHost();
		DeviceGenericInfo deviceGenericInfo = new DeviceGenericInfo();
		deviceGenericInfo.setHost(host);
		deviceGenericInfo.setName(deviceInfo.getName());
		deviceGenericInfo.setSerialNumber(deviceInfo.getSerialNumber());
		if (device instanceof WindowsPhoneDevice) {
			deviceGenericInfo.setOs("Windows Phone");
		} else if (device instanceof AndroidDeviceController) {
			deviceGenericInfo.setOs("Android");
			// When the control object is null, only os is set, and model, version and manufacturer
			// stay null.
			if (null != (IDevice) device.getControlObject()) {
				Map<String, String> properties = ((IDevice) device.getControlObject()).getProperties();
				deviceGenericInfo.setVersion(properties.get("ro.build.version.release"));
				deviceGenericInfo.setModel(properties.get("ro.product.model"));
				deviceGenericInfo.setManufacture(properties.get("ro.product.manufacturer"));
			}

		}
		else if(device instanceof IosDeviceController)	{
			deviceGenericInfo.setManufacture("Apple");
			deviceGenericInfo.setOs("iOS");
			// Live iOS properties are fetched only when the host equals "usb", ignoring case. Any
			// other host takes the stored model from DeviceInfoImpl and leaves version null.
			if(deviceInfo.getHost()!=null && deviceInfo.getHost().equalsIgnoreCase("usb")){

			    try {
                    Map<String, String> properties;
                    IosDevicesService agentService = null;
                        // A local device is queried through IosDeviceUtils; a remote one is
                        // queried through an agent client built from the host, with a timeout
                        // argument of 30000.
                        if(!deviceInfo.isRemote()) {
                            properties = IosDeviceUtils.getDeviceProperties(deviceInfo.getSerialNumber());
                        }else{

                            try{
                                // Takes the text before ":" as the agent host and the text after
                                // it as the port number.
                                String[] hostAndPort = deviceInfo.getHost().split(":");
                                agentService = AgentManagementClientFactory.createIosService(hostAndPort[0], Integer.parseInt(hostAndPort[1]), 30000);
                                properties = agentService.getDeviceProperties(deviceInfo.getSerialNumber());
                            } finally {
                                if (agentService != null) {
                                    AgentManagementClientFactory.closeClient(agentService);
                                }
                            }
                        }
                    String model = properties.get("DEVICE_TYPE");
                    model = IosDeviceUtils.toDisplayString(model);
                    String version = properties.get("PRODUCT_VERSION");
                    deviceGenericInfo.setModel(model);
                    deviceGenericInfo.setVersion(version);
                } catch (Throwable t) {
                    // Any throwable, errors included, falls back to the DeviceInfoImpl model, and
                    // version stays null.
                    deviceGenericInfo.setModel(deviceInfo.getModel() == null ? null : deviceInfo.getModel().toString());
                }

			}else{
				deviceGenericInfo.setModel(deviceInfo.getModel() == null ? null : deviceInfo.getModel().toString());
			}
		}
		return deviceGenericInfo;
	}
	/**
	 * The raw iOS device type (such as "iPhone7,2") that the model name is converted from.
	 */
	public String getiosDeviceType() {
		return iosDeviceType;
	}
	public void setiosDeviceType(String iosDeviceType) {
		this.iosDeviceType = iosDeviceType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Writes only fields that are not null, using raw values rather than the "Unknown" getters.
	 * Serial, os, manufacturer and model are lower-cased; version, screen size, host and location
	 * are written unchanged.
	 */
	public void addToElement(Element element){
		if(name!=null){
			element.setAttribute("name", name);
		}
		if(serialNumber!=null){
			element.setAttribute("serialnumber", serialNumber.toLowerCase());
		}
		if(os!=null){
			// This also rewrites the stored os field, so anything that reads the instance
			// afterwards sees "iOS" too.
			if (os.equalsIgnoreCase("ios_app")) {
				os = "iOS";
			}
			element.setAttribute("os", os.toLowerCase());
		}
		if(manufacture!=null){
			element.setAttribute("manufacture", manufacture.toLowerCase());
		}
		if(model!=null){
			element.setAttribute("model", model.toLowerCase());
		}
		if(version!=null){
			element.setAttribute("version", version);
			// Finds the first run of digits and an optional ".digits" after it. For example,
			// "4.4.2" gives versionnumber "4.4", and "10" gives "10.0" through the empty
			// alternative. A version containing no digit writes no versionnumber.
			String pattern = "(\\d+)(?:\\.(\\d+)|)";
			Pattern expression = Pattern.compile(pattern);
			Matcher matcher = expression.matcher(version);
			if (matcher.find()) {
			String major = matcher.group(1);
			String minor = "0";
			// The pattern always has two groups, so only the null test decides; when group 2 is
			// null, minor stays "0".
			if(matcher.groupCount()>=2 && matcher.group(2) != null) {
				minor = matcher.group(2);
			}
			element.setAttribute("versionnumber", major + "." + minor);
			}
		}
		if(screenSize!=null){
			element.setAttribute("screensize", screenSize);
		}
		if(host!=null){
			element.setAttribute("host", host);
		}
		if(location!=null){
			element.setAttribute("location", location);
		}
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}

}
