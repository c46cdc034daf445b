/*
 * Replays a left-button drag as a touch move to the recorded point through the device agent.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public final class MouseDragAction extends MouseAction {
	public MouseDragAction(AbstractDevice device, MouseEvent event, Point point) {
		super(device, event, point);
		this.type = ActionType.MouseDrag;
	}

	@Override
	public final boolean execute(AbstractDevice device) {
		// Other buttons report false without contacting the device. The move is logged before it
		// is sent, and an exception from the agent gives false.
		if (!SwingUtilities.isLeftMouseButton(getMouseEvent())) {
			return false;
		}
		Point p = getPoint();
		_log.info("Mouse drag : " + p.x + ", " + p.y);
		try {
			return device.getAgent().touchMove(p.x, p.y);
		} catch (Exception localException) {
		}
		return false;
	}
}
