package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

/**
 * Reboots the device, waiting up to the timeout (milliseconds) for it to come back.
 */
@DontObfuscate
public class RebootDeviceProperties extends Command {
	private long timeout;

	public RebootDeviceProperties() {
		super("reboot");
	}

	public RebootDeviceProperties setTimeout(long timeout) {
		this.timeout = timeout;
		return this;
	}
}
