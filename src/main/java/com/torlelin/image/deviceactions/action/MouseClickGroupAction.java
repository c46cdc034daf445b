/*
 * Turns a group of mouse events into one click action whose point, locator, bounds, target and web
 * element all come from the first event. The first event must be a MouseAction, because both the
 * constructor cast and the PointTarget delegation rely on it.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.WebDumpNode;
import com.torlelin.image.tree.UiNode;
import com.torlelin.recorder.element.ElementInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public final class MouseClickGroupAction extends GroupedAction implements
		PointTarget {
	public MouseClickGroupAction(ArrayList<EventAction> group) {
		super(group);
		if (SwingUtilities.isLeftMouseButton(((MouseAction) group.get(0))
				.getMouseEvent())) {
			// For the left button, more than two events gives a multi-click. Otherwise a press at
			// 0 ms and a release at 900 ms exceeds 700 and gives LongMouseClick. Any other button
			// gives MouseRightClick regardless of count or duration.
			if (group.size() > 2) {
				this.type = ActionType.MouseMultiClick;
			} else if (getDuration() > 700L) {
				this.type = ActionType.LongMouseClick;
			} else {
				this.type = ActionType.MouseClick;
			}
		} else {
			this.type = ActionType.MouseRightClick;
		}
	}

	@Override
	public final String toString() {
		return super.toString() + "\tClick coordinates = "
				+ getPoint().toString() + "\n" + "\tClick duration = "
				+ getDuration() + "\n";
	}

	@Override
	public final ElementInfo getLocator() {
		return ((PointTarget) this.actions.get(0)).getLocator();
	}

	@Override
	public final String getLocatorText() {
		return ((PointTarget) this.actions.get(0)).getLocatorText();
	}

	@Override
	public final Rectangle getBounds() {
		return ((PointTarget) this.actions.get(0)).getBounds();
	}

	@Override
	public final Point getPoint() {
		return ((PointTarget) this.actions.get(0)).getPoint();
	}

	@Override
	public final UiNode getTarget() {
		return ((PointTarget) this.actions.get(0)).getTarget();
	}

	@Override
	public final WebDumpNode getWebElement() {
		return ((PointTarget) this.actions.get(0)).getWebElement();
	}
}
