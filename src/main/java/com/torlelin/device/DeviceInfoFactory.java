/*
 * Builds DeviceGenericInfo records (host, OS, manufacturer, model, version, serial, category) from
 * several sources: a local iOS bridge, an agent device record, a generic Device, a local Android
 * device, or the cloud server cache. Each static method fills only the fields its source provides
 * and leaves the rest unset. For iOS devices reached over USB, createFromDevice reads properties
 * from an emulator's own info, from the local developer-mode tooling, or from a remote agent
 * service.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.ios.DeveloperMode;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.image.agent.cloud.CloudContext;
import com.torlelin.image.agent.cloudserver.cache.CloudCacheHolder;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoFactory {

	public static DeviceGenericInfo createFromIosBridge(IosDevice bridge) {
		DeviceGenericInfo toRet = new DeviceGenericInfo();
		toRet.setHost("127.0.0.1");
		toRet.setManufacture("Apple");
		toRet.setOs("iOS");
		toRet.setSerialNumber(bridge.getSerialNumber());
		// The display name under "DEVICE_TYPE" is stored as-is as the iOS device type and also
		// mapped through getModelName to the model.
		Map<String, String> properties = DeveloperMode.getDeviceProperties(bridge.getSerialNumber());
		String deviceModelDisplayName = properties.get("DEVICE_TYPE");
		String osVersion = properties.get("PRODUCT_VERSION");
		String name = properties.get("DEVICE_NAME");
		String deviceModel = DeveloperMode.getModelName(deviceModelDisplayName);
		toRet.setiosDeviceType(deviceModelDisplayName);
		toRet.setModel(deviceModel);
		toRet.setVersion(osVersion);
		toRet.setName(name);
		return toRet;
	}

	public static DeviceGenericInfo createFromAgentDevice(AgentDeviceRecord device) {
		DeviceGenericInfo toRet = new DeviceGenericInfo();

		toRet.setHost(device.getServerDeviceInfo().getAgentHost());
		toRet.setLocation(device.getServerDeviceInfo().getAgentLocation());
		toRet.setManufacture(device.getServerDeviceInfo().getManufacturer());
		toRet.setModel(device.getServerDeviceInfo().getDeviceModel());
		toRet.setName(device.getServerDeviceInfo().getDescription());
		// The OS starts as the record's device type, and a WP8 type is then renamed "Windows
		// Phone" after a case-insensitive string comparison.
		toRet.setOs(device.getDeviceType());
		if (device.getDeviceType().toString().equalsIgnoreCase(DeviceType.WP8.toString())) {
			toRet.setOs("Windows Phone");
		}
		toRet.setSerialNumber(device.getDeviceId());
		toRet.setVersion(device.getServerDeviceInfo().getOsVersion());

		return toRet;
	}

	public static DeviceGenericInfo createFromDevice(Device device) {
		DeviceInfoImpl info = device.getDeviceInfo();
		String host = info.getAgentAddress();
		DeviceGenericInfo toRet = new DeviceGenericInfo();
		toRet.setHost(host);
		toRet.setName(info.getName());
		toRet.setSerialNumber(info.getSerialNumber());
		// The branches are tried in this order. A device that matches none of them keeps only
		// host, name and serial, with the OS left null.
		if (device instanceof WindowsPhoneDevice) {
			toRet.setOs("Windows Phone");
		} else if (device instanceof AndroidDevice) {

			toRet.setOs("Android");

			// Without a control object the Android entry has only OS, host, name and serial. When
			// a control object is present it must be an android.AndroidDevice.
			if (device.getControlObject() != null) {
				Map<String, String> androidDeviceData = ((com.torlelin.device.android.AndroidDevice) device.getControlObject()).getProperties();
				toRet.setVersion(androidDeviceData.get("ro.build.version.release"));
				toRet.setModel(androidDeviceData.get("ro.product.model"));
				toRet.setManufacture(androidDeviceData.get("ro.product.manufacturer"));
			}
		} else if (device instanceof IosDeviceController) {
			toRet.setManufacture("Apple");
			toRet.setOs("iOS");
			// Only a host of "usb" (any case) triggers the property lookup. Other iOS hosts get
			// just the model text from the stored iOS model.
			if ((info.getHost() != null) && info.getHost().equalsIgnoreCase("usb")) {
				String deviceModel;
				String osVersion;
				Map<String, String> properties;
				try {
					// An emulator needs no device query: its properties are built from the stored
					// iOS model and the controller's version.
					if (info.isEmulator()) {
						properties = new HashMap<>();
						properties.put("DEVICE_TYPE", String.valueOf(info.getIosModel()));
						properties.put("PRODUCT_VERSION", ((IosDeviceController) device).getVersion());
					} else if (!info.isRemote()) {
						properties = DeveloperMode.getDeviceProperties(info.getSerialNumber());
					} else {
						IosDevicesService client = null;
						try {
							// The agent address must be "host:port". For example, "agent:8889"
							// yields host "agent" and port 8889.
							String[] agentHostPort = info.getAgentAddress().split(":");
							client = AgentManagementClientFactory.createIosService(agentHostPort[0], Integer.parseInt(agentHostPort[1]),
									30000, info.isSecured());
							properties = client.getDeviceProperties(info.getSerialNumber());
						} finally {
							// The finally block closes the client even when getDeviceProperties
							// throws. The client is still null if creating the service failed.
							if (client != null) {
								AgentManagementClientFactory.closeClient(client);
							}
						}
					}

					deviceModel = DeveloperMode.getModelName(properties.get("DEVICE_TYPE"));
					osVersion = properties.get("PRODUCT_VERSION");
					toRet.setModel(deviceModel);
					toRet.setVersion(osVersion);
					IosDeviceModel deviceType = device.getDeviceInfo().getIosModel();
					if (null != deviceType) {
						// The category is set only when an iOS model is known: TABLET for pads,
						// PHONE otherwise.
						toRet.setDeviceCategory(deviceType.isPad() ? DeviceCategory.TABLET : DeviceCategory.PHONE);
					}
				} catch (Throwable t) {
					toRet.setModel(info.getIosModel() == null ? null : info.getIosModel().toString());
				}
			}

			else {
				toRet.setModel(info.getIosModel() == null ? null : info.getIosModel().toString());
			}
		}
		return toRet;
	}

	public static DeviceGenericInfo createFromAndroidDevice(com.torlelin.device.android.AndroidDevice device) {
		DeviceGenericInfo toRet = new DeviceGenericInfo();
		toRet.setHost("127.0.0.1");
		Map<String, String> properties = device.getProperties();
		toRet.setVersion(properties.get("ro.build.version.release"));
		toRet.setModel(properties.get("ro.product.model"));
		toRet.setOs("Android");
		toRet.setSerialNumber(device.getSerialNumber());
		// Both serial fields receive the same Android serial number.
		toRet.setDeviceSerialNumber(device.getSerialNumber());
		toRet.setManufacture(properties.get("ro.product.manufacturer"));
		toRet.setDeviceCategory(DeviceUtils.getAndroidDeviceCategory(device));
		return toRet;
	}

	public static DeviceGenericInfo createFromCloudCache(Device device) {
		DeviceInfoImpl info = device.getDeviceInfo();
		DeviceGenericInfo deviceProp = new DeviceGenericInfo();
		deviceProp.setHost(info.getAgentAddress());
		deviceProp.setName(info.getName());
		deviceProp.setSerialNumber(info.getSerialNumber());
		// The cache is used only when a cloud component exists. It is polled before the lookup,
		// and a null result leaves only host, name and serial filled.
		if (CloudContext.getInstance().getCloudComponent() != null) {
			CloudCacheHolder.CACHE.pollCloudServerDevicesInfo();
			CloudServerDeviceInfo deviceInfo = CloudCacheHolder.CACHE.getCloudServerDeviceInfo(device.getDeviceInfo().getSerialNumber());
			if (deviceInfo != null) {
				deviceProp.setVersion(deviceInfo.getOsVersion());
				deviceProp.setModel(deviceInfo.getDeviceModel());
				deviceProp.setOs(deviceInfo.getDeviceType());
				deviceProp.setManufacture(deviceInfo.getManufacturer());
				deviceProp.setName(deviceInfo.getDescription());
				deviceProp.setLocation(deviceInfo.getAgentLocation());
				// The cached category is matched ignoring case; any other value, or null, is UNKNOWN.
				deviceProp.setDeviceCategory(DeviceCategory.toDeviceCategory(deviceInfo.getDeviceCategory()));
			}
		}
		return deviceProp;
	}

}
