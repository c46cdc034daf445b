/*
 * Atomic press of a device key sent through the device's log writer; any exception from the writer
 * becomes a false result instead of propagating.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;
import com.torlelin.image.agent.DeviceKey;

import java.awt.event.InputEvent;

public class ButtonDownAction extends ButtonAction {
	private static final long serialVersionUID = 6841891174498740244L;

	public ButtonDownAction(Device device, DeviceKey key, InputEvent event) {
		super(device, key, event);
		this.type = ActionType.ButtonDown;
	}

	@Override
	public boolean internalExecute(Device device) {
		try {
			return device.getLogWriter().pressButton(button);
		} catch (Exception e) {
			return false;
		}
	}
}
