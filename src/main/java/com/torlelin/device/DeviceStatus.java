/*
 * Lists device states, each with a display name equal to its constant name except InUse, which
 * shows as "In Use".
 */
package com.torlelin.device;

public enum DeviceStatus {
	Open,
	Ready,
	Unknown,
	Unreserved,
	InUse("In Use"),
	Offline,
	Locked,
	Error,
	Unauthorized;
	
	private final String statusName;
	
	private DeviceStatus(){
		statusName = this.name();
	}
	
	private DeviceStatus(String statusName){
		this.statusName = statusName;
	}
	
	public String getStatusName(){
		return this.statusName;
	}
}
