/*
 * Immutable record of one app on one device, with its launch info and retry count. The constructor
 * rejects a null or blank bundle id or device id.
 */
package com.torlelin.device.appstate;

import com.torlelin.image.agent.InternalException;

public class AppDescriptor {

	public final String bundleId;
	public final AppLaunchInfo launchInfo;
	public final String deviceId;
	public final Integer retryCount;
	public AppDescriptor(String bundleId, String deviceId, AppLaunchInfo launchInfo, Integer retryCount) {
		validate(bundleId, "bundleId");
		validate(deviceId, "deviceId");

		this.bundleId = bundleId;
		this.deviceId = deviceId;
		this.launchInfo = launchInfo;
		this.retryCount = retryCount;
	}

	/**
	 * The field label is the start of the error text, for example "deviceId is empty" for a string
	 * of only spaces.
	 */
	private void validate(String s, String errorMessage) {
		if(s == null) throw new InternalException(null, errorMessage +  " is null", "INTERNAL_ERROR");
		if (s.trim().isEmpty()) throw new InternalException(null, errorMessage +  " is empty", "INTERNAL_ERROR");
	}

}
