/*
 * Watches application-wide key events and mirrors whether Ctrl is held in the owning
 * CellDragHandler's flag.
 */
package com.torlelin.image.report;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

final class CtrlKeyTracker implements KeyEventDispatcher {

	private CellDragHandler owner;

	CtrlKeyTracker(CellDragHandler handler) {
		this.owner = handler;
	}
	
	@Override
	public final boolean dispatchKeyEvent(KeyEvent kevent) {
		if (kevent.getID() == KeyEvent.KEY_PRESSED && kevent.getKeyCode() == KeyEvent.VK_CONTROL) {
			owner.ctrlPressed = true;

		} else if (kevent.getID() == KeyEvent.KEY_RELEASED && kevent.getKeyCode() == KeyEvent.VK_CONTROL) {
			owner.ctrlPressed = false;
		}
		// Returning false lets each key event continue to its normal target.
		return false;
	}
}
