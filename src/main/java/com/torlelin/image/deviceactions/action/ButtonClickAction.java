/*
 * Joins recorded button press and release events into one click. The key is taken from the first
 * atomic action, which must be a ButtonAction. More than two events give ButtonMultiClick,
 * otherwise a span over 700 ms gives LongButtonClick, else ButtonClick; execution maps each type
 * to one device call.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.InternalException;

import java.util.ArrayList;

public class ButtonClickAction extends CompositeAction implements ButtonHolder {
	private static final long serialVersionUID = -664879743136605895L;
	DeviceKey button = null;

	public ButtonClickAction(ArrayList<AtomicAction> atomicActionList) {
		super(atomicActionList);

		button = ((ButtonAction) atomicActionList.get(0)).getButton();
		
		if (atomicActionList.size() > 2) {
			type = ActionType.ButtonMultiClick;
		} else if (getActionDurationInMilis() > 700) {
			type = ActionType.LongButtonClick;
		} else {
			type = ActionType.ButtonClick;
		}
		
	}

	public int getClickCount() {
		// Each click is one press and one release, so four events give 2.
		return (atomicActionList.size() / 2);
	}

	@Override
	public DeviceKey getButton() {
		return button;
	}

	@Override
	public void setButton(DeviceKey button) {
		this.button = button;
	}

	@Override
	public boolean internalExecute() {
		switch(type) {
			case ButtonClick:
			    return getDeviceForExecution().writeWith(button);
				case LongButtonClick:
					return getDeviceForExecution().replaceWith(button);
			case ButtonMultiClick:				
			    return getDeviceForExecution().appendWith(button);
		}
		// Reached for any type other than the three this class sets, for example one assigned
		// through setType.
		throw new InternalException(null, "Invalid type Argument: " + type, "INTERNAL_ERROR");
	}
}
