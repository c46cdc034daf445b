package com.torlelin.imagestudio.audio.lines;

import com.torlelin.appconfig.AppConfiguration;

/**
 * Tells which audio lines of this machine a local device is wired to. The lines are set in the
 * application properties, one key a direction: "audio.line.in.&lt;serial number&gt;" names the line
 * that records the device's sound and "audio.line.out.&lt;serial number&gt;" the line that plays into
 * it. A device with neither has no audio support.
 */
public enum AudioLineLookup {
	INSTANCE;

	private static final String IN_PREFIX = "audio.line.in.";
	private static final String OUT_PREFIX = "audio.line.out.";

	public boolean isDeviceAudioSupported(String serialNumber) {
		return getDeviceInline(serialNumber) != null || getDeviceOutline(serialNumber) != null;
	}

	/**
	 * The line that records the device, or null when none is set.
	 */
	public String getDeviceInline(String serialNumber) {
		return lookup(IN_PREFIX, serialNumber);
	}

	/**
	 * The line that plays into the device, or null when none is set.
	 */
	public String getDeviceOutline(String serialNumber) {
		return lookup(OUT_PREFIX, serialNumber);
	}

	private String lookup(String prefix, String serialNumber) {
		AppConfiguration configuration = AppConfiguration.getInstance();
		if (serialNumber == null || configuration == null) {
			return null;
		}
		String line = configuration.getProperty(prefix + serialNumber);
		if (line == null || line.trim().isEmpty()) {
			return null;
		}
		return line.trim();
	}
}
