/*
 * A recorded mouse release at one point, replayed as a touch lift at that point through the
 * device's log writer.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MouseUpAction extends MouseAction {

	private static final long serialVersionUID = -1279252252399351896L;

	public MouseUpAction(Device device, MouseEvent event, Point point) {
		super(device, event, point);
		type = ActionType.MouseUp;
	}

	/**
	 * Only the left button lifts a touch; other buttons report false. Any exception also reports
	 * false.
	 */
	@Override
	public boolean internalExecute(Device device) {
		if (!SwingUtilities.isLeftMouseButton(getMouseEvent())) {
			return false;
		}
		Point p = getPoint();
		try {
			_log.info("Mouse up : " + p.x + ", " + p.y);
			// The release uses this action's own point and passes PERFORM_SYNCHRONIZED_TOUCHES,
			// which is false.
			return device.getLogWriter().release(p.x, p.y, PERFORM_SYNCHRONIZED_TOUCHES);
		} catch (Exception e) {
			// The exception is not logged here.
			return false;
		}
	}

}
