/*
 * Maps a device type and its cloud, watch, OTP and simulator flags to a resource icon path, and
 * maps a device type to a browser icon path. The two convenience methods reduce their arguments to
 * a call to getIconPath with the simulator flag false.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

public class DeviceIconResources {

	/**
	 * Get the relative resource icon path for the given device type, form factor
	 * and flags.
	 */
	public static String getIconPathForMode(DeviceType type, boolean isCloud, DeviceCategory deviceFormFactor,
			boolean isOtpDevice) {
		// Only the WATCH category counts as a watch.
		boolean isWatch = deviceFormFactor == DeviceCategory.WATCH;
		return getIconPathForFlags(type, isCloud, isWatch, isOtpDevice);
	}

	/**
	 * Get the relative resource icon path for the given device type and flags.
	 */
	public static String getIconPathForFlags(DeviceType type, boolean isCloud, boolean isWatch, boolean isOtpDevice) {
		return getIconPath(type, isCloud, isWatch, isOtpDevice, false);
	}

	public static String getIconPath(DeviceType type, boolean isCloud, boolean isWatch, boolean isOtpDevice,
			boolean isSimulator) {
		// For iOS, the cloud and OTP flags are checked before the simulator flag, so the simulator
		// icon appears only for a local device without OTP; iOS and WP8 ignore the watch flag.
		switch (type) {
		case IOS:
		case IOS_APP:
			if (isCloud && isOtpDevice) {
				return "/imagestudio/resources/iosAudioCloud";
			} else if (isCloud && !isOtpDevice) {
				return "/imagestudio/resources/iosCloud";
			} else if (!isCloud && isOtpDevice) {
				return "/imagestudio/resources/iosAudio";
			} else if (isSimulator) {
				return "/imagestudio/resources/iOS simulator";
			} else {
				return "/imagestudio/resources/ios2";
			}
		case WP8:
			if (isCloud && isOtpDevice) {
				return "/imagestudio/resources/wpAudioCloud";
			} else if (isCloud && !isOtpDevice) {
				return "/imagestudio/resources/wpCloud";
			} else if (!isCloud && isOtpDevice) {
				return "/imagestudio/resources/wpAudio";
			} else {
				return "/imagestudio/resources/wp8";
			}
		case ANDROID:
			// On Android the watch check comes first, so a cloud watch gets the wear icon whatever
			// the OTP flag is.
			if (isCloud && isWatch) {
				return "/imagestudio/resources/ico_wear_android_cloud";
			} else if (isCloud && !isWatch) {
				if (isOtpDevice) {
					return "/imagestudio/resources/androidAudioCloud";
				} else {
					return "/imagestudio/resources/androidCloud";
				}
			} else if (isWatch) {
				return "/imagestudio/resources/ico_wear_android";
			} else if (isOtpDevice) {
				return "/imagestudio/resources/androidAudio";
			} else {
				return "/imagestudio/resources/android";
			}

		// BB ignores all flags.
		case BB:
			return "/imagestudio/resources/z_bb";
		}

		// Any other type yields an empty path rather than an exception.
		return "";
	}

	public static String getBrowserIconPath(DeviceType type) {
		switch (type) {
		case ANDROID:
			return "/imagestudio/resources/chrome-icon";
		case IOS:
		case IOS_APP:
			return "/imagestudio/resources/safari-icon";
		// Types other than Android and iOS throw InternalException.
		default:
			throw new InternalException(null, "The requested icon for type " + type + " is not supported",
					InternalException.INTERNAL_ERROR);
		}
	}

}
