/*
 * Static helpers for device code: bridge host and data directories, Android category from a build
 * property, platform names, per-device settings with fallbacks, and cloud server device and SIM
 * records turned into agent objects and predicates. The bridge host and package names are fixed
 * during class initialization.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.environment.AgentEnvironment;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.image.ScreenshotSource;
import com.torlelin.image.agent.remote.RemoteDeviceData;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class DeviceUtils {

	private static Logger _log = Logger.getLogger(DeviceUtils.class);

	/**
	 * Loopback unless the ios.bridge.host setting exists, in which case the static block below
	 * replaces it; resolveHost returns it for USB addresses.
	 */
	private static String bridgeHost = "127.0.0.1";

	static {
		String bridgeHostSetting = DeviceSelection.getInstance().getSettings().getSetting("ios.bridge.host");

		if (bridgeHostSetting != null) {
			bridgeHost = bridgeHostSetting;
		}

	}

	public static String experiBankPackage = AgentFlags.useAlternateApps ? "com.torlelin.ExperiBankO"
			: "com.torlelin.ExperiBank";
	public static String browserPackage = AgentFlags.useAlternateApps ? "com.torlelin.BrowserO"
			: "com.torlelin.ExperiBank";
	protected static final String browserIpaName = AgentFlags.useAlternateApps ? "BrowserO.ipa" : "Browser.ipa";
	protected static final String experiBankIpaName = AgentFlags.useAlternateApps ? "EriBankO.ipa" : "EriBank.ipa";

	static {
		experiBankPackage = "com.torlelin.ExperiBank";
		browserPackage = "com.torlelin.Browser";
	}

	public static String launchAgentPackage = "com.torlelin.LaunchAgent";

	public static String safariPackage = "com.apple.mobilesafari";

	public static String applePackagePrefix = "com.apple.";

	public static File getApkDirectory() {
		File apkDirectory = new File(AgentEnvironment.getDataDirectory(), "apk");
		if (!apkDirectory.exists()) {
			apkDirectory.mkdirs();
		}
		return apkDirectory;
	}

	public static File getOriginalApksDirectory() {
		return new File(AgentEnvironment.getDataDirectory(), "original-apks");
	}

	/**
	 * Depth-first search: returns root when its name ends in .app, otherwise the first match found
	 * by recursing into subdirectories in listFiles order, or null when none matches.
	 */
	public static File findAppDirectory(File root) {
		if (root.getName().endsWith(".app")) {
			return root;
		}

		for (File child : root.listFiles()) {
			if (child.isDirectory()) {
				File result = findAppDirectory(child);
				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	public static String resolveHost(String address) {
		// The prefix test ignores case, so usb:1 and USB-7 both map to the bridge host; other
		// addresses pass through unchanged.
		if (address.toLowerCase().startsWith("usb")) {
			return bridgeHost;
		} else {
			return address;
		}
	}

	/**
	 * Case-insensitive substring tests in a fixed order, so the first keyword wins:
	 * nosdcard,tablet gives TABLET. A null source, missing property or value with no keyword
	 * yields UNKNOWN.
	 */
	public static DeviceCategory getAndroidDeviceCategory(
			com.torlelin.device.android.AndroidPropertySource imageManager) {
		DeviceCategory deviceCategory = DeviceCategory.UNKNOWN;

		if (imageManager != null) {
			String characteristics = imageManager.getProperty("ro.build.characteristics");

			if (characteristics == null) {
				return DeviceCategory.UNKNOWN;
			}

			if (characteristics.toLowerCase().contains("tablet")) {
				deviceCategory = DeviceCategory.TABLET;
			} else if (characteristics.toLowerCase().contains("watch")) {
				deviceCategory = DeviceCategory.WATCH;
			} else if (characteristics.toLowerCase().contains("phone")
					|| characteristics.toLowerCase().contains("default")) {
				deviceCategory = DeviceCategory.PHONE;
			} else if (characteristics.toLowerCase().contains("nosdcard")) {
				_log.debug("Get nosdcard device category, Will assume phone device");
				deviceCategory = DeviceCategory.PHONE;
			}
		}

		return deviceCategory;
	}

	public static String getPlatformName(DeviceType deviceType) {

		switch (deviceType) {
		case ANDROID:
			return "Android";
		case IOS: // fall through
		case IOS_APP:
			return "iOS";
		case WP8: // fall through
		case WINDOWS:
			return "Windows Phone";
		case BB:
			return "BlackBerry";
		default:
			return "Unknown";
		}

	}

	/**
	 * Returns the first non-null hit from the selection settings under deviceInfo.toString(), then
	 * the device properties under the serial number, then the selection settings under the default
	 * prefix; null if all miss.
	 */
	public static String getDeviceSetting(DeviceInfo deviceInfo, String settingName) {
		String settingValue = DeviceSelection.getInstance().getSettings()
				.getSetting(deviceInfo.toString() + "." + settingName);
		if (settingValue != null) {
			_log.debug(deviceInfo.toString() + "." + settingName + "=" + settingValue);
		}
		if (settingValue == null) {
			settingValue = AgentEnvironment.getDeviceProperties()
					.getValue(deviceInfo.getSerialNumber() + "." + settingName);

			if (settingValue != null) {
				_log.debug(deviceInfo.toString() + "." + settingName + "=" + settingValue);
			}
		}

		if (settingValue == null) {
			settingValue = DeviceSelection.getInstance().getSettings().getSetting("default." + settingName);
			if (settingValue != null) {
				_log.debug("default." + settingName + "=" + settingValue);
			}

		}

		return settingValue;
	}

	/**
	 * A null cloud address gives an empty list; otherwise each record is paired with a new
	 * DeviceInfo from its id and type, and the output follows the map's iteration order, not the
	 * set's.
	 */
	public static List<RemoteDeviceData> toDeviceEntries(Set<CloudServerDeviceInfo> cloudDeviceInfos,
			String cloudAddress) {

		if (cloudAddress == null) {
			return new ArrayList<>();
		}

		final Map<CloudServerDeviceInfo, DeviceInfo> unique = cloudDeviceInfos.stream()
				.collect(Collectors.toMap(serverDeviceInfo -> serverDeviceInfo, deviceEntryMapper()));

		return unique.entrySet().stream().map(entry -> toDeviceEntry(cloudAddress, entry))
				.collect(Collectors.toList());
	}

	private static Function<CloudServerDeviceInfo, DeviceInfo> deviceEntryMapper() {
		return serverDeviceInfo -> new DeviceInfo(null, serverDeviceInfo.getDeviceId(),
				serverDeviceInfo.getDeviceType());
	}

	private static RemoteDeviceData toDeviceEntry(String cloudAddress,
			Map.Entry<CloudServerDeviceInfo, DeviceInfo> info) {
		return new RemoteDeviceData(info.getValue(), null, info.getKey(), cloudAddress);
	}

	/**
	 * Collectors.toMap throws IllegalStateException if two records share a device id.
	 */
	public static Map<String, CloudServerDeviceInfo> mapDeviceInfosById(Set<CloudServerDeviceInfo> deviceInfos) {
		return deviceInfos.stream()
				.collect(Collectors.toMap(deviceInfo -> deviceInfo.getDeviceId(), deviceInfo -> deviceInfo));
	}

	public static String[] getSimNames(List<CloudServerSim> csSims) {
		return csSims.stream().map(CloudServerSim::getName).toArray(String[]::new);
	}

	/**
	 * SIMs named A and B give "A, B"; an empty list gives an empty string.
	 */
	public static String joinSimNames(List<CloudServerSim> csSims) {
		return Joiner.on(", ").join(csSims.stream().map(CloudServerSim::getName).iterator());
	}

	/**
	 * Exact, case-sensitive status match; offline counts only when an owner host is reported.
	 */
	public static boolean isDeviceUsable(CloudServerDeviceInfo deviceInfo) {
		return deviceInfo.getDeviceStatus().equals("online") || deviceInfo.getDeviceStatus().equals("unauthorized")
				|| deviceInfo.getDeviceStatus().equals("error") || isOfflineHosted(deviceInfo);
	}

	private static boolean isOfflineHosted(CloudServerDeviceInfo deviceInfo) {
		return deviceInfo.getDeviceStatus().equals("offline") && deviceInfo.getOwnerHost() != null;
	}

	public static boolean isIosDevice(ScreenshotSource screenshotSource) {
		return screenshotSource.getDeviceType() == DeviceType.IOS
				|| screenshotSource.getDeviceType() == DeviceType.IOS_APP;
	}

	/**
	 * IOS and IOS_APP count as one platform, so IOS with IOS_APP is true while ANDROID with IOS is
	 * false.
	 */
	public static boolean isSamePlatform(DeviceType deviceType1, DeviceType deviceType2) {
		return deviceType1 == deviceType2 || (isIosPlatform(deviceType1) && isIosPlatform(deviceType2));
	}

	public static boolean isIosPlatform(DeviceType deviceType) {
		return deviceType == DeviceType.IOS || deviceType == DeviceType.IOS_APP;
	}

	public static boolean isNotWatch(CloudServerDeviceInfo deviceInfo) {
		return !AgentFlags.isWatchFilterEnabled()
				|| DeviceCategory.fromName(deviceInfo.getDeviceCategory()) != DeviceCategory.WATCH;
	}

	public static String getRemoteHost(String ip) {
		String remote = null;
		Device device = DeviceManager.getInstance().getDevice(ip);
		if (device != null && device.getDeviceInfo() != null && device.getDeviceInfo().isRemote()) {
			remote = device.getDeviceInfo().getRemoteAddress();
			if (remote.contains(":")) {
				remote = remote.split(":")[0];
			}
		}
		return remote;
	}
}
