/*
 * Runs on a follower's executor thread: it builds a copy of the leader's command for that one
 * device and executes the copy there.
 */
package com.torlelin.image.multiplier;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;

final class CommandTask implements Runnable {

	private DeviceCommand command;
	private AbstractDevice device;

	CommandTask(MultiplierListener managerInstance, DeviceCommand sourceCommand, AbstractDevice targetDevice) {
		command = sourceCommand;
		device = targetDevice;
	}

	@Override
	public final void run() {
		DeviceCommand copy;
		(copy = command.copyForDevice(device)).execute();

	}
}
