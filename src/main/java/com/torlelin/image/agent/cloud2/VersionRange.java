/*
 * Tests whether a major.minor version lies in an inclusive range; a null maxVersion leaves the
 * upper end open.
 */
package com.torlelin.image.agent.cloud2;

final class VersionRange {
	String minVersion, maxVersion;

	public VersionRange(String minVersion, String maxVersion) {
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
	}

	public VersionRange(String minVersion) {
		this(minVersion, null);
	}

	public final boolean contains(String serverVersion) {
		int number = toNumber(serverVersion);
		if (maxVersion == null) {
			return number >= toNumber(minVersion);

		}
		else {
			return number >= toNumber(minVersion) && number <= toNumber(maxVersion);
		}
	}

	/**
	 * Encodes a version as major*100+minor, so 7.8 gives 708 and 3.4 gives 304, and parts after
	 * the second are ignored. A version with no dot or with non-numeric parts logs a warning and
	 * gives -1, which falls below any readable minimum.
	 */
	private static int toNumber(String version) {
		try {
			String major = version.split("\\.")[0].trim();
			String minor = version.split("\\.")[1].trim();
			return Integer.parseInt(major) * 100 + Integer.parseInt(minor);
		} catch (Exception e) {
			VersionUtil.log.warn("Cannot convert version to number: " + version, e);
		}
		return -1; // not number
	}
}
