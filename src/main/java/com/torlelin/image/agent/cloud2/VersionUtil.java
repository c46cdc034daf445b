/*
 * Checks a client version against a fixed table of server version ranges keyed by the client's
 * major.minor, and reports a mismatch through ImageStudioHelpers.reportError. Both versions are
 * cut to major.minor before the lookup, so patch numbers never matter. isInRange applies the same
 * VersionRange rules to arbitrary bounds, and VersionRange also logs through this class's logger.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.logging.LoggerFactory;

import imagestudio.ImageStudioApp;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class VersionUtil {
	static Logger log = LoggerFactory.getLogger(VersionUtil.class);

	private static HashMap<String, VersionRange> compatibility = new HashMap<String, VersionRange>();
	static {
		compatibility.put("7.2", new VersionRange("3.2", "3.2"));
		compatibility.put("7.3", new VersionRange("3.3"));
		compatibility.put("7.4", new VersionRange("3.4"));
		compatibility.put("7.5", new VersionRange("3.4"));
		compatibility.put("7.6", new VersionRange("3.4"));
		compatibility.put("7.7", new VersionRange("3.4"));
		compatibility.put("7.8", new VersionRange("7.8"));
		compatibility.put("7.9", new VersionRange("7.8"));
	}

	public static void reportIncompatible(String clientVersion, String cloudServerVersion) {
		// The client's major.minor must be a key in the table for the lookup below to return a
		// range.
		String clientMajorMinor = majorMinor(clientVersion);
		VersionRange serverVersionRange = compatibility.get(clientMajorMinor);
		String errorMessage = "Cloud Server version is not compatible." + System.getProperty("line.separator")
				+ ImageStudioApp.pname + " version: " + clientVersion + " Cloud Server version: " + cloudServerVersion
				+ System.getProperty("line.separator");
		// An open range produces an "at least" message, and a closed range names both bounds.
		if (serverVersionRange.maxVersion == null) {
			errorMessage += "Cloud Server version should be at least: " + serverVersionRange.minVersion;
		}
		else {
			errorMessage += "Cloud Server version should be between: " + serverVersionRange.minVersion + " and " + serverVersionRange.maxVersion;
		}
		ImageStudioHelpers.reportError(errorMessage, "Version Compatibility");
	}

	public static boolean isCompatible(String clientVersion, String serverVersion) {
		try {
			clientVersion = majorMinor(clientVersion);
			serverVersion = majorMinor(serverVersion);
			VersionRange serverVersionRange = compatibility.get(clientVersion);
			if (serverVersionRange == null) {
				// no information on this version - always compatible
				return true;
			}
			else {
				// Example: client 7.9.2 and server 8.1.0 become 7.9 and 8.1; 801 is at least 708,
				// so they are compatible.
				return serverVersionRange.contains(serverVersion);
			}
		} catch (Exception e) {
			// A version with fewer than two dot-separated parts throws in majorMinor, and that
			// case is also treated as compatible.
			log.warn("Cannot check version compatibility", e);
			return true;
		}
	}

	public static boolean isInRange(String version, String minVersion, String maxVersion) {
		// A null maxVersion leaves the range open-ended.
		VersionRange r = new VersionRange(minVersion, maxVersion);
		return r.contains(version);
	}

	private static String majorMinor(String name) {
		// A name with no dot, such as "7", throws ArrayIndexOutOfBoundsException; "7.9.2" gives
		// "7.9".
		String major = name.split("\\.")[0].trim();
		String minor = name.split("\\.")[1].trim();
		return major + "." + minor;
	}

}
