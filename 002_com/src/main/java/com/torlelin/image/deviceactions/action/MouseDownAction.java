/*
 * Replays a left-button press as a touch-down at the recorded point through the device agent.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public final class MouseDownAction extends MouseAction {
	public MouseDownAction(AbstractDevice device, MouseEvent event, Point point) {
		super(device, event, point);
		this.type = ActionType.MouseDown;
	}

	@Override
	public final boolean execute(AbstractDevice device) {
		// Other buttons are not replayed and report false without contacting the device; an
		// exception from the agent also gives false.
		if (!SwingUtilities.isLeftMouseButton(getMouseEvent())) {
			return false;
		}
		Point p = getPoint();
		try {
			_log.info("Mouse down : " + p.x + ", " + p.y);
			return device.getAgent().touchDown(p.x, p.y);
		} catch (Exception localException) {
		}
		return false;
	}
}
