package com.torlelin.device.wp.messages;

/**
 * A native method call written in a script as JSON: the method name and its arguments.
 */
public class WPScriptMethodMsg {
	private String name;
	private String[] arguments;

	public String getName() {
		return name;
	}

	public String[] getArguments() {
		return arguments;
	}
}
