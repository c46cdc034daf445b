/*
 * A pointer action that replays nothing: execute reports success without contacting the device,
 * and the type stays Unknown.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;

import java.awt.Point;
import java.awt.event.InputEvent;

public final class MouseIdleAction extends MouseAction {
	public MouseIdleAction(AbstractDevice device, InputEvent event, Point point) {
		super(device, event, point);
	}

	@Override
	public final boolean execute(AbstractDevice device) {
		return true;
	}
}
