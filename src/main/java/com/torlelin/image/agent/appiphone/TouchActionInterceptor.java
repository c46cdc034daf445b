/*
 * Before each device action, records mouse up, down and drag actions as touch events in the shared
 * TouchRecorder, but only for IOS or IOS_APP devices with touch recording enabled. Points are
 * first rotated into device coordinates; other action types and devices are ignored.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.Device;
import com.torlelin.device.ExtendedDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.image.deviceactions.DeviceActionListener;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.MouseAction;

import java.awt.Point;

public class TouchActionInterceptor implements DeviceActionListener {

	@Override
	public void doBeforeAction(DeviceAction action) {
		// The ExtendedDevice cast runs only after the type check passes, because &&
		// short-circuits.
		if ((action.getDeviceForExecution().getDeviceType().equals(DeviceType.IOS) ||
				action.getDeviceForExecution().getDeviceType().equals(DeviceType.IOS_APP)) &&
				((ExtendedDevice)action.getDeviceForExecution()).isTouchRecordingEnabled()) {
			if (action instanceof MouseAction) {
				Point point = toDevicePoint(action);
				switch (action.getType()) {
				case MouseUp:
					TouchRecorder.getInstance().recordEvent(TouchAction.TOUCH_UP, point);
					break;

				case MouseDown:
					TouchRecorder.getInstance().recordEvent(TouchAction.TOUCH_DOWN, point);
					break;

				case MouseDrag:
					TouchRecorder.getInstance().recordEvent(TouchAction.TOUCH_MOVE, point);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * The caller must pass a MouseAction. In landscape, (x, y) becomes (height - y, x); for
	 * example, height 1334 and (100, 200) give (1134, 100).
	 */
	public Point toDevicePoint(DeviceAction action) {
		Point prev = ((MouseAction)action).getPoint();
		Point ret = new Point(prev);
		Device device = action.getDeviceForExecution();
		if (device.isLandscape()) {
			int oldY = ret.y;
			ret.y = ret.x;
			ret.x = (int)device.getScreenDimension().getHeight() - oldY;
		}
		return ret;
	}

	@Override
	public void doAfterAction(DeviceAction action) {
		// Do nothing
	}

	@Override
	public void actionQueued(DeviceAction action) {
		// Do nothing
	}
}
