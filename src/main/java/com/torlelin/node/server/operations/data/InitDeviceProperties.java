package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

/**
 * Asks the exec node server to set up its device.
 */
@DontObfuscate
public class InitDeviceProperties extends Command {

	public InitDeviceProperties() {
		super("init");
	}
}
