package com.torlelin.device;

import java.util.Locale;

/**
 * Turns an architecture name as Xcode writes it ("x86_64", "arm64", ...) into a DeviceTag.
 */
public class ArchConverter {

	/**
	 * @return the tag, or null for an architecture that has none
	 */
	public static DeviceTag convert(String arch) {
		if (arch == null) {
			return null;
		}
		try {
			return DeviceTag.valueOf(arch.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
