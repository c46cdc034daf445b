/*
 * Base for the two ways of reaching the minicap socket: adb port forwarding or a PortForwarder
 * service.
 */
package com.torlelin.device.android.minicap;

import java.net.Socket;

abstract class MinicapChannel {

	final MinicapConnection connection;
	
	MinicapChannel(MinicapConnection connection) {
		this.connection = connection;
	}
	
	public abstract Socket openSocket();
	public abstract boolean initialized();
	public abstract void removeForwarding();
}
