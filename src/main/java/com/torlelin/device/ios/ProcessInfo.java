package com.torlelin.device.ios;

/**
 * One process running on an iOS device, as the device's process list reports it: pid, name, the
 * path of its executable and whether it is an application.
 */
public class ProcessInfo {

	public int pid;

	public String name;

	public String path;

	public boolean isApplication;

	@Override
	public String toString() {
		return "{pid : " + pid + ", is application : " + isApplication + ", name : " + name + ", path : " + path + "}";
	}
}
