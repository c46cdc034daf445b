/*
 * Recorded mouse press at a point. Executing it sends a press at that point through the device's
 * log writer, for the left button only, and reports whether the press succeeded.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MouseDownAction extends MouseAction {

	private static final long serialVersionUID = 5445848982561931494L;

	public MouseDownAction(Device device, MouseEvent event, Point point) {
		super(device, event, point);
		type = ActionType.MouseDown;
	}

	@Override
	public boolean internalExecute(Device device) {
		// A press with any other button is recorded but never sent, and execution reports false.
		if (!SwingUtilities.isLeftMouseButton(getMouseEvent())) {
			return false;
		}
		Point p = getPoint();
		try {
			_log.info("Mouse down : " + p.x + ", " + p.y);
			// Any exception from the press is logged, and the method returns false instead of
			// throwing.
			return device.getLogWriter().press(p.x, p.y, PERFORM_SYNCHRONIZED_TOUCHES);

		} catch (Exception e) {
			_log.error("Failed to execute mouse press!", e);
			return false;
		}
	}

}
