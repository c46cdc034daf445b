/*
 * Base for single pinch steps recorded from mouse wheel events. The constructor derives a step
 * radius and a range from the display size and the point. Steps that belong to a list answer
 * getPoint with the point of the list's first pinch step. calculateScreenGraphics keeps an arrow
 * offset and an inside/outside flag on that first step. All steps of a list share this state, and
 * every call moves it forward, so the number and order of calls matter.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appiphone.InjectorContext;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;

public abstract class PinchGestureAction extends MouseAction implements ActionMarker {

	private int radius = 10;
	private int range = 0;
	private static final double SCREEN_PERCENTAGE = 0.05; // 5%

	private int arrowOffset = 0;
	private Boolean arrowInside = null;

	PinchGestureAction(Device device, InputEvent event, Point point) {
		super(device, event, point);
		// radius is a share of the screen width on non-iOS devices and of the screen
		// height on iOS devices
		double percentage = SCREEN_PERCENTAGE;
		int additionalOffset = 0;
		double rescalingFactor = 1;

		// Example: a non-iOS display 1080 wide gives a radius of 1080 * 0.05 = 54. An iOS display
		// 2048 high gives 2048 * 0.01 = 20.
		if (device.getDeviceType().equals(DeviceType.IOS) || device.getDeviceType().equals(DeviceType.IOS_APP)) {
			percentage = SCREEN_PERCENTAGE / 5;
			if (device.getDeviceInfo().getVersionNumber() >= 9.0) {
				additionalOffset = 100;
				// On iOS this cast needs the device to implement InjectorContext.
				rescalingFactor = ((InjectorContext) device).getScaleFactor();
			}
			radius = (int) (device.getDisplayHeight() * percentage);
		} else {
			radius = (int) (device.getDisplayWidth() * percentage);
		}
		// The range is the smaller distance from the point to the bottom or top edge, each reduced
		// by the offset, then divided by the scale factor. On Android with height 1920 and y =
		// 500: min(1420, 500) = 500. On iOS 9 with height 2048, y = 500 and scale 2: min(1448,
		// 400) / 2 = 200.
		range = Math.min((int) device.getDisplayHeight() - additionalOffset - point.y,
				-additionalOffset + point.y);
		range = (int) (range / rescalingFactor);
	}

	public int getRadius() {
		return radius;
	}

	public int getRange() {
		return range;
	}

	@Override
	public Point getPoint() {
		try {
			// A step that is not in a list, or whose list lookup throws, falls back to its own
			// point. The equality check stops the first step from delegating to itself.
			AtomicAction aggregatedAction = getContanningActionList().get(0);
			if (!aggregatedAction.equals(this) && aggregatedAction instanceof PinchGestureAction) {
				return ((PinchGestureAction) aggregatedAction).getPoint();
			}
		} catch (Exception e) {
		}
		return super.getPoint();
	}

	public Object[] calculateScreenGraphics(double arrowScale) {
		if (getDevice().getDeviceType().equals(DeviceType.WP8)) {
			return null;
		}
		PinchGestureAction aggregatedAction = null;
		try {
			// Only a NullPointerException, such as no containing list, is treated as "not
			// aggregated".
			aggregatedAction = ((PinchGestureAction) getContanningActionList().get(0));
		} catch (NullPointerException e) {
			_log.warn("Action not aggregated!");
			return null;
		}
		// A margin of 5% of the display height is added to the returned offset, but it is not
		// stored.
		int offset = (int) (getDevice().getDisplayHeight() * SCREEN_PERCENTAGE);
		int realRadius = (int) (getRadius() * arrowScale);
		int ratio = Math.abs(((MouseWheelEvent) event).getScrollAmount());

		// A step in the same direction as the current state moves the arrow further. A step in the
		// other direction pulls it back. A first step sets the state: inside for pinch in, outside
		// for pinch out.
		if (type.equals(ActionType.PinchIn)) {
			if (Boolean.FALSE.equals(aggregatedAction.arrowInside)) {
				aggregatedAction.arrowOffset -= realRadius * ratio;
			} else {
				aggregatedAction.arrowOffset += realRadius * ratio;
				aggregatedAction.arrowInside = true;
			}
		}
		if (type.equals(ActionType.PinchOut)) {
			if (Boolean.TRUE.equals(aggregatedAction.arrowInside)) {
				aggregatedAction.arrowOffset -= realRadius * ratio;
			} else {
				aggregatedAction.arrowOffset += realRadius * ratio;
				aggregatedAction.arrowInside = false;
			}
		}

		// When the offset falls below one radius, it resets to radius * ratio and the flag flips;
		// a flag that was never set becomes true.
		if (aggregatedAction.arrowOffset < realRadius) {
			aggregatedAction.arrowOffset = realRadius * ratio;
			aggregatedAction.arrowInside = Boolean.TRUE.equals(aggregatedAction.arrowInside) ? false : true;
		}

		if (aggregatedAction.arrowOffset > getRange()) {
			aggregatedAction.arrowOffset = getRange();
		}

		// Example: radius 54, scale 0.5 and ratio 1 give a first pinch-in offset of 27 marked
		// inside. With height 1920 and a range of 500, the result is {27 + 96, true}.
		return new Object[] { aggregatedAction.arrowOffset + offset, aggregatedAction.arrowInside.booleanValue() };
	}
}
