/*
 * Mutable record of a named port mapping whose three port fields default to -1 until assigned.
 */
package com.torlelin.device;

final class ConnectionInfo {
	public String name;
	public int local = -1;
	public int remotePort = -1;
	public int targetPort = -1;
}
