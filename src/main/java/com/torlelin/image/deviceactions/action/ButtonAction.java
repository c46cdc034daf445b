/*
 * Base of atomic press and release actions on a device key; the key can be replaced after
 * construction through the ButtonHolder setter.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;
import com.torlelin.image.agent.DeviceKey;

import java.awt.event.InputEvent;

public abstract class ButtonAction extends AtomicAction implements ButtonHolder {
	private static final long serialVersionUID = -6872045557025571503L;
	protected DeviceKey button;

	ButtonAction(Device device, DeviceKey key, InputEvent event) {
		super(device, event);
		this.button = key;
	}

	@Override
	public DeviceKey getButton() {
		return button;
	}

	@Override
	public void setButton(DeviceKey button) {
		this.button = button;
	}
}
