/*
 * Classifies a recorded hardware-key event sequence as a multi-click, long click or plain click,
 * and exposes the key taken from its first event, which must be a UiEventAction.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;

import java.util.ArrayList;

public final class ButtonClickAction extends GroupedAction implements
		UiElementProvider {
	private HardwareKey element = null;

	public ButtonClickAction(ArrayList<EventAction> key) {
		super(key);
		this.element = ((UiEventAction) key.get(0)).getElement();
		// More than two events gives a multi-click. Otherwise a down at 0 ms and an up at 800 ms
		// exceeds 700 and gives LongButtonClick, while an up at 500 ms gives ButtonClick.
		if (key.size() > 2) {
			this.type = ActionType.ButtonMultiClick;
		} else if (getDuration() > 700L) {
			this.type = ActionType.LongButtonClick;
		} else {
			this.type = ActionType.ButtonClick;
		}
	}

	@Override
	public final HardwareKey getElement() {
		return this.element;
	}
}
