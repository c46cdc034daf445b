/*
 * Base for single events aimed at a hardware key. It stores the key given at construction and
 * exposes it through UiElementProvider for the button down and up actions.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;

import java.awt.event.InputEvent;

public abstract class UiEventAction extends EventAction implements
		UiElementProvider {
	protected HardwareKey element;

	UiEventAction(AbstractDevice device, HardwareKey key, InputEvent point) {
		super(device, point);
		this.element = key;
	}

	@Override
	public final HardwareKey getElement() {
		return this.element;
	}
}
