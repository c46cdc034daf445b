/*
 * Recorded pointer move at a point. It keeps the point and event for analysis, while executing it
 * does nothing and returns false.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class MouseMoveAction extends MouseAction {

	private static final long serialVersionUID = 3823796403352498690L;

	public MouseMoveAction(Device device, MouseEvent event, Point point) {
		super(device, event, point);
		type = ActionType.MouseMove;
	}

	@Override
	public boolean internalExecute(Device device) {
		return false;
	}

}
