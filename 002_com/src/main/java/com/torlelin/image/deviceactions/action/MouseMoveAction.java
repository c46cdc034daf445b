/*
 * Records pointer movement without replaying it: execute never contacts the device and always
 * reports false.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;

import java.awt.Point;
import java.awt.event.MouseEvent;

public final class MouseMoveAction extends MouseAction {
	public MouseMoveAction(AbstractDevice device, MouseEvent event, Point point) {
		super(device, event, point);
		this.type = ActionType.MouseMove;
	}

	@Override
	public final boolean execute(AbstractDevice device) {
		return false;
	}
}
