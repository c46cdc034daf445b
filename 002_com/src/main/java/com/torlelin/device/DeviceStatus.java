/*
 * Device states, each with a display description; only InUse overrides the default of its constant
 * name.
 */
package com.torlelin.device;

public enum DeviceStatus {
	Open, 
	Ready, 
	Unknown, 
	Unreserved, 
	InUse(4, "In Use"), 
	Offline, 
	Locked, 
	Error, Unauthorized;

	public final String description;

	DeviceStatus(int index, String pName) {
		this.description = pName;
	}

	DeviceStatus() {
		description = name();
	}
}
