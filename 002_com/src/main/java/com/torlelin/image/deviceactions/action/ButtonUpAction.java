/*
 * Replays the release half of a hardware-key event by asking the device agent to let go of the
 * recorded key.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;

import java.awt.event.InputEvent;

public final class ButtonUpAction extends UiEventAction {
	public ButtonUpAction(AbstractDevice device, HardwareKey element,
			InputEvent point) {
		super(device, element, point);
		this.type = ActionType.ButtonUp;
	}

	@Override
	public final boolean execute(AbstractDevice device) {
		// Any exception from the agent ends in false, the same result the agent gives for a
		// refused release.
		try {
			return device.getAgent().buttonUp(this.element);
		} catch (Exception e) {
		}
		return false;
	}
}
