/*
 * Composite action of type DoubleHome that replays the key of its first atomic action, which must
 * be a ButtonAction, through the device's appendWith call, the same call ButtonClickAction makes
 * for multi-clicks.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.image.agent.DeviceKey;

import java.util.ArrayList;

public class DoubleHomeAction extends CompositeAction {
	com.torlelin.device.Device device;
	DeviceKey button = null;
	
	public DoubleHomeAction(ArrayList<AtomicAction> atomicActionList) {
		super(atomicActionList);
		type = ActionType.DoubleHome;
		if(atomicActionList != null && atomicActionList.get(0) != null) {
			button = ((ButtonAction) atomicActionList.get(0)).getButton();
		}
		device = atomicActionList.get(0).getDevice();
	}

	@Override
	protected boolean internalExecute () {
		return getDeviceForExecution().appendWith(button);
	}
}
