package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

/**
 * Asks the exec node server to set up its device: the agent's device of the given serial number.
 */
@DontObfuscate
public class InitDeviceProperties extends Command {
	private String serialNumber;

	public InitDeviceProperties() {
		super("init");
	}

	public InitDeviceProperties setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
		return this;
	}
}
