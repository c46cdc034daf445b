/*
 * Replays an outward pinch centred on the recorded point by calling the device's pinch with false
 * and a fixed 20; any exception yields false.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;

import java.awt.Point;
import java.awt.event.InputEvent;

public final class PinchOutAction extends MouseAction {
	public PinchOutAction(AbstractDevice device, InputEvent event, Point point) {
		super(device, event, point);
		this.type = ActionType.PinchOut;
	}

	@Override
	public final boolean execute(AbstractDevice device) {
		try {
			return device.pinch(false, this.point.x, this.point.y, 20);
		} catch (Exception localException) {
		}
		return false;
	}
}
