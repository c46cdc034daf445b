package com.torlelin.device.ios.profile;

/**
 * Thrown when signing must not prefix the bundle id and no profile that is both a wildcard and a
 * pure wildcard profile matches the device.
 */
public class NoWildcardAndNonPrefixedProfileAvailable extends RuntimeException {

	public NoWildcardAndNonPrefixedProfileAvailable() {
		super("No wildcard provisioning profile that allows signing without a bundle id prefix is available");
	}
}
