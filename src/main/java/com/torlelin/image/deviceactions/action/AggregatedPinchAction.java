/*
 * Folds a recorded run of pinch steps into one pinch gesture that can be replayed on the device.
 * The constructor takes the point, the device and the step size from the first step. It sums the
 * wheel rotations of all steps to get the direction and the radius. The record queries read
 * "before" data from the first step and "after" data from the last.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.recorder.data.NativeData;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;

public class AggregatedPinchAction extends CompositeAction implements ActionRecord {

	private int radius = 0;
	private boolean pinchIn = false;

	private Device device;
	private Point point;

	/**
	 * The first list entry must be a PinchGestureAction, or the casts below throw
	 * ClassCastException; an empty list throws IndexOutOfBoundsException.
	 */
	public AggregatedPinchAction(ArrayList<AtomicAction> pinchActions) {
		super(pinchActions);
		this.point = ((MouseAction) pinchActions.get(0)).getPoint();
		this.device = pinchActions.get(0).getDevice();
		int netIntensity = 0;
		for (AtomicAction action : pinchActions) {
			if (action instanceof PinchGestureAction) {
				netIntensity += ((MouseWheelEvent) action.getEvent()).getWheelRotation();
			}
		}
		// A net rotation of zero counts as pinch in.
		pinchIn = netIntensity >= 0;
		// Example: a step radius of 54 and rotations of -1, -1, -1 give a net of -3, so the pinch
		// goes out with radius 54 * 3 = 162.
		radius += (((PinchGestureAction) pinchActions.get(0)).getRadius()) * Math.abs(netIntensity);
		// The radius is capped at the first step's range, so in the example above a range of 120
		// turns 162 into 120.
		radius = radius > ((PinchGestureAction) pinchActions.get(0)).getRange()
				? ((PinchGestureAction) pinchActions.get(0)).getRange() : radius;
		type = pinchIn ? ActionType.PinchIn : ActionType.PinchOut;
	}

	@Override
	public Point getPoint() {
		return point;
	}

	public int getRadius() {
		return radius;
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
	protected boolean internalExecute() {
		// Replays the whole run as one device pinch around the first step's point, using the
		// summed direction and the capped radius.
		return device.pinch(pinchIn, point.x, point.y, radius, false);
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
}
