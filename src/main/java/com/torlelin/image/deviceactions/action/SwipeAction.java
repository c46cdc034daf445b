/*
 * Swipe gesture built from a recorded list of mouse actions. The first two events decide the swipe
 * type. The first and last actions give the start and end points. Queries about data before the
 * action and about the target go to the first action, and queries about data after it go to the
 * last. Executing it sends one drag from start to end.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;
import com.torlelin.device.WebDumpNode;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.tree.UiNode;
import com.torlelin.recorder.data.NativeData;
import com.torlelin.recorder.element.ElementInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class SwipeAction extends CompositeAction implements ActionRecord, PointTarget {

	private static final long serialVersionUID = 8792790998845016593L;

	/**
	 * The list needs at least two entries, and the first must be a MouseAction.
	 */
	public SwipeAction(ArrayList<AtomicAction> actionList) {
		super(actionList);
		if (SwingUtilities.isLeftMouseButton(((MouseAction) actionList.get(0)).getMouseEvent())) {
			// A gap of more than 1000 ms between the first two events makes a long swipe. For
			// example, 5000 then 6200 is a 1200 ms gap, so LongMouseSwipe. A gap of exactly 1000
			// ms stays a MouseSwipe.
			if (actionList.get(1).getEvent().getWhen() - actionList.get(0).getEvent().getWhen() > 1000) {
				type = ActionType.LongMouseSwipe;
			} else {
				type = ActionType.MouseSwipe;
			}
		} else {
			// Any button other than left gives RightSwipe, whatever the timing.
			type = ActionType.RightSwipe;
		}
	}

	@Override
	public String toString() {
		return super.toString() + "\tSwipe coordinates = " + getSwipeStartCoordinates().toString() + "->"
				+ getSwipeEndCoordinates().toString() + "\n" + "\tSwipe duration = " + getActionDurationInMilis() + "\n";
	}

	public Point getSwipeStartCoordinates() {
		return ((ActionRecord) atomicActionList.get(0)).getPoint();
	}

	public Point getSwipeEndCoordinates() {
		return ((ActionRecord) atomicActionList.get(lastActionListIndex)).getPoint();
	}

	@Override
	public Point getPoint() {
		// The swipe is located at its start point, so locator and bounds lookups refer to where
		// the finger went down.
		return getSwipeStartCoordinates();
	}

	@Override
	public NativeData getPreNativeData() {
		return ((ActionRecord) atomicActionList.get(0)).getPreNativeData();
	}

	@Override
	public NativeData getPostNativeData() {
		return ((ActionRecord) atomicActionList.get(lastActionListIndex)).getPostNativeData();
	}

	@Override
	public String getPreWebElement() {
		return ((ActionRecord) atomicActionList.get(0)).getPreWebElement();
	}

	@Override
	public String getPostWebElement() {
		return ((ActionRecord) atomicActionList.get(lastActionListIndex)).getPostWebElement();
	}

	@Override
	public Rectangle getImageRectangle() {
		return ((ActionRecord) atomicActionList.get(0)).getImageRectangle();
	}

	@Override
	public int getPreNativeIndex() {
		return ((ActionRecord) atomicActionList.get(0)).getPreNativeIndex();
	}

	@Override
	public ViewNode getPreNativeSearchElement() {
		return ((ActionRecord) atomicActionList.get(0)).getPreNativeSearchElement();
	}

	@Override
	public WebDumpLoader getPreWebDump() {
		return ((ActionRecord) atomicActionList.get(0)).getPreWebDump();
	}

	@Override
	public WebElementNode getPreWebSearchElement() {
		return ((ActionRecord) atomicActionList.get(0)).getPreWebSearchElement();
	}

	/**
	 * The element tree view of the gesture is that of its first action.
	 */
	@Override
	public ElementInfo getLocator() {
		return ((PointTarget) atomicActionList.get(0)).getLocator();
	}

	@Override
	public String getLocatorText() {
		return ((PointTarget) atomicActionList.get(0)).getLocatorText();
	}

	@Override
	public Rectangle getBounds() {
		return ((PointTarget) atomicActionList.get(0)).getBounds();
	}

	@Override
	public UiNode getTarget() {
		// Each PointTarget query requires the first action to implement PointTarget.
		return ((PointTarget) atomicActionList.get(0)).getTarget();
	}

	@Override
	public WebDumpNode getWebElement() {
		return ((PointTarget) atomicActionList.get(0)).getWebElement();
	}

	@Override
	protected boolean internalExecute() {
		// The delay passed to the drag is the gap between the first two events, cut to an int. The
		// duration comes from the composite's own action duration.
		return swipe(getDeviceForExecution(), (int) (atomicActionList.get(1).getEvent().getWhen()
				- atomicActionList.get(0).getEvent().getWhen()), getSwipeStartCoordinates().x, getSwipeStartCoordinates().y,
				getSwipeEndCoordinates().x, getSwipeEndCoordinates().y, getActionDurationInMilis());

	}

	private boolean swipe(Device device, int delay, int startX, int startY, int endX, int endY, long duration) {
		// Returns true whatever the drag does; only an exception from drag reaches the caller.
		device.drag(delay, startX, startY, endX, endY, duration);
		return true;
	}

}
