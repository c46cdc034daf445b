/*
 * Monitor for a cmd: source id that reads the memory counter, groups under the text before the
 * first :: and takes the whole id as its title. For example, cmd:a::b groups as cmd:a.
 */
package com.torlelin.image.monitor;

import com.torlelin.device.AbstractDevice;

public final class CmdMemoryMonitor extends CommandMonitor {
	private String command = null;

	public CmdMemoryMonitor(AbstractDevice device, String sourceId, MonitorSource source) {
		super(device, sourceId, source);
		String[] data = sourceId.split("::");
		command = data[0];
	}

	@Override
	public final String getName() {
		return "memory";
	}

	@Override
	public final String getCommandName() {
		return "memory";
	}

	@Override
	public final String group() {
		return command;
	}

	@Override
	public final String getTitle() {
		return sourceId;
	}
}
