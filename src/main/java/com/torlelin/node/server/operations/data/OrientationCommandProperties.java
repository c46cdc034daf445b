package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

/**
 * Asks for the device's orientation (query) or sets it.
 */
@DontObfuscate
public class OrientationCommandProperties extends Command {
	private boolean query;

	public OrientationCommandProperties() {
		super("orientation");
	}

	public OrientationCommandProperties setQuery(boolean query) {
		this.query = query;
		return this;
	}
}
