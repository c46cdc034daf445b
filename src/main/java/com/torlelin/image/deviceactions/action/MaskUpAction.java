/*
 * Records a mask-up mouse event at a point as a MaskUp action that replays nothing: executing it
 * on any device returns false. Its text form shows only its type, ID and device name.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class MaskUpAction extends MouseAction implements ActionRecord{

	public MaskUpAction(Device device, InputEvent e, Point p) {
		super(device, e, p);
		this.type = ActionType.MaskUp;
	}

	@Override
	public boolean internalExecute(Device device) {
		return false;
	}

	@Override
	public String toString() {
		// Reads the name through getDeviceForExecution().getDeviceInfo(), so an execution device
		// with device info must be set.
		String preStr = "DeviceAction: " + this.type +
	        "\n\tID = " + this.ID +
	        "\n\tDevice = " + this.getDeviceForExecution().getDeviceInfo().getName() +
	        "\n";	
		return preStr;
	}

}
