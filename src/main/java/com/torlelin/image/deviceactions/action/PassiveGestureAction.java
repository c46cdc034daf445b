/*
 * A gesture step kept in a recording as a marker: it carries its event and point for the collected
 * data but does nothing on the device.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class PassiveGestureAction extends MouseAction implements ActionMarker {

	private static final long serialVersionUID = -7198414885913727765L;

	public PassiveGestureAction(Device device, InputEvent event, Point point) {
		super(device, event, point);
	}

	/**
	 * Nothing is sent to the device; executing always reports success.
	 */
	@Override
	public boolean internalExecute(Device device) {
		return true;
	}
}
