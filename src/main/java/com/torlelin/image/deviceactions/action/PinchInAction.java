/*
 * Single recorded pinch-in step, typed PinchIn. Executing one step alone does nothing and returns
 * false; AggregatedPinchAction performs the pinch over a list of such steps.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class PinchInAction extends PinchGestureAction {

	private static final long serialVersionUID = -8076765304833315867L;

	public static final int PINCH_IN_RADIUS = 20;

	public PinchInAction(Device device, InputEvent event, Point point) {
		super(device, event, point);
		type = ActionType.PinchIn;
	}

	@Override
	public boolean internalExecute(Device device) {
		return false;
	}

}
