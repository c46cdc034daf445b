/*
 * Turns a group of mouse events into one swipe from the first event's point to the last event's
 * point. Locator, bounds, target and web element all come from the first event. The group needs at
 * least two events, since the constructor reads the second.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.WebDumpNode;
import com.torlelin.image.tree.UiNode;
import com.torlelin.recorder.element.ElementInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public final class MouseSwipeGroupAction extends GroupedAction implements
		PointTarget {
	public MouseSwipeGroupAction(ArrayList<EventAction> group) {
		super(group);
		if (SwingUtilities.isLeftMouseButton(((MouseAction) group.get(0))
				.getMouseEvent())) {
			// Long versus short is judged only by the gap between the first two events, not by the
			// whole swipe. If the second event comes 1200 ms after the first, the result is
			// LongMouseSwipe however the swipe ends. Non-left buttons give RightSwipe.
			if (group.get(1).getEvent().getWhen()
					- group.get(0).getEvent().getWhen() > 1000L) {
				this.type = ActionType.LongMouseSwipe;
			} else {
				this.type = ActionType.MouseSwipe;
			}
		} else {
			this.type = ActionType.RightSwipe;
		}
	}

	@Override
	public final String toString() {
		return super.toString() + "\tSwipe coordinates = "
				+ getStartPoint().toString() + "->" + getEndPoint().toString()
				+ "\n" + "\tSwipe duration = " + getDuration() + "\n";
	}

	public final Point getStartPoint() {
		return ((PointTarget) this.actions.get(0)).getPoint();
	}

	public final Point getEndPoint() {
		return ((PointTarget) this.actions.get(this.lastIndex)).getPoint();
	}

	/**
	 * Reports the start point, so element lookups and bounds refer to where the swipe began.
	 */
	@Override
	public final Point getPoint() {
		return getStartPoint();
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
	public final UiNode getTarget() {
		return ((PointTarget) this.actions.get(0)).getTarget();
	}

	@Override
	public final WebDumpNode getWebElement() {
		return ((PointTarget) this.actions.get(0)).getWebElement();
	}
}
