/*
 * Device reboot action. A static set shared by all instances marks each device that has a reboot
 * queued. A device is added when the action is built and removed once execution ends, and
 * rebootQueued lets other code check the mark.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

import java.util.HashSet;
import java.util.Set;

public class RebootDeviceAction extends BaseDeviceAction {

	private static final long serialVersionUID = 7041093101163391502L;

	private static Set<Device> waitingDevices = new HashSet<Device>();

	public RebootDeviceAction(Device device) {
		super(device);
		// The mark is set at construction, before anything runs, so a created but never executed
		// action keeps its device marked.
		waitingDevices.add(device);
		type = ActionType.RebootDevice;
	}

	public static boolean rebootQueued(Device device) {
		return waitingDevices.contains(device);
	}

	@Override
	protected boolean internalExecute() {
		try {
			// Passes 120000 ms (two minutes) to reboot(long).
			getDeviceForExecution().reboot(120000L);
			getDeviceForExecution().reboot();
		} finally {
			// The finally block clears the mark even when a reboot call throws. The exception
			// still propagates to the caller.
			waitingDevices.remove(getDeviceForExecution());
		}
		return true;
	}

	@Override
	public String getActionDescription() {
		return "Reboot Device";
	}

}
