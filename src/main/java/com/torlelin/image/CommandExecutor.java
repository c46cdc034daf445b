/*
 * Abstract base for launching an external helper executable with its config file.
 */
package com.torlelin.image;

public abstract class CommandExecutor {
	
	public abstract String getExecutablePath();
	public abstract String getConfigPath();
	public abstract Process execute(String... commands);
}
