package com.torlelin.server;

/**
 * Settings of the agent server that the start sets from the command line.
 */
public class ServerConfig {

	/** Set by -uft_addon: the server runs as the mobile add-on of UFT. */
	public static boolean uftAddon = false;
}
