/*
 * Atomic drag step that moves the touch to the action's point through the device's log writer. A
 * drag not made with the left mouse button gives false without touching the device, and exceptions
 * from the writer also give false.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MouseDragAction extends MouseAction {
	private static final long serialVersionUID = 3823796403352498690L;

	public MouseDragAction(Device device, MouseEvent mouseEvent, Point deviceXY) {
		super(device, mouseEvent, deviceXY);

		type = ActionType.MouseDrag;
	}

	@Override
	public boolean internalExecute(Device device) {
		if (!SwingUtilities.isLeftMouseButton(getMouseEvent())) {
			return false;
		}

		Point point = getPoint();

		_log.trace("Mouse drag : " + point.x + ", " + point.y);

		try {
			return device.getLogWriter().move(point.x, point.y, PERFORM_SYNCHRONIZED_TOUCHES);		
		} catch (Exception e) {
			return false;
		}
	}
}
