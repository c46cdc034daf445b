/*
 * Single recorded pinch-out step, typed PinchOut. Executing one step alone does nothing and
 * returns false; AggregatedPinchAction performs the pinch over a list of such steps.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class PinchOutAction extends PinchGestureAction {

	private static final long serialVersionUID = 55039570941962919L;

	public static final int PINCH_OUT_RADIUS = 20;

	public PinchOutAction(Device device, InputEvent event, Point point) {
		super(device, event, point);
		type = ActionType.PinchOut;
	}

	@Override
	public boolean internalExecute(Device device) {
		return false;
	}

}
