/*
 * Listens before each device action and captures mouse presses, drags and releases on iOS devices
 * that are recording. Each point is converted to device coordinates and appended to the shared
 * TouchRecorder as a touch event.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.DeviceType;
import com.torlelin.device.IosDeviceController;
import com.torlelin.image.deviceactions.ExecutionListener;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.MouseAction;

import java.awt.Point;

public final class IPhoneTouchHandler implements ExecutionListener {
	@Override
	public final void doBeforeAction(DeviceAction action) {
		// The device-type checks come first, so the cast to IosDeviceController runs only for iOS
		// and iOS-app devices.
		if ((action.getDevice().getDeviceType().equals(DeviceType.IOS) || 
			action.getDevice().getDeviceType().equals(DeviceType.IOS_APP)) &&
			((IosDeviceController) action.getDevice()).isRecording() 
			&& action instanceof MouseAction) {
			MouseAction mouseAction = (MouseAction) action;
			Point p = ((IosDeviceController) action.getDevice()).
				getAgent().toDeviceCoordinates(mouseAction.getPoint());
			// Any other action type records nothing.
			switch(action.getType()) {
			case MouseUp :
				TouchRecorder.getInstance().recordEvent(TouchAction.TOUCH_UP, p);
				break;
			case MouseDown :
				TouchRecorder.getInstance().recordEvent(TouchAction.TOUCH_DOWN, p);
				break;
			case MouseDrag :
				TouchRecorder.getInstance().recordEvent(TouchAction.TOUCH_MOVE, p);
				break;
			default :
				break;
			}
		}
	}
	
	/**
	 * Nothing is recorded after an action has run.
	 */
	@Override
	public final void doAfterAction(DeviceAction action) {
	}
}
