/*
 * Mutable forward record; each port stays -1 until it is set.
 */
package com.torlelin.device.android;

public class PortMapping {
	public int local  = -1;
	public int remotePort = -1;
	public int devicePort = -1;
	public String name;
}
