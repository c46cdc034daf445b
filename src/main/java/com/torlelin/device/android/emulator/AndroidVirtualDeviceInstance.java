package com.torlelin.device.android.emulator;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * An Android virtual device (AVD) defined on this machine: its name, folder, target and the
 * settings of its config.ini. Two AVDs compare as equal when they have the same target and the
 * same settings apart from those that name the AVD, so a duplicate of an AVD is "similar" to it.
 */
public class AndroidVirtualDeviceInstance implements Comparable<AndroidVirtualDeviceInstance> {

	private static final String RAM_SIZE_KEY = "hw.ramSize";

	private String name;
	private String path;
	private String target;
	private Map<String, String> config;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}

	/**
	 * The RAM size of the config in MB ("1536" or "1536M"; "2G" gives 2048), 0 when not set.
	 */
	public int getConfiguredRamSize() {
		String value = config == null ? null : config.get(RAM_SIZE_KEY);
		if (value == null || value.trim().isEmpty()) {
			return 0;
		}
		String size = value.trim().toUpperCase();
		int factor = 1;
		if (size.endsWith("G")) {
			factor = 1024;
		}
		if (size.endsWith("M") || size.endsWith("G")) {
			size = size.substring(0, size.length() - 1);
		}
		try {
			return Integer.parseInt(size.trim()) * factor;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private Map<String, String> hardwareConfig() {
		Map<String, String> hardware = new TreeMap<>();
		if (config != null) {
			hardware.putAll(config);
		}
		hardware.remove("AvdId");
		hardware.remove("avd.ini.displayname");
		return hardware;
	}

	@Override
	public int compareTo(AndroidVirtualDeviceInstance other) {
		int byTarget = String.valueOf(target).compareTo(String.valueOf(other.target));
		if (byTarget != 0) {
			return byTarget;
		}
		return hardwareConfig().toString().compareTo(other.hardwareConfig().toString());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AndroidVirtualDeviceInstance && Objects.equals(name, ((AndroidVirtualDeviceInstance) obj).name)
				&& compareTo((AndroidVirtualDeviceInstance) obj) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, target);
	}

	@Override
	public String toString() {
		return name + " (" + target + ")";
	}
}
