/*
 * Atomic release of a device key sent through the log writer; exceptions give false. Its ButtonUp
 * type makes delayLastAtomic consider waiting before it.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;
import com.torlelin.image.agent.DeviceKey;

import java.awt.event.InputEvent;

public class ButtonUpAction extends ButtonAction {
	private static final long serialVersionUID = -2101236227148992480L;

	public ButtonUpAction(Device device, DeviceKey key, InputEvent event) {
		super(device, key, event);
		this.type = ActionType.ButtonUp;
	}

	@Override
	public boolean internalExecute(Device device) {
		try {
			return device.getLogWriter().releaseButton(button);
		} catch (Exception e) {
			return false;
		}
	}
}
