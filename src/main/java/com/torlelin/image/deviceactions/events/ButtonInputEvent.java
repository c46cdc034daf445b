package com.torlelin.image.deviceactions.events;

import java.awt.event.MouseEvent;

/**
 * A press or release of one of the device window's hardware key buttons: a copy of the button's
 * mouse event that InputEventAction tells apart from a touch on the screen by its class.
 */
public class ButtonInputEvent extends MouseEvent {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("deprecation")
	public ButtonInputEvent(MouseEvent event) {
		super(event.getComponent(), event.getID(), event.getWhen(), event.getModifiers(), event.getX(), event.getY(),
				event.getXOnScreen(), event.getYOnScreen(), event.getClickCount(), event.isPopupTrigger(), event.getButton());
	}
}
